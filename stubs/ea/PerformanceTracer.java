package ea;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance's started trace.
 */
public class PerformanceTracer {
    public static Trace startTrace(String name) {
        Trace trace = e_2.c().e(name);
        trace.start();
        return trace;
    }
}
