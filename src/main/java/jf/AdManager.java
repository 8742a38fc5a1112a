package jf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import adnetwork.AdNetwork;
import lf.PrefsStore;
import nf.PuzzleRepository;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Ads and rewards through the ad network (adnetwork.AdNetwork), one manager per
 * application. Switches come from the settings adsBannerEnabled, adsNativeEnabled,
 * adsInterstitialEnabled and adsRewardedEnabled; side ads and interstitials show only while
 * PuzzleRepository.isAdsActive(). A rewarded ad that finishes becomes a pending reward, handed to
 * the next AdListener.
 */
public class AdManager {
    private static AdManager instance;
    private final Context appContext;
    private final List<View> adViews = new ArrayList<>();
    private final List<Object[]> pendingRewards = new ArrayList<>();
    private AdNetwork.Ad interstitial;
    private AdNetwork.Ad rewarded;

    private AdManager(Context context) {
        appContext = context.getApplicationContext();
        AdConfig.getInstance(appContext);
    }

    public static AdManager getInstance() {
        return instance;
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AdManager(context);
        }
        return instance;
    }

    public static boolean isReady() {
        return instance != null;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private boolean setting(String key) {
        return PrefsStore.getInstance(appContext).getBoolean(key, false);
    }

    private static boolean adsActive() {
        PuzzleRepository repository = PuzzleRepository.getInstance();
        return repository != null && repository.isAdsActive();
    }

    public boolean isBannerEnabled() {
        return setting("adsBannerEnabled");
    }

    public boolean isNativeEnabled() {
        return setting("adsNativeEnabled");
    }

    public boolean isInterstitialEnabled() {
        return setting("adsInterstitialEnabled");
    }

    public boolean isRewardedEnabled() {
        return setting("adsRewardedEnabled");
    }

    public boolean shouldShowBanner() {
        return isBannerEnabled() && adsActive();
    }

    public boolean shouldShowNative() {
        return isNativeEnabled() && adsActive();
    }

    public void loadBanner(Activity activity, ViewGroup holder, boolean leftHanded, String adUnitId) {
        show(holder, AdNetwork.loadView(activity, "banner", adUnitId));
    }

    /**
     * The banner of the app's own ad unit order (setting useOwnBannerWaterfall).
     */
    public void loadOwnBanner(Activity activity, ViewGroup holder) {
        show(holder, AdNetwork.loadView(activity, "banner", "waterfall"));
    }

    public void loadNative(Activity activity, ViewGroup holder, boolean leftHanded, String adUnitId) {
        show(holder, AdNetwork.loadView(activity, "native", adUnitId));
    }

    private void show(ViewGroup holder, View view) {
        holder.removeAllViews();
        holder.addView(view);
        adViews.add(view);
    }

    /**
     * Loads an interstitial unless one is loaded; the callback gets whether one is ready.
     */
    public void prepareInterstitial(Activity activity, ResultCallback callback) {
        if (interstitial == null && isInterstitialEnabled() && adsActive()) {
            interstitial = AdNetwork.load("interstitial");
        }
        if (callback != null) callback.onResult(interstitial != null);
    }

    /**
     * True when the next game should start behind an interstitial.
     */
    public boolean shouldShowInterstitial() {
        return interstitial != null && isInterstitialEnabled() && adsActive();
    }

    /**
     * Shows a prepared interstitial; the callback runs when it is closed, or at once without one.
     */
    public void showInterstitial(Activity activity, final ResultCallback onClosed) {
        AdNetwork.Ad ad = shouldShowInterstitial() ? interstitial : null;
        if (ad == null) {
            if (onClosed != null) onClosed.onResult(false);
            return;
        }
        interstitial = null;
        ad.show(activity, new AdNetwork.Listener() {
            @Override
            public void onClosed(boolean earned) {
                if (onClosed != null) onClosed.onResult(true);
            }
        });
    }

    /**
     * Loads a rewarded ad unless one is loaded; the callback gets whether one is ready.
     */
    public void prepareRewarded(Activity activity, ResultCallback callback) {
        if (rewarded == null && isRewardedEnabled()) {
            rewarded = AdNetwork.load("rewarded");
        }
        if (callback != null) callback.onResult(rewarded != null);
    }

    /**
     * Shows the prepared rewarded ad; when the network reports it finished, the reward
     * (rewardFrom "COIN_REWARD" with coins, or "PUZZLE_REWARD" with a game intent) becomes
     * pending. False when none is ready.
     */
    public boolean showRewarded(Activity activity, final String rewardFrom, final Intent rewardIntent, final int coins) {
        AdNetwork.Ad ad = rewarded;
        if (ad == null) return false;
        rewarded = null;
        ad.show(activity, new AdNetwork.Listener() {
            @Override
            public void onClosed(boolean earned) {
                if (earned) pendingRewards.add(new Object[]{rewardFrom, rewardIntent, coins});
            }
        });
        return true;
    }

    public void hideAds() {
        for (View view : adViews) view.setVisibility(View.GONE);
    }

    public void pause() {
        for (View view : adViews) AdNetwork.setPaused(view, true);
    }

    public void resume() {
        for (View view : adViews) AdNetwork.setPaused(view, false);
    }

    /**
     * Removes the ad views; prepared ads and pending rewards stay with the application.
     */
    public void destroy() {
        for (View view : adViews) {
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        }
        adViews.clear();
    }

    /**
     * Hands every pending reward to the listener, once.
     */
    public void setAdListener(AdListener listener) {
        if (listener == null) return;
        List<Object[]> rewards = new ArrayList<>(pendingRewards);
        pendingRewards.clear();
        for (Object[] r : rewards) {
            listener.onRewardedVideoPendingReward((String) r[0], (Intent) r[1], (Integer) r[2], 0, 0);
        }
    }

    /**
     * Receives the rewards of rewarded ads that finished while no screen listened.
     */
    public interface AdListener {
        void onRewardedVideoPendingReward(String rewardFrom, Intent rewardIntent, int totalCoins, int value2, int value3);
    }
}
