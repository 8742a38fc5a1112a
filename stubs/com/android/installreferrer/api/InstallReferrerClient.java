package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for the Play install referrer client. The referrer comes from the system property
 * "install.referrer"; with none set the client answers FEATURE_NOT_SUPPORTED.
 */
public class InstallReferrerClient {
    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers at once from the install.referrer property; the Play library answers asynchronously
     * after binding its service.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        String referrer = System.getProperty("install.referrer");
        connected = referrer != null;
        listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK
                : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) throw new IllegalStateException("not connected");
        return new ReferrerDetails(System.getProperty("install.referrer", ""));
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public @interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
    }
}
