package jf;

import android.app.Activity;

/**
 * The splash screen's animation. TODO(issue 3)
 */
public class StartupScreen {
    public static void setup(Activity activity) {
    }
}
