package m9;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links under its obfuscated names: b() is the instance, a(intent)
 * the task of the link data. Only a dynamic link has link data: one that carries a "link"
 * parameter (its deep link) or one on the app's share-link host links.example (the link itself).
 * An intent without data, or with a plain app link, gives null.
 */
public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 b() {
        return INSTANCE;
    }

    public Task<b_2> a(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link != null) return Task.forResult(new b_2(Uri.parse(link)));
        if (data == null || !"links.example".equalsIgnoreCase(data.getHost())) return Task.forResult(null);
        return Task.forResult(new b_2(data));
    }
}
