package lf;

import android.content.Context;

/**
 * Housekeeping run from the third launch on. TODO(issue 3)
 */
public class StartupTasks {
    public void init(Context context) {
    }

    public void run() {
    }

    public void dispose() {
    }
}
