package lf;

import android.content.Context;

/**
 * Hands out the application context, so that long lived helpers hold no activity.
 */
public class ContextProvider {
    private static Context appContext;

    public static Context getContext(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        return appContext;
    }

    /**
     * The application context last handed out, or null before the first call.
     */
    public static Context getContext() {
        return appContext;
    }
}
