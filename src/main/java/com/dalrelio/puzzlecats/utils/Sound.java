/*
 * Wraps one process-wide SoundPool. enableSoundPool must run before loadSound or playSound; it
 * builds the pool for the current API level with room for only one stream. It also replaces the
 * name-to-id map with an empty one, so entries must be added after it. A global switch silences
 * playSound.
 */
package com.dalrelio.puzzlecats.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.SoundEffectConstants;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class Sound {
    public static SoundPool mSoundPool;
    public static int mStreamID;
    public static int currentPosMusic;
    private static Map<String, Integer> map;

    private static boolean soundEnabled = true;

    public static void enableSoundPool() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            createOldSoundPool();
        } else {
            createNewSoundPool();
        }

        map = new HashMap<>();
    }

    @TargetApi(21)
    private static void createNewSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
    }

    @SuppressWarnings("deprecation")
    private static void createOldSoundPool() {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Plays at full volume on both channels, priority 0, no loop, normal rate. When sound is
     * disabled it plays nothing and returns 0. An id of 0 or less also plays nothing and returns
     * the stream id already stored.
     */
    public static int playSound(int soundId) {
        if (soundEnabled) {
            if (soundId > 0) {
                mStreamID = mSoundPool.play(soundId, 1, 1, 0, 0, 1);
            }
            return mStreamID;
        }
        return 0;
    }

    /**
     * The returned id is what playSound expects. SoundPool loads in the background, so playing
     * right after loading may produce no sound.
     */
    public static int loadSound(Integer resourceId, Context context) {
        return mSoundPool.load(context, resourceId, 1);
    }

    public static Map<String, Integer> getMap() {
        return map;
    }

    public static void playDefaultClickEffect(View v) {
        v.playSoundEffect(SoundEffectConstants.CLICK);
    }

    public static void enableSound() {
        soundEnabled = true;
    }

    public static void disableSound() {
        soundEnabled = false;
    }

    public static boolean getSoundEnabled() {
        return soundEnabled;
    }
}
