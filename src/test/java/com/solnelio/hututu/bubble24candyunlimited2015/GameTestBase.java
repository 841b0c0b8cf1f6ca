/*
 * Shared Robolectric setup: each test gets a freshly started activity through Device. Helpers
 * drive play or build exact boards, and readers return grid colours, the playing music track,
 * played sounds and opened pages through Robolectric shadows.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The game as the phone runs it (Device), with what the tests read off it.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase{

    GameActivity game;
    BubbleGameScreen screen;

    @Before
    public void launch(){
        game = Device.start();
        screen = game.screen;
    }

    // past the splash, then the title's button of mode 0 or 1
    void play(int mode){
        // 173 frames is where the splash turns into the title, as GameJobsTest pins.
        Device.frames(173);
        if(mode == 0) Device.tapWorld(-0.38f, -0.08f);
        else Device.tapWorld(0.41f, 0.24f);
    }

    // an empty board with the given cells, each {row, column, colour}, and the shot's two colours
    void board(int color, int next, int[]... cells){
        // restart empties the grid and stops every animation, so only the listed cells hold
        // colours.
        game.restart();
        for(int[] cell : cells){
            game.grid[cell[0]][cell[1]].set(cell[2], cell[0], cell[1]);
        }
        game.shooter.color = (byte) color;
        game.shooter.nextColor = (byte) next;
    }

    // aims at and fires towards world point (x, y), then draws frames until the shot has landed
    void shoot(float x, float y){
        Device.tapWorld(x, y);
        // Capped at 200 frames, so a shot that never lands fails the assertions instead of looping
        // forever.
        for(int i = 0; i < 200 && game.shooter.moving; ++i){
            Device.frames(1);
        }
    }

    int color(int row, int column){
        return game.grid[row][column].color;
    }

    int music(){
        // 0 means no player at all, which is what music off or stopped leaves.
        return Session.music == null? 0 : shadowOf(Session.music).getSourceResId();
    }

    boolean played(int id){
        // Reports any play of id since the pool was built, not only the last one.
        return shadowOf(Session.pool).wasResourcePlayed(id);
    }

    // the address of the page that the game opened last, or null
    String opened(){
        // getNextStartedActivity removes the intent it returns, so each call sees only pages
        // opened since the previous call.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return intent == null? null : intent.getDataString();
    }
}
