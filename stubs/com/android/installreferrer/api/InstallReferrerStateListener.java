package com.android.installreferrer.api;

/**
 * Stand-in for the Play install referrer's listener: a(code) is the setup result (0 OK,
 * 1 SERVICE_UNAVAILABLE, 2 FEATURE_NOT_SUPPORTED), b() the disconnection.
 */
public interface InstallReferrerStateListener {
    void a(int responseCode);

    void b();
}
