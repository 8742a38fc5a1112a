package lf;

import android.content.Context;

/**
 * Writes the app's default settings (a bundled settings file standing in for remote settings)
 * into PrefsStore for keys not set yet. TODO(issue 3)
 */
public class AppInitializer {
    public static void initialize(Context context) {
    }
}
