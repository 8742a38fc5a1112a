package jf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Ads and rewards through the ad network. TODO(issue 9)
 */
public class AdManager {
    private static AdManager instance;

    public static AdManager getInstance() {
        return instance;
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) instance = new AdManager();
        return instance;
    }

    public static boolean isReady() {
        return instance != null;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public boolean isBannerEnabled() {
        return false;
    }

    public boolean isNativeEnabled() {
        return false;
    }

    public boolean isInterstitialEnabled() {
        return false;
    }

    public boolean isRewardedEnabled() {
        return false;
    }

    public boolean shouldShowBanner() {
        return false;
    }

    public boolean shouldShowNative() {
        return false;
    }

    public void loadBanner(Activity activity, ViewGroup holder, boolean leftHanded, String adUnitId) {
    }

    public void loadOwnBanner(Activity activity, ViewGroup holder) {
    }

    public void loadNative(Activity activity, ViewGroup holder, boolean leftHanded, String adUnitId) {
    }

    public void prepareInterstitial(Activity activity, ResultCallback callback) {
    }

    /**
     * True when the next game should start behind an interstitial.
     */
    public boolean shouldShowInterstitial() {
        return false;
    }

    /**
     * Shows a prepared interstitial; the callback runs when it is closed, or at once without one.
     */
    public void showInterstitial(Activity activity, ResultCallback onClosed) {
        if (onClosed != null) onClosed.onResult(false);
    }

    public void prepareRewarded(Activity activity, ResultCallback callback) {
    }

    public void hideAds() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Receives the rewards of rewarded ads that finished while no screen listened.
     */
    public interface AdListener {
        void onRewardedVideoPendingReward(String rewardFrom, Intent rewardIntent, int totalCoins, int value2, int value3);
    }
}
