package jf;

import android.content.Context;

/**
 * The stored ad consent settings. TODO(issue 9)
 */
public class AdConfig {
    public static boolean isLoaded() {
        return false;
    }

    public static AdConfig getInstance(Context context) {
        return new AdConfig();
    }

    public int getConsentState(Context context) {
        return 0;
    }

    public boolean hasConsent(Context context) {
        return false;
    }
}
