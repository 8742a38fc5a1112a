/*
 * Keeps one process-wide instance tied to an application context, and rebuilds it when called with
 * a context whose application context differs from the stored one, releasing the old pool first.
 * The constructor copies each .wav asset of the sounds folder into a cache folder and loads the
 * copy into the pool under its bare name. track looks that name up and schedules playback on the
 * main looper.
 */
package qf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import lf.AppUtils;
import lf.PrefsStore;

/**
 * Plays the named UI sounds: assets/sounds/<name>.wav, through a SoundPool, while the setting
 * isSoundEffectsOn holds. Unknown names do nothing.
 */
public class EventTracker {
    private static EventTracker instance;
    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SoundPool soundPool;
    private final Map<String, Integer> sounds = new HashMap<>();

    private EventTracker(Context context) {
        appContext = context.getApplicationContext();
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        try {
            File folder = new File(appContext.getCacheDir(), "sounds");
            folder.mkdirs();
            for (String file : appContext.getAssets().list("sounds")) {
                File copy = new File(folder, file);
                if (file.endsWith(".wav") && AppUtils.copyAsset(appContext, "assets/sounds/" + file, copy.getPath())) {
                    // The key drops the four-character ".wav" suffix, so "click.wav" is tracked as
                    // "click"; a failed copy leaves the name unregistered.
                    sounds.put(file.substring(0, file.length() - 4), soundPool.load(copy.getPath(), 1));
                }
            }
        } catch (Exception e) {
            // A failure while listing or copying ends the scan; sounds loaded before it stay
            // playable.
            AppUtils.logException(e);
        }
    }

    /**
     * Prepares the UI sounds of this context's application.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            if (instance != null) instance.soundPool.release();
            instance = new EventTracker(context);
        }
    }

    public static synchronized EventTracker getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * Plays the named sound after delayMs when sounds are on.
     */
    public void track(String name, long delayMs) {
        final Integer sound = sounds.get(name);
        // The setting is read on each call, so switching sounds off affects later requests; a
        // sound already posted still plays after its delay.
        if (sound == null || !PrefsStore.getInstance(appContext).getBoolean("isSoundEffectsOn", true)) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundPool.play(sound, 1f, 1f, 1, 0, 1f);
            }
        }, delayMs);
    }
}
