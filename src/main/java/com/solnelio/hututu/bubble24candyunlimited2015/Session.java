/*
 * Keeps global game state as statics: the screen state, the surface's pixel size, a shared Random,
 * the colour table, the audio switches and the store ids. It also owns the audio. loadSounds fills
 * a SoundPool once, and each play checks soundOn. playMusic swaps a single looping MediaPlayer,
 * which stopMusic releases. playMusic reads GameActivity.context, so it must run after
 * GameActivity.onCreate has set it.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import java.util.Random;

public class Session{

    // 0 splash, 2 title, 3 play, 4 lost, 5 share page, 6 won, 7 options, 8 paused, 9 exit menu
    static int state;
    static int screenWidth, screenHeight;
    static Random random = new Random();
    // 0-255 RGB of the eight bubble colours, in colour index order
    static final int[][] colors = {{230, 40, 40}, {40, 110, 230}, {50, 190, 60}, {245, 210, 40}, {160, 60, 210}, {250, 140, 30}, {40, 200, 210}, {240, 100, 180}};
    static boolean musicOn = true, soundOn = true;

    // store ids: this app, the studio's page and its other games
    static final String rateAppId = Session.class.getPackage().getName();
    static final String developerId = "com.solnelio.hututu";
    static final String moreAppsId = "com.solnelio.hututu.moreapps";

    static MediaPlayer music;
    static SoundPool pool;
    // raw resource id to SoundPool sound id
    static final SparseIntArray sounds = new SparseIntArray();

    // loads the effects ahead, as SoundPool plays only what has finished loading
    static void loadSounds(Context context){
        // Up to four effects can sound at once.
        pool = new SoundPool.Builder().setMaxStreams(4).build();
        int[] ids = {R.raw.click, R.raw.reset, R.raw.bubble_colusion};
        for(int i = 0; i < ids.length; ++i){
            // pool.load returns the pool's own sound id. The map lets callers play by raw resource
            // id instead.
            sounds.put(ids[i], pool.load(context, ids[i], 1));
        }
    }

    static void playSound(int id){
        if(soundOn){
            // The arguments are full left and right volume, priority 1, no loop and normal rate.
            // An id that was not loaded maps to 0, and the pool plays nothing for it.
            pool.play(sounds.get(id), 1, 1, 1, 0, 1);
        }
    }

    static void playEffect(int id){
        playSound(id);
    }

    static void playAlert(int id){
        playSound(id);
    }

    // a popping bubble
    static void refreshSound(){
        playSound(R.raw.bubble_colusion);
    }

    // loops id in place of what plays now; with music off nothing plays
    static void playMusic(int id){
        // Stopping first means there is never more than one player. With music off, a call still
        // silences whatever was playing.
        stopMusic();
        if(musicOn){
            music = MediaPlayer.create(GameActivity.context, id);
            // MediaPlayer.create returns null when the resource cannot be prepared, which leaves
            // music null.
            if(music != null){
                music.setLooping(true);
                music.start();
            }
        }
    }

    static void stopMusic(){
        if(music != null){
            music.stop();
            // release frees the native player, and nulling the field makes a second stopMusic do
            // nothing.
            music.release();
            music = null;
        }
    }

    static void clearSelection(){
        GameActivity.activity.selected = 0;
    }
}
