package m9;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links under its obfuscated names: b() is the instance, a(intent)
 * the task of the link data. A link's deep link is its "link" parameter, or the link itself; an
 * intent without data gives null.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 b() {
        return INSTANCE;
    }

    public Task<b_2> a(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) return Task.forResult(null);
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Task.forResult(new b_2(link != null ? Uri.parse(link) : data));
    }
}
