/*
 * start must run first: it resets Session's shared statics and sets the game field that frames,
 * tap, back and describe all read.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the phone: builds GameActivity under Robolectric on a fresh process's settings,
 * gives it a 480 by 800 surface with the GL10 stand-in, and plays the script named by -Dplay:
 * "frames N" draws N frames, "tap X Y" touches down and up at that pixel, "back" presses Back.
 * After each line it prints the game. Run it as `mvn -q test -Dtest=Device -Dplay=FILE`; it is
 * no test, and the tests drive the game through its start, frames, tap and back.
 */
@RunWith(RobolectricTestRunner.class)
public class Device{

    static final int width = 480, height = 800;
    static final GL10 gl = StubGL.create();
    static GameActivity game;

    static GameActivity start(){
        // Every sound here reports 1000 ms and no preparation delay, where a device reads each
        // file's real length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Session.state = 0;
        Session.musicOn = Session.soundOn = true;
        Session.random.setSeed(1);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A null config is passed, where Android's GLSurfaceView passes the EGLConfig it chose.
        game.screen.onSurfaceCreated(gl, null);
        game.screen.onSurfaceChanged(gl, width, height);
        return game;
    }

    static void frames(int count){
        for(int i = 0; i < count; ++i){
            game.screen.onDrawFrame(gl);
        }
    }

    static void touch(int action, float x, float y){
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(float x, float y){
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    // a tap at world point (x, y), -1..1 on both axes with +1 at the top
    static void tapWorld(float x, float y){
        tap((x + 1) * width / 2, (1 - y) * height / 2);
    }

    static void back(){
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static String describe(){
        StringBuilder text = new StringBuilder();
        text.append("state ").append(Session.state).append(" score ").append(game.score).append(" best ").append(game.bestScore)
                .append(" shots ").append(game.shotsLeft).append(" colour ").append(game.shooter.color).append(" next ").append(game.shooter.nextColor).append('\n');
        for(int i = 0; i < game.grid.length; ++i){
            text.append(i % 2 == 0? " " : "");
            for(int j = 0; j < game.grid[i].length; ++j){
                text.append(game.grid[i][j].color < 0? "." : "" + game.grid[i][j].color).append(' ');
            }
            text.append('\n');
        }
        return text.toString();
    }

    @Test
    public void play() throws Exception{
        start();
        for(String line : Files.readAllLines(Paths.get(System.getProperty("play")))){
            String[] words = line.trim().split("\\s+");
            switch(words[0]){
                case "frames": frames(Integer.parseInt(words[1]));
                    break;
                case "tap": tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    break;
                case "back": back();
                    break;
                default: continue;
            }
            System.out.println("> " + line.trim() + "\n" + describe());
        }
    }
}
