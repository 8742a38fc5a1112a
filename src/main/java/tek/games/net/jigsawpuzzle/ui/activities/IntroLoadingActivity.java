/*
 * Shows the intro loading screen and drives app startup: onCreate binds the views and, after 500
 * ms, starts a performance trace, an 8-second fallback timer and a background thread running
 * runStartupSequence. That sequence initializes stores and helpers, loads the puzzle repository
 * and reports percentages through showProgress, which posts label updates to the main-thread
 * handler. Install-source attribution chains the Play install referrer, a dynamic-link invitation
 * and the launch intent's referrer extras before saving one source label. Three triggers, the
 * fallback timer, the repository's completion callback and a 3-second delay on early launches, all
 * end in navigateToNextScreen, whose hasLaunchedNextScreen flag lets only one of them open the
 * next screen. onDestroy clears pending handler work and nulls completionCallback so late results
 * do nothing.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import jf.StartupScreen;

import lf.AppInitializer;
import lf.AppLaunchHelper;
import lf.AppUtils;
import lf.ContextProvider;
import lf.DeepLinkHandler;
import lf.PermissionHelper;
import lf.PrefsStore;
import lf.PuzzleSizeHelper;
import lf.StartupTasks;

import nf.PuzzleConfig;
import nf.PuzzleRepository;
import nf.TemplatedPuzzleCatalog;

import qf.EventTracker;

import org.json.JSONObject;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.FragmentIntroActivityBase;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;
import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Every caller of navigateToNextScreen runs on the main thread, either posted through handler or
 * from onRequestPermissionsResult, so hasLaunchedNextScreen is read and written on that thread
 * only, while the loading thread touches the UI only through showProgress and handler posts.
 */
public class IntroLoadingActivity extends FragmentIntroActivityBase {
    private ImageView backgroundImageView;
    private ImageView puzzlePieceImageView;
    /**
     * Started in startLoadingWork and stopped in navigateToNextScreen; it stays null if creating
     * it throws, which the null check before stop covers.
     */
    private Trace loadingTrace;
    private LabelView pleaseWaitLabel;
    /**
     * Counted from when startLoadingWork runs, which is itself 500 ms after onCreate, so the
     * fallback navigation is tried about 8.5 s after creation.
     */
    private final long maxWaitMillis = 8000; // 8 seconds
    /**
     * Handed to repository.loadRemote and also used as an alive marker: the posted navigations
     * check it for null, and releaseResources clears it on destroy.
     */
    private ResultCallback completionCallback;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs it; activities are
     * constructed on the main thread, so every post and postDelayed here runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from resources on the loading thread in runStartupSequence; showProgress also fills
     * it when still empty, because its first posted updates can run before that assignment.
     */
    private String loadingText = "";
    /**
     * Set on the first successful call to navigateToNextScreen so later triggers do nothing;
     * onRequestPermissionsResult clears it to let the permission result finish the launch.
     */
    private boolean hasLaunchedNextScreen = false;

