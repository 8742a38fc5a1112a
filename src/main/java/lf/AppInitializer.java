package lf;

import android.content.Context;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Writes the app's default settings into PrefsStore for keys not set yet. The bundled file
 * assets/settings/defaults.json stands in for remote settings.
 */
public class AppInitializer {
    public static final String DEFAULTS_PATH = "assets/settings/defaults.json";

    public static void initialize(Context context) {
        JSONObject defaults = AppUtils.loadJsonObject(context, DEFAULTS_PATH, "{}");
        PrefsStore prefs = PrefsStore.getInstance(context);
        for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!prefs.contains(key)) prefs.setString(key, defaults.optString(key));
        }
    }
}
