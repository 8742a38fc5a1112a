package lf;

import android.content.Context;
import android.content.Intent;

/**
 * Counts launches and marks where a launch came from. TODO(issue 3)
 */
public class AppLaunchHelper {
    public static void onLaunch(Context context) {
    }

    public static void onReturningLaunch(Context context) {
    }

    public static void setDefaultLaunchSource(Intent intent) {
    }
}
