package qf;

import android.content.Context;

/**
 * Plays the named UI sounds. TODO(issue 3)
 */
public class EventTracker {

    public static void initialize(Context context) {
    }

    public static EventTracker getInstance(Context context) {
        return new EventTracker();
    }

    public void track(String name, long delayMs) {
    }
}
