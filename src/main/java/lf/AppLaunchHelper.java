package lf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Counts launches and marks where a launch came from.
 */
public class AppLaunchHelper {
    public static final String LAUNCH_SOURCE = "launchSource";

    /**
     * Counts appUsageCounter up by one.
     */
    public static void onLaunch(Context context) {
        PrefsStore prefs = PrefsStore.getInstance(context);
        prefs.setString("appUsageCounter", String.valueOf(prefs.getInt("appUsageCounter", 0) + 1));
    }

    /**
     * Logs the returning launch with its count.
     */
    public static void onReturningLaunch(Context context) {
        Bundle params = new Bundle();
        params.putInt("launch", PrefsStore.getInstance(context).getInt("appUsageCounter", 0));
        AppUtils.logEvent(context, "app_return", params);
    }

    /**
     * Marks the intent as opened from the launcher.
     */
    public static void setDefaultLaunchSource(Intent intent) {
        intent.putExtra(LAUNCH_SOURCE, "launcher");
    }
}
