package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance: newTrace(name) makes a trace, startTrace(name) makes and
 * starts one.
 */
public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public static Trace startTrace(String name) {
        Trace trace = getInstance().newTrace(name);
        trace.start();
        return trace;
    }
}
