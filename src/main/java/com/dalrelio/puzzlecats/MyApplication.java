package com.dalrelio.puzzlecats;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.dalrelio.puzzlecats.utils.Sound;

/**
 * Loads the sound effects once, plays the looping background music for the board and builds the
 * banner's ad request.
 */
public class MyApplication extends Application {

    private MediaPlayer music;
    private boolean npa;

    @Override
    public void onCreate() {
        super.onCreate();
        Sound.enableSoundPool();
        Sound.getMap().put("click", Sound.loadSound(R.raw.click, this));
        Sound.getMap().put("win", Sound.loadSound(R.raw.win, this));
        Sound.getMap().put("chpok", Sound.loadSound(R.raw.chpok, this));
    }

    /**
     * Plays the music from the position kept by onActivityStop.
     */
    public void onActivityStart() {
        if (music == null) {
            music = MediaPlayer.create(this, R.raw.music);
            music.setLooping(true);
        }
        if (!music.isPlaying()) {
            music.seekTo(Sound.currentPosMusic);
            music.start();
        }
    }

    public void onActivityStop() {
        if (music != null && music.isPlaying()) {
            music.pause();
            Sound.currentPosMusic = music.getCurrentPosition();
        }
    }

    public void setVolume(float volume) {
        if (music != null)
            music.setVolume(volume, volume);
    }

    public void enableSound() {
        Sound.enableSound();
    }

    public void disableSound() {
        Sound.disableSound();
    }

    public boolean getSoundEnabled() {
        return Sound.getSoundEnabled();
    }

    public boolean getShowAds() {
        return true;
    }

    public void setNPA(boolean npa) {
        this.npa = npa;
    }

    /**
     * Non-personalised ads are asked for with the "npa" extra once the user declined consent.
     */
    public AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (npa) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
