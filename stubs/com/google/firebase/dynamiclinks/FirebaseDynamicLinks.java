package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links: getDynamicLink(intent) is the task of the link data. Only
 * a dynamic link has link data: one that carries a "link" parameter (its deep link) or one on the
 * app's share-link host links.example (the link itself). An intent without data, or with a plain
 * app link, gives null.
 */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        if (link != null) return Task.forResult(new PendingDynamicLinkData(Uri.parse(link)));
        if (data == null || !"links.example".equalsIgnoreCase(data.getHost())) return Task.forResult(null);
        return Task.forResult(new PendingDynamicLinkData(data));
    }
}
