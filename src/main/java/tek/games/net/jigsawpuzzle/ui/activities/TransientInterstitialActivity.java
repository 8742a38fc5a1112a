/*
 * Holds the game intent only while an interstitial runs. When AdManager reports back, it
 * relaunches the same intent against the play screen and closes itself.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import jf.AdManager;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Shows the prepared interstitial, if any, then starts the game with the intent it got and
 * finishes.
 */
public class TransientInterstitialActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance(this).showInterstitial(this, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Copying the received intent carries its extras to the game. The result is not
                // read, so the game starts whatever it holds.
                Intent intent = new Intent(getIntent());
                intent.setClass(TransientInterstitialActivity.this, PuzzlePlayActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
