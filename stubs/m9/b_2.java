package m9;

import android.net.Uri;

/**
 * Stand-in for Firebase Dynamic Links' link data: b() is the deep link.
 */
public class b_2 {
    private final Uri deepLink;

    public b_2(Uri deepLink) {
        this.deepLink = deepLink;
    }

    public Uri b() {
        return deepLink;
    }
}
