package ea;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance under its obfuscated name: c() is the instance, e(name) a new
 * trace.
 */
public class e_2 {
    private static final e_2 INSTANCE = new e_2();

    public static e_2 c() {
        return INSTANCE;
    }

    public Trace e(String name) {
        return new Trace(name);
    }
}
