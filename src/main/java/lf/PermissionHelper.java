package lf;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permissions. TODO(issue 3/8)
 */
public class PermissionHelper {
    public static boolean shouldRequestPermission(Context context, String permission) {
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    }

    public static boolean checkPermission(Activity activity, int requestCode) {
        return true;
    }
}
