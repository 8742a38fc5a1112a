/*
 * Every setting is kept as a string in a map filled once from the preference file, so reads never
 * touch disk. Each write goes into that map and into a pending map, and flush() hands only the
 * pending map to a SharedPreferences editor. getInstance shares one instance, and every member
 * that touches the maps is synchronized on it.
 */
package lf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: one SharedPreferences file in which every value is a string. Writes stay in
 * memory until setEnabled(true); from then on each write reaches the disk, and flush() writes
 * what is still pending.
 */
public class PrefsStore {
    private static PrefsStore instance;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final Map<String, String> values = new HashMap<>();
    /**
     * Keys written since the last flush, each with its latest value. A key written twice before a
     * flush reaches the editor once.
     */
    private final Map<String, String> pending = new HashMap<>();
    private boolean enabled = false;

    private PrefsStore(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Values that are not strings, such as a stored int 5 or boolean true, become "5" and
            // "true". getInt and getBoolean parse them back.
            values.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /**
     * One store per application; a new application (a new process) gets a new one.
     */
    public static synchronized PrefsStore getInstance(Context context) {
        // Application contexts are compared by identity. A context of another application object
        // gets a fresh store reloaded from the file, and the previous instance is no longer
        // returned.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning writing on pushes everything written while it was off. Turning it off only stops
        // later writes from reaching disk.
        if (enabled) {
            flush();
        }
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized String getString(String key, String defValue) {
        String value = values.get(key);
        // A key stored with a null value reads as missing here, yet contains() still reports it.
        return value != null ? value : defValue;
    }

    public int getInt(String key, int defValue) {
        try {
            // A missing key becomes "", which fails to parse and yields defValue, as any
            // non-number does. " 42 " gives 42 after trim.
            return Integer.parseInt(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, "");
        // Only an empty or missing value yields defValue. Any other text that is not "true" in any
        // letter case, such as "yes", yields false.
        return value.length() == 0 ? defValue : Boolean.parseBoolean(value.trim());
    }

    public synchronized void setString(String key, String value) {
        values.put(key, value);
        pending.put(key, value);
        if (enabled) {
            flush();
        }
    }

    public void putString(String key, String value) {
        setString(key, value);
    }

    public void putValue(String key, String value) {
        setString(key, value);
    }

    public synchronized void flush() {
        if (pending.isEmpty()) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : pending.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // pending can be cleared right away.
        editor.apply();
        pending.clear();
    }
}
