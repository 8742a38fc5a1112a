package adnetwork;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad network (not rebuilt; nothing is fetched or paid). A banner or native ad is
 * a placeholder view that shows "Ad"; a full-screen ad loads at once; a shown interstitial reports
 * itself shown and closed at once; a shown rewarded ad earns its reward only when
 * finishRewarded() is called (a test's own call), else nothing. Every request is logged.
 */
public class AdNetwork {
    public static final String TAG = "AdNetwork";
    private static Ad showingRewarded;

    /**
     * Told when a full-screen ad closes; earned is true only for a finished rewarded ad.
     */
    public interface Listener {
        void onClosed(boolean earned);
    }

    /**
     * A placeholder banner (native: taller) that shows "Ad".
     */
    public static TextView loadView(Context context, String format, String adUnitId) {
        Log.i(TAG, "load " + format + " " + adUnitId);
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setTag(format);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 224, 130));
        float density = context.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (density * ("native".equals(format) ? 120 : 50))));
        return view;
    }

    /**
     * Pauses or resumes a placeholder view's (absent) refresh.
     */
    public static void setPaused(View view, boolean paused) {
        Log.i(TAG, (paused ? "pause " : "resume ") + view.getTag());
    }

    /**
     * Loads a full-screen ad ("interstitial" or "rewarded").
     */
    public static Ad load(String format) {
        Log.i(TAG, "load " + format);
        return new Ad(format);
    }

    /**
     * Finishes the rewarded ad being shown: it closes with its reward earned.
     */
    public static boolean finishRewarded() {
        Ad ad = showingRewarded;
        showingRewarded = null;
        if (ad != null) ad.close(true);
        return ad != null;
    }

    /**
     * A loaded full-screen ad; it can be shown once.
     */
    public static class Ad {
        private final String format;
        private Listener listener;

        Ad(String format) {
            this.format = format;
        }

        public void show(Activity activity, Listener listener) {
            Log.i(TAG, "show " + format);
            this.listener = listener;
            if ("rewarded".equals(format)) {
                showingRewarded = this;
            } else {
                close(false);
            }
        }

        private void close(boolean earned) {
            Log.i(TAG, "closed " + format + (earned ? " earned" : ""));
            if (listener != null) listener.onClosed(earned);
        }
    }
}
