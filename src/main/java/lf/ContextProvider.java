package lf;

import android.content.Context;

/**
 * Hands out the application context, so that long lived helpers hold no activity.
 */
public class ContextProvider {
    public static Context getContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
