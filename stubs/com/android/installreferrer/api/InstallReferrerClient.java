package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for the Play install referrer client under its obfuscated names: c(ctx).a() builds it,
 * d(listener) connects, b().a() is the referrer, a() ends the connection. The referrer comes from
 * the system property "install.referrer"; with none set the client answers 2,
 * FEATURE_NOT_SUPPORTED.
 */
public class InstallReferrerClient {
    private boolean connected;

    public static Builder c(Context context) {
        return new Builder();
    }

    public void d(InstallReferrerStateListener listener) {
        String referrer = System.getProperty("install.referrer");
        connected = referrer != null;
        listener.a(connected ? 0 : 2);
    }

    public ReferrerDetails b() {
        if (!connected) throw new IllegalStateException("not connected");
        return new ReferrerDetails(System.getProperty("install.referrer", ""));
    }

    public void a() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient a() {
            return new InstallReferrerClient();
        }
    }

    public static class ReferrerDetails {
        private final String referrer;

        ReferrerDetails(String referrer) {
            this.referrer = referrer;
        }

        public String a() {
            return referrer;
        }
    }
}