    /**
     * Called once, from the delayed runnable in onCreate. A failure to create or start the trace
     * is only logged, so the timer and the loading thread still start.
     */
    private void startLoadingWork() {
        try {
            loadingTrace = FirebasePerformance.getInstance().newTrace("introLoadingTrace");
            loadingTrace.start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        //Ensure fallback if loading takes too long
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug("IntroLoadingActivity", "MAX_WAIT_ALLOWED timed out");
                navigateToNextScreen(false);
            }
        }, maxWaitMillis);

        // Run the load tasks in background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Execute startup tasks
                try {
                    runStartupSequence();

                    // The messaging token is fetched only in debug mode and only logged when the
                    // task succeeds.
                    if (AppUtils.isDebugMode()) {
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.isSuccessful()) {
                                    String firebaseToken = task.getResult();
                                    AppUtils.logDebug("IntroLoadingActivity", "FirebaseToken: " + firebaseToken.toString());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        }).start();
    }

    /**
     * Truncates the value to its first 80 characters, e.g. a 100-character value keeps characters
     * 0 to 79, and sends it with the type under the keys actionValue and action.
     */
    private void logEvent(String event, String eventType, String eventValue) {
        if (eventValue.length() > 80) {
            eventValue = eventValue.substring(0, 80);
        }

        Bundle params = new Bundle();
        params.putString("actionValue", eventValue);
        params.putString("action", eventType);
        AppUtils.logAnalyticsEvent(this.getApplicationContext(), event, params);
    }

    /**
     * Runs on the loading thread and reports progress in fixed steps from 0 to 100. After the
     * shared setup it branches on appUsageCounter, which this method reads but does not change:
     * for 0 or 1 it waits 3 s, for 2 it loads the remote repository, and for 3 or more it runs
     * StartupTasks before the remote load.
     */
    private void runStartupSequence() {
        // Invoked by repository.loadRemote when loading ends. Navigation is posted to handler so
        // it runs on the UI thread whatever thread delivers the result.
        completionCallback = new ResultCallback() {
            @Override
            public void onResult(Object result) {
                showProgress(100);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once releaseResources has cleared completionCallback, as the
                        // repository still holds it after the activity is destroyed.
                        if (completionCallback != null) {
                            navigateToNextScreen(false);
                        }
                    }
                });
            }
        };

        showProgress(0);
        PrefsStore.getInstance(this);
        PrefsStore.getInstance(this).setEnabled(true);

        showProgress(5);

        //Set the default text for loading counter
        loadingText = ContextProvider.getContext(this).getResources().getString(R.string.loading_dot_dot_dot);

        showProgress(10);
        //Load the puzzle repository
        PuzzleRepository repository = PuzzleRepository.create(this, new ProgressCallback() {
            @Override
            public void onProgress(int progress) {
                // Each repository step adds 5 points on top of 10: step 3 gives 25, step 9 gives
                // 55, which the next line caps at 50.
                progress = 10 + (progress * 5);

                if (progress > 50) progress = 50;
                showProgress(progress);
            }
        });

        // Pins the label at 50 whatever value the callback last reached.
        showProgress(50);
        EventTracker.initialize(this);

        showProgress(55);
        // Run on the UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                StartupScreen.setup(IntroLoadingActivity.this);
            }
        });

        //Preload ad
        AdHocRewardedVideoDialog.preload(this);

        AppLaunchHelper.onLaunch(this);

        showProgress(60);
        AppInitializer.initialize(this);

        showProgress(65);
        handleInstallReferrer(getIntent());
        handleDeepLink(getIntent());

        showProgress(70);
        // The same counter value is read again in handleInstallReferrer,
        // needsNotificationPermission, navigateToNextScreen and applyExperimentVariant, so their
        // launch rules all use this one count.
        int appLaunchIndex = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
        logEvent("app_usage", AppUtils.getUsageLabel(appLaunchIndex), String.valueOf(appLaunchIndex));
        if (appLaunchIndex > 1)
        {
            if (appLaunchIndex > 2)
            {
                runStartupTasks();
            }

            AppLaunchHelper.onReturningLaunch(this);

            showProgress(75);
            // Remote progress fills 75 to 99, leaving 100 for completionCallback: step 2 gives 95,
            // step 3 gives 105, which is capped at 99.
            repository.loadRemote(completionCallback, new ProgressCallback() {
                @Override
                public void onProgress(int i) {
                    i = 75 + (i * 10);
                    if (i > 99) i = 99;
                    showProgress(i);
                }
            });

            // Returning skips the 3-second navigation below, so on these launches navigation comes
            // from completionCallback or from the 8-second timer.
            return;
        }

        showProgress(78);
        // On counts 0 and 1 no remote load is started; after 3 s the label jumps to 100 and
        // navigation is tried, unless the activity was destroyed and the callback cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (completionCallback != null) {
                    showProgress(100);
                    navigateToNextScreen(false);
                }
            }
        }, 3000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CharSequence cs = pleaseWaitLabel.getText();
        bindViews(); // Re-inflate layout for new orientation

        pleaseWaitLabel.setText(cs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_loading);
        bindViews();

        //Start loading
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoadingWork();
            }
        }, 500);
    }

    /**
     * The fields must be refreshed after every setContentView, since views found in an earlier
     * layout are no longer on screen.
     */
    private void bindViews() {
        setContentView(R.layout.activity_intro_loading);
        backgroundImageView = (ImageView) findViewById(R.id.imgBackground);
        puzzlePieceImageView = (ImageView) findViewById(R.id.imgPuzzlePiece);
        pleaseWaitLabel = (LabelView) findViewById(R.id.lblPleaseWait);
    }

    @Override
    protected void onDestroy() {
        try {
            releaseResources();
        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Clears handler first, which drops the fallback timer, the delayed navigations and queued
     * progress updates. Nulling the callback then makes any result that arrives later post a
     * runnable that finds it null and does nothing.
     */
    private void releaseResources() {
        if (handler != null) handler.removeCallbacksAndMessages(null);

        if (completionCallback != null) completionCallback = null;

        if (pleaseWaitLabel != null) pleaseWaitLabel.stopShimmer();

        // Dropping the bitmaps and backgrounds releases the image references held by the views of
        // the destroyed screen.
        if (puzzlePieceImageView != null) {
            puzzlePieceImageView.clearAnimation();
            puzzlePieceImageView.setImageBitmap(null);
            puzzlePieceImageView.setBackgroundResource(0);
        }

        if (backgroundImageView != null) {
            backgroundImageView.clearAnimation();
            backgroundImageView.setImageBitmap(null);
            backgroundImageView.setBackgroundResource(0);
        }
    }

    /**
     * putExtras(Intent) copies every extra of the source, not only the notificationSource marker;
     * every other path, including a null intent or no extras, gets the default launch source.
     */
    private void forwardNotificationExtras(Intent sourceIntent, Intent targetIntent) {
        //Forwards the extras of a notification launch to the target intent,
        //otherwise marks the target intent with the default launch source
        try {
            if (sourceIntent != null) {
                Bundle extras = sourceIntent.getExtras();
                if (extras != null) {
                    Object notificationSource = extras.get("notificationSource");
                    if (notificationSource != null) {
                        targetIntent.putExtras(sourceIntent);
                    } else {
                        AppLaunchHelper.setDefaultLaunchSource(targetIntent);
                    }
                } else {
                    AppLaunchHelper.setDefaultLaunchSource(targetIntent);
                }
            } else {
                AppLaunchHelper.setDefaultLaunchSource(targetIntent);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Attribution runs only on early launches with no saved install source, chaining
     * fetchInstallReferrer, then fetchFirebaseInvitation, then the classification below.
     */
    private void handleInstallReferrer(final Intent intent) {
        try {
            int appLaunchIndex = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
            final String appInstallSource = PrefsStore.getInstance(this).getString("appInstallSource", "");

            // For example a count of 2 with no saved source runs the chain, while a count of 3 or
            // any saved source skips it. When no source is found nothing is saved, so the next
            // launch under 3 tries again.
            if (appLaunchIndex < 3 && appInstallSource.length() == 0) //number of app launches less than 3
            {
                // Both fetch steps write their result to the install_referrer preference, and the
                // final callback reads that preference rather than its parameter, so an invitation
                // id from the second step replaces the store referrer saved by the first.
                fetchInstallReferrer(new ResultCallback() {
                    @Override
                    public void onResult(Object param) {
                        try {
                            fetchFirebaseInvitation(new ResultCallback() {
                                @Override
                                public void onResult(Object param) {
                                    try {
                                        String referrer = "";
                                        String channel = PrefsStore.getInstance(IntroLoadingActivity.this).getString("install_referrer", "");

                                        String actionValue = "";
                                        if (channel.length() > 0) {
                                            actionValue = channel;
                                            // The preference is cleared after logging so a later
                                            // chain starts from the store again rather than from
                                            // this cached value.
                                            logEvent("app_referrer", "install_referrer", channel);

                                            //Reset install referrer for next time
                                            PrefsStore.getInstance(IntroLoadingActivity.this).setString("install_referrer", "");
                                        }

                                        if (intent != null) {
                                            Bundle extras = intent.getExtras();
                                            if (extras != null) {
                                                // A market_referrer extra, when it decodes to a
                                                // non-empty value, replaces the value taken from the
                                                // preference.
                                                String referrerQuery = extras.getString("market_referrer");
                                                if (referrerQuery != null && referrerQuery.length() > 0) {
                                                    referrer = AppUtils.decodeParameter("share", referrerQuery);
                                                    if (referrer != null && referrer.length() > 0) {
                                                        // The decoded value is split on a literal pipe and
                                                        // only the text before the first pipe is used, e.g.
                                                        // abc|def gives abc.
                                                        String[] parts = referrer.split("\\|");
                                                        actionValue = parts[0];
                                                        logEvent("app_referrer", "market_referrer", parts[0]);
                                                    }
                                                }
                                            }

                                            Uri data = intent.getData();
                                            // The data URI's referrer parameter is used only when
                                            // neither the preference nor the extra gave a value.
                                            if (data != null && actionValue.length() == 0) {
                                                String queryReferrer = data.getQueryParameter("referrer");
                                                if (queryReferrer != null && queryReferrer.length() > 0) {
                                                    referrer = AppUtils.decodeParameter("share", queryReferrer);
                                                    if (referrer != null && referrer.length() > 0) {
                                                        String[] parts = referrer.split("\\|");
                                                        actionValue = parts[0];
                                                        logEvent("app_referrer", "open_channel", parts[0]);
                                                    }
                                                }
                                            }
                                        }

                                        // Checks run in order and a later match overwrites an
                                        // earlier one: a value containing both campaign and
                                        // inviteShare becomes inviteShare, and a value matching
                                        // none becomes unknown.
                                        if (actionValue.length() > 0) {
                                            String installSource = "unknown";
                                            if (actionValue.indexOf("organic") > -1) {
                                                installSource = "playStoreOrganic";
                                            }
                                            if (actionValue.indexOf("campaign") > -1) {
                                                installSource = "googleAds";
                                            }
                                            //orgShare -> organic share
                                            if (actionValue.indexOf("orgShare") > -1) {
                                                installSource = "organicShare";
                                            }
                                            if (actionValue.indexOf("scoreShare") > -1) {
                                                installSource = "scoreShare";
                                            }
                                            if (actionValue.indexOf("inviteShare") > -1) {
                                                installSource = "inviteShare";
                                            }

                                            // Saving a non-empty source makes the gate at the top
                                            // skip this chain on every later launch.
                                            AppUtils.setUserProperty(IntroLoadingActivity.this, "app_install_source", installSource);
                                            PrefsStore.getInstance(IntroLoadingActivity.this).setString("appInstallSource", installSource);

                                        }
                                    } catch (Exception e) {
                                        AppUtils.logException(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Accepts a link only when scheme, host and path are all present, then hands it to
     * DeepLinkHandler by event name or as a share link. Anything else is ignored, and exceptions
     * are only logged.
     */
    private void handleDeepLink(Intent intent) {
        try {
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    String path = data.getPath();
                    String host = data.getHost();
                    String scheme = data.getScheme();

                    if (scheme != null && path != null && host != null) {
                        Locale locale = Locale.ROOT;
                        scheme = scheme.toLowerCase(locale);
                        host = host.toLowerCase(locale);
                        path = path.toLowerCase(locale);

                        // Only the web schemes and the app's custom scheme are accepted, and only
                        // for the three listed hosts.
                        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("puzzlecrown")) {
                            if (host.equalsIgnoreCase("open") || host.equalsIgnoreCase("links.example") || host.equalsIgnoreCase("share")) {
                                String eventname = data.getQueryParameter("eventname");
                                String pid = data.getQueryParameter("pid");

                                // A non-empty eventname parameter takes precedence and is passed
                                // on with the full URI, whatever the path.
                                if (eventname != null && eventname.length() > 0) {
                                    DeepLinkHandler.open(eventname, data);
                                } else if (path.equalsIgnoreCase("/share") || path.length() == 0) {
                                    if (pid != null && pid.length() > 0) {
                                        DeepLinkHandler.open("share", data);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Runs on the loading thread from runStartupSequence, only when the launch count is above 2.
     * The init, run and dispose calls are made in that order, and a failure is only logged so the
     * remote load still follows.
     */
    private void runStartupTasks() {
        try {
            StartupTasks startupTasks = new StartupTasks();
            startupTasks.init(this);
            startupTasks.run();
            startupTasks.dispose();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * True only when the helper reports the permission should be requested, the launch count is
     * exactly 1, the hint counter is 0 and the askNotificationPermissionFirst flag is set, e.g. a
     * count of 2 always gives false.
     */
    private boolean needsNotificationPermission() {
        boolean needsNotificationPermission = false;
        if (PermissionHelper.shouldRequestPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            int appLaunchIndex = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
            int hintCounter = PrefsStore.getInstance(this).getInt("receiveNotificationsHintCounter", 0);
            boolean askNotificationPermissionFirst = PrefsStore.getInstance(this).getBoolean("askNotificationPermissionFirst", false);
            if (appLaunchIndex == 1 && hintCounter == 0 && askNotificationPermissionFirst) {
                needsNotificationPermission = true;
                AppUtils.logDebug("IntroLoadingActivity", "needsNotificationPermission");
            }
        }
        return needsNotificationPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 266041) {
            AppUtils.logDebug("IntroLoadingActivity", "onRequestPermissionsResult -> POST_NOTIFICATIONS");
            // navigateToNextScreen set the flag before asking for the permission and returned, so
            // it must be cleared for this call to get past the guard; passing true skips the
            // permission check and avoids asking again.
            hasLaunchedNextScreen = false; //resets from the previous call
            navigateToNextScreen(true);
        }
    }

    /**
     * Raises the stored hint counter by one after the request is made, which
     * needsNotificationPermission reads back as the hint count.
     */
    private void requestNotificationPermission() {
        int hintCounter = PrefsStore.getInstance(this).getInt("receiveNotificationsHintCounter", 0);
        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 266041);
        PrefsStore.getInstance(this).setString("receiveNotificationsHintCounter", String.valueOf(hintCounter + 1));
    }

    //Shows the loading progress (0-100) on the label
    private void showProgress(int value) {
        try {
            //Post this back to the UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingText.length() == 0) {
                            loadingText = getResources().getString(R.string.loading_dot_dot_dot);
                        }

                        // If the string were Loading..., the three dots are removed and the value
                        // appended, so 45 gives Loading 45%.
                        String counterText = loadingText.replace("...", "");
                        counterText += " " + String.valueOf(value) + "%";

                        Spannable spannable = new SpannableString(counterText);
                        // The span starts at the last space, so only the percentage part, e.g.
                        // space plus 45%, is drawn at 0.8 of the label's text size.
                        int start = counterText.lastIndexOf(" ");
                        int end = counterText.length();
                        spannable.setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        pleaseWaitLabel.setText(spannable);

                        // Shimmer starts with the 0% update and stops at 100%; other values leave
                        // it running.
                        if (value == 0) {
                            pleaseWaitLabel.startShimmer(50, 1500, 0, ContextCompat.getColor(IntroLoadingActivity.this, R.color.colorShimmer));
                        } else if (value == 100) {
                            pleaseWaitLabel.stopShimmer();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Called from navigateToNextScreen. It initializes AppUtils when not in debug mode and not yet
     * initialized, then on the first launch with a stored variant writes a baseline of settings
     * and the variant's overrides, and records the variant in analytics.
     */
    private void applyExperimentVariant() {
        try {
            int appLaunchCount = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
            int experimentVariant = PrefsStore.getInstance(this).getInt("exp_vrs_tst_var_v2", -1);

            if (!AppUtils.isDebugMode() && !AppUtils.isInitialized()) {
                AppUtils.initialize(this);
            }

            // -1 is the default when no variant is stored; a count other than exactly 1 also skips
            // the whole block.
            if (experimentVariant != -1 && appLaunchCount == 1) {
                //Set default tile
                PrefsStore.getInstance(this).setString("board_background_image_path", "assets/backgroundTiles/board_tile_1.jpg");
                PrefsStore.getInstance(this).setString("useHighlightedEdgeFilter", "false");
                PrefsStore.getInstance(this).setString("useGhostImageInsteadOfLock", "false");
                PrefsStore.getInstance(this).setString("usePreviewImageInsteadOfLock", "false");
                PrefsStore.getInstance(this).setString("useBoardSweepInsteadOfLock", "false");
                PrefsStore.getInstance(this).setString("gameBoardLockTutorialSeen", "false");
                PrefsStore.getInstance(this).setString("enableStepByStepTutorial", "false");
                PrefsStore.getInstance(this).setString("enableFirstTemplatedTutorial", "true");

                // Values without a case, such as 0 or 8, keep the baseline but still set the user
                // property and log the event below.
                switch (experimentVariant) {
                    case 1: //Tile 16
                        PrefsStore.getInstance(this).setString("board_background_image_path", "assets/backgroundTiles/board_tile_16.jpg");
                        break;

                    case 2: //Tile 9
                        PrefsStore.getInstance(this).setString("board_background_image_path", "assets/backgroundTiles/board_tile_9.jpg");
                        break;

                    case 3: //useGhostImageInsteadOfLock
                        PrefsStore.getInstance(this).setString("useGhostImageInsteadOfLock", "true");
                        PrefsStore.getInstance(this).setString("gameBoardLockTutorialSeen", "true");
                        break;

                    case 4: //usePreviewImageInsteadOfLock
                        PrefsStore.getInstance(this).setString("usePreviewImageInsteadOfLock", "true");
                        PrefsStore.getInstance(this).setString("gameBoardLockTutorialSeen", "true");
                        break;

                    case 5: //useBoardSweepInsteadOfLock
                        PrefsStore.getInstance(this).setString("useBoardSweepInsteadOfLock", "true");
                        PrefsStore.getInstance(this).setString("gameBoardLockTutorialSeen", "true");
                        break;

                    case 6: //useHighlightedEdgeFilter
                        PrefsStore.getInstance(this).setString("useHighlightedEdgeFilter", "true");
                        break;
                    case 7: //enableStepByStepTutorial
                        PrefsStore.getInstance(this).setString("enableFirstTemplatedTutorial", "false");
                        PrefsStore.getInstance(this).setString("enableStepByStepTutorial", "true");
                        break;
                }

                AppUtils.setUserProperty(this, "exp_vrs_tst_prop_v4", String.valueOf(experimentVariant));
                AppUtils.logAnalyticsEvent(this, "exp_vrs_tst_act_v2", new Bundle());
            }

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private void fetchFirebaseInvitation(final ResultCallback callback) {
        try {
            // The listeners are registered with this activity, so the Tasks API removes them when
            // the activity stops. The callback receives "" on no data, on a link without a
            // usable q parameter, on failure or on an exception here, and the id when one is
            // decoded.
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                @Override
                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                    handleLink(pendingDynamicLinkData);
                }

                // Decodes the link's q parameter, keeps the text before the first pipe and stores
                // it as install_referrer before answering, which is how it replaces the store
                // referrer read later in handleInstallReferrer.
                private void handleLink(PendingDynamicLinkData pendingDynamicLinkData) {
                    String referrer = "", invitationId = "";
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    } else {
                        AppUtils.logDebug("IntroLoadingActivity", "receiveFireBaseInvitations -> no data");
                        if (callback != null) {
                            callback.onResult("");
                        }
                        return;
                    }

                    if (deepLink != null) {
                        // getQueryParameter returns null when q is absent, which falls through to
                        // answering "".
                        referrer = deepLink.getQueryParameter("q");
                        if (referrer != null && referrer.length() > 0) {
                            invitationId = AppUtils.decodeParameter("share", referrer);

                            if (invitationId != null && invitationId.length() > 0) {
                                String[] parts = invitationId.split("\\|");
                                invitationId = parts[0];

                                PrefsStore.getInstance(IntroLoadingActivity.this).setString("install_referrer", invitationId);

                                if (callback != null) {
                                    callback.onResult(invitationId);
                                }
                                return;
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onResult("");
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (callback != null) {
                        callback.onResult("");
                    }
                    AppUtils.logDebug("IntroLoadingActivity", "receiveFireBaseInvitations -> onFailure");
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult("");
            }
            AppUtils.logException(e);
        }
    }

    /**
     * Answers at once with a referrer already held in preferences; otherwise connects to the Play
     * install referrer service, stores what it reads and answers with it.
     */
    private void fetchInstallReferrer(final ResultCallback callback) {
        try {
            // The chain clears this preference after logging it, so a stored value here is one
            // that was not yet consumed by a finished chain.
            String channel = PrefsStore.getInstance(this).getString("install_referrer", "");
            if (channel.length() > 0) {
                if (callback != null) {
                    callback.onResult(channel);
                }
                return;
            }

            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(IntroLoadingActivity.this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    String referrer = "";

                    // Both failures answer "" so the chain continues. Any other code, or an
                    // exception while reading, ends without a callback.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            AppUtils.logDebug("IntroLoadingActivity", "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");
                            if (callback != null) {
                                callback.onResult("");
                            }
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            AppUtils.logDebug("IntroLoadingActivity", "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");
                            if (callback != null) {
                                callback.onResult("");
                            }
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                // Reading the details can throw; the exception is then logged and
                                // no callback follows, so the invitation step and the
                                // classification do not run.
                                referrer = referrerClient.getInstallReferrer().getInstallReferrer();

                                PrefsStore.getInstance(IntroLoadingActivity.this).setString("install_referrer", referrer);

                                referrerClient.endConnection();

                                AppUtils.logDebug("IntroLoadingActivity", "onInstallReferrerSetupFinished OK -> " + referrer);

                                if (callback != null) {
                                    callback.onResult(referrer);
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    AppUtils.logDebug("IntroLoadingActivity", "onInstallReferrerServiceDisconnected");
                    if (callback != null) {
                        callback.onResult("");
                    }
                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult("");
            }
            AppUtils.logException(e);
        }
    }

    /**
     * Opens the next screen at most once per launch: either a templated tutorial puzzle or the
     * puzzle list, then finishes every activity in the task. With fromPermission false it may
     * instead ask for the notification permission and leave the launch to
     * onRequestPermissionsResult.
     */
    private void navigateToNextScreen(boolean fromPermission) {
        try {
            // Nothing happens until the repository reports ready, which is why the timeout alone
            // does not leave the loading screen.
            if (PuzzleRepository.isReady() && !hasLaunchedNextScreen) {
                hasLaunchedNextScreen = true;

                if (loadingTrace != null) {
                    AppUtils.logDebug("IntroLoadingActivity", "startPuzzleListActivity");
                    loadingTrace.stop();
                }

                // Experiment settings are written before the tutorial flags are read below, so the
                // enableFirstTemplatedTutorial value a variant sets takes part in this launch's
                // choice.
                applyExperimentVariant();

                if (!fromPermission && needsNotificationPermission()) {
                    requestNotificationPermission();
                    return;
                }

                int appLaunchIndex = PrefsStore.getInstance(this).getInt("appUsageCounter", 0);
                boolean gameTutorialSeen = PrefsStore.getInstance(this).getBoolean("isGameTutorialSeen", false);
                boolean enableFirstTemplatedTutorial = PrefsStore.getInstance(this).getBoolean("enableFirstTemplatedTutorial", false);
                boolean firstTemplatedTutorialSeen = PrefsStore.getInstance(this).getBoolean("firstTemplatedTutorialSeen", false);
                boolean launchTemplatedPuzzle = false;
                // For example a count of 2 with the tutorial enabled, the templated tutorial
                // unseen and the game tutorial unseen opens the templated puzzle; a count of 4
                // always goes to the list.
                if (enableFirstTemplatedTutorial && !firstTemplatedTutorialSeen && appLaunchIndex <= 3 && !gameTutorialSeen) {
                    launchTemplatedPuzzle = true;
                }
                if (launchTemplatedPuzzle) {
                    startTemplatedPuzzle();
                } else {
                    //Normal navigation to PuzzleListActivity
                    Intent intent = new Intent(this, PuzzleListActivity.class);
                    forwardNotificationExtras(this.getIntent(), intent);
                    startActivity(intent);
                }

                // finishAffinity closes this activity and those below it in the task, so back
                // navigation cannot return to the loading screen.
                overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                ActivityCompat.finishAffinity(this);
            }
        } catch (Exception e) {
            // Errors here are only logged in debug form; the flag may already be set, which blocks
            // later triggers.
            AppUtils.logDebug("IntroLoadingActivity", "startPuzzleListActivity ERR");
        }
    }

    /**
     * Picks a random puzzle from the templated catalog asset, resets its temporary board and
     * inventory files from bundled 7x5 templates and opens the game activity on it; any missing or
     * empty step falls through to the puzzle list instead.
     */
    private void startTemplatedPuzzle() {
        //Prepares the tmp board and inventory files of a random templated puzzle and opens it
        try {
            String templatedJSON = "assets/templatedData/templatedPuzzles.json";
            JSONObject jsonObj = AppUtils.loadJsonObject(this, templatedJSON, "");
            if (jsonObj != null) {
                TemplatedPuzzleCatalog templatedPuzzleCatalog = TemplatedPuzzleCatalog.fromJson(jsonObj);
                if (templatedPuzzleCatalog != null) {
                    List<PuzzleConfig> configList = templatedPuzzleCatalog.getPuzzles();
                    if (configList != null && configList.size() > 0) {
                        // nextInt(size) gives an index from 0 to size-1, so every puzzle in the
                        // list can be chosen.
                        PuzzleConfig puzzleConfig = configList.get(new SecureRandom().nextInt(configList.size()));
                        if (puzzleConfig != null) {
                            String puzzleGridSize = "7x5";
                            // Index 0 of the awards array is used as the coin award and index 1 as
                            // the star award, both for the fixed 7x5 grid.
                            int puzzleCoinAward = PuzzleSizeHelper.getAwards(this, puzzleGridSize)[0];
                            int puzzleStarAward = PuzzleSizeHelper.getAwards(this, puzzleGridSize)[1];
                            String puzzleUUID = puzzleConfig.getUuid();
                            String puzzleImagePath = puzzleConfig.getImagePath(this, true);
                            String appFilesFolder = AppUtils.getAppFilesFolder(this);
                            String configPath = "assets/metaData/7x5.json";
                            // Slashes and dots are turned into underscores: a config path of
                            // assets/metaData/7x5.json becomes assets_metaData_7x5_json, and a
                            // uuid of a/b.c becomes a_b_c, giving files
                            // folder/assets_metaData_7x5_json/noneRotating/a_b_c/puzzleBoard.tmp.
                            String cleanUUID = puzzleUUID.replace("/", "_").replace(".", "_");
                            String configSafe = configPath.replace("/", "_").replace(".", "_");
                            String puzzleSessionBoardPath = appFilesFolder + "/" + configSafe + "/noneRotating/" + cleanUUID + "/puzzleBoard.tmp";
                            String puzzleSessionBoardInventoryPath = appFilesFolder + "/" + configSafe + "/noneRotating/" + cleanUUID + "/puzzleInventory.tmp";

                            // Each file is deleted before its parent folders are created, so the
                            // copies below start from the template rather than from an earlier
                            // session.
                            AppUtils.deleteFile(puzzleSessionBoardPath);
                            AppUtils.createParentFolders(puzzleSessionBoardPath);

                            AppUtils.deleteFile(puzzleSessionBoardInventoryPath);
                            AppUtils.createParentFolders(puzzleSessionBoardInventoryPath);

                            // The template board and inventory are copied over the two session
                            // files, so the game opens with the prepared layout rather than a
                            // fresh shuffle.
                            String boardDataJSON = "assets/templatedData/board7x5.json";
                            String inventoryDataJSON = "assets/templatedData/inventory7x5.json";

                            //Copy files to tmp folders
                            AppUtils.copyAsset(this, boardDataJSON, puzzleSessionBoardPath);
                            AppUtils.copyAsset(this, inventoryDataJSON, puzzleSessionBoardInventoryPath);

                            boolean rotationEnabled = false;

                            // The extras mark the session as a templated, non-rotating puzzle
                            // loaded from history, with the same uuid and metadata path used to
                            // build the session file paths above.
                            Intent boardIntent = new Intent(this, AppUtils.getGameActivityClass(this));
                            boardIntent.putExtra("puzzleItem", puzzleConfig.serialize());
                            boardIntent.putExtra("fromHistory", true);
                            boardIntent.putExtra("templatedPuzzle", true);
                            boardIntent.putExtra("rotationEnabled", rotationEnabled);
                            boardIntent.putExtra("puzzleUUID", puzzleUUID);
                            boardIntent.putExtra("metaDataPath", configPath);
                            boardIntent.putExtra("puzzleImagePath", puzzleImagePath);
                            boardIntent.putExtra("puzzleCoinAward", puzzleCoinAward);
                            boardIntent.putExtra("puzzleStarAward", puzzleStarAward);
                            startActivity(boardIntent);
                            // Returning skips the fallback so only one activity is started from
                            // here.
                            return;
                        }
                    }
                }
            }

            //Fall back to the puzzle list
            Intent intent = new Intent(this, PuzzleListActivity.class);
            // Reached when the catalog, its list or the chosen entry is missing or empty; it opens
            // the same list screen as the normal path, with notification extras forwarded.
            forwardNotificationExtras(this.getIntent(), intent);
            startActivity(intent);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
