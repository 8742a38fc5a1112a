package jf;

import android.content.Context;

import lf.PrefsStore;

/**
 * The stored ad consent: the setting adConsentState (0 unknown, 1 not required, 2 required,
 * 3 obtained). No consent is given unless stored. Loaded when the AdManager starts.
 */
public class AdConfig {
    public static final int NOT_REQUIRED = 1;
    public static final int OBTAINED = 3;
    private static AdConfig instance;

    public static boolean isLoaded() {
        return instance != null;
    }

    public static synchronized AdConfig getInstance(Context context) {
        if (instance == null) instance = new AdConfig();
        return instance;
    }

    public int getConsentState(Context context) {
        return PrefsStore.getInstance(context).getInt("adConsentState", 0);
    }

    public boolean hasConsent(Context context) {
        int state = getConsentState(context);
        return state == OBTAINED || state == NOT_REQUIRED;
    }
}
