package com.android.installreferrer.api;

/**
 * Stand-in for the Play install referrer's listener: the setup result (an
 * InstallReferrerClient.InstallReferrerResponse code) and the disconnection.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
