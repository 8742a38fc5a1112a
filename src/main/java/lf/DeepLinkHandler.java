package lf;

import android.net.Uri;

/**
 * Keeps the deep link the app was opened with until the list screen acts on it.
 */
public class DeepLinkHandler {
    private static String pendingEvent;
    private static Uri pendingLink;

    public static synchronized void open(String event, Uri uri) {
        pendingEvent = event;
        pendingLink = uri;
        AppUtils.logInfo("DeepLinkHandler", "open " + event + " " + uri);
    }

    /**
     * The pending link when it was opened for the event, then no link is pending; else null.
     */
    public static synchronized Uri takePendingLink(String event) {
        if (pendingLink == null || !event.equals(pendingEvent)) return null;
        Uri link = pendingLink;
        pendingLink = null;
        pendingEvent = null;
        return link;
    }
}
