/*
 * Starts a GameServer on port 8765 that serves stubs/gameserver. It then walks the app from the
 * launcher intent through up to ten screens, building each screen from the intent the previous one
 * started. For each screen it advances the looper until a next screen is started or the wait runs
 * out. It then collects the texts of shown TextViews, draws the decor view into a PNG under
 * buildDir/screens (target by default) and prints the screen's number, class, texts and file. The
 * server is stopped in finally, even when a screen fails.
 */
package tek.games.net.jigsawpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import gameserver.GameServer;
import tek.games.net.jigsawpuzzle.ui.activities.IntroLoadingActivity;

/**
 * The start command (README), not a test: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {
    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(8765, new File("stubs/gameserver"));
        File folder = new File(System.getProperty("buildDir", "target"), "screens");
        folder.mkdirs();
        // Old screenshots are deleted so the folder holds only this run's screens.
        for (File old : folder.listFiles()) old.delete();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), IntroLoadingActivity.class);
        try {
            // n numbers the screens and caps the walk at ten; a null intent means the previous
            // screen started nothing, which ends the walk.
            for (int n = 1; intent != null && n <= 10; n++) {
                // The activity class comes from the intent's component name, so each intent must
                // name its target explicitly.
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // Waits at most 100 rounds of 100 ms looper time plus 10 ms of real time. peek
                // leaves the intent queued, so getNextStartedActivity below still returns it.
                for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
                View root = activity.getWindow().getDecorView();
                StringBuilder texts = new StringBuilder();
                collect(root, texts);
                // File names join the screen number and class, e.g. "1-IntroLoadingActivity.png",
                // so they sort in visiting order.
                File png = new File(folder, n + "-" + activity.getClass().getSimpleName() + ".png");
                // The bitmap takes the decor view's laid-out size, so the PNG shows the whole
                // window as drawn.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen " + n + ": " + activity.getClass().getName() + "\n  texts:" + texts + "\n  screenshot: " + png);
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first over the view tree: a hidden view is skipped together with its children, and
     * each non-empty text is appended as " [text]".
     */
    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
