package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links' link data: getLink() is the deep link.
 */
public class PendingDynamicLinkData {
    private final Uri deepLink;

    public PendingDynamicLinkData(Uri deepLink) {
        this.deepLink = deepLink;
    }

    public Uri getLink() {
        return deepLink;
    }
}
