package lf;

import android.net.Uri;

/**
 * Keeps the deep link the app was opened with until the list screen acts on it. TODO(issue 3/4)
 */
public class DeepLinkHandler {
    public static void open(String event, Uri uri) {
    }
}
