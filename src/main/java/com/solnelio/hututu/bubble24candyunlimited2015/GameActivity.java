/*
 * Owns the whole game state: the 13 by 9 grid, pooled bubbles and particles, the shooter, the
 * scores and every sprite. It exposes itself through the static activity field so the renderer,
 * Session and Shooter can reach it. onCreate fills every pool before handing a GLSurfaceView to
 * BubbleGameScreen, so the GL thread never meets an empty slot. Sprites are loaded later on that
 * thread each time the surface is created. Touches go to the screen, back switches Session to the
 * exit menu, and startLevel and restart reset the board between games.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends Activity{

    /**
     * Set in onCreate and read from other classes, including the GL thread; it always points at
     * the newest instance.
     */
    static GameActivity activity;
    static Context context;

    BubbleGameScreen screen;
    GLSurfaceView view;

    /**
     * Indexed [row][column]. The tests treat row 0 as the top and a bubble left in row 12 as a
     * loss.
     */
    final Cell[][] grid = new Cell[13][9];
    // Slot 0, which placeBubble skips, and one for every cell that a shot can pop or release.
    final Bubble[] bubbles = new Bubble[13 * 9 + 1];
    /**
     * Fixed pools: objects are reused by resetting their timers, never allocated during play.
     */
    final Particle[] trail = new Particle[20];
    final Particle popEffect = new Particle();
    final Shooter shooter = new Shooter();

    int score, bestScore, totalScore;
    boolean newBest, endless, ratePrompted;
    /**
     * GameRulesTest shows shotLimit cycling 4, 3, 2, 5 in the endless game, with shotsLeft
     * counting down from it.
     */
    int shotLimit, shotsLeft, endDelay;
    int selected, direction;

    Sprite splash, background, titleBackground, overlay, headerBar, titleLabel, menuButton, shotsIcon, shotIcon, scoreLabel, popSprite, shooterBase;
    Sprite button, backButton, menuIcon, titleLogo, playButton, thirdButton, winTitle, pauseTitle, loseTitle, levelLogo, tagline, replayButton, shareButton, moreButton;
    Sprite[] buttons, stageIcons, sparkles, glowLayers, digits, musicToggles, soundToggles;
    /**
     * One array of eight images per set, loaded from bubble_0_* and bubble_1_*; startLevel stores
     * the set index, 0 or 1, in shooter.colorSet.
     */
    Sprite[][] bubbleSprites = new Sprite[2][];

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Assigned first, so anything created below that reads GameActivity.activity or context
        // finds this instance.
        activity = this;
        context = this;
        for(int i = 0; i < grid.length; ++i){
            for(int j = 0; j < grid[i].length; ++j){
                grid[i][j] = new Cell(i, j);
            }
        }
        for(int i = 0; i < bubbles.length; ++i){
            bubbles[i] = new Bubble();
        }
        for(int i = 0; i < trail.length; ++i){
            trail[i] = new Particle();
        }
        screen = new BubbleGameScreen(this);
        view = new GLSurfaceView(this);
        // setRenderer starts the GL thread, which calls loadSprites through BaseScreen; the pools
        // above are already full by then.
        view.setRenderer(screen);
        setContentView(view);
        // Must come before any sound plays, because Session.pool stays null until loadSounds runs.
        Session.loadSounds(this);
        Session.playMusic(R.raw.splash_other);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Pausing the view stops the render thread and can lose the GL context, after which
        // onSurfaceCreated loads the sprites again.
        view.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        view.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // All touch handling, including which screen state reacts, lives in the screen.
        return screen.dispatchTouch(event);
    }

    @Override
    public void onBackPressed(){
        // super is not called, so back never closes the activity itself; the tests show the exit
        // menu's button doing that.
        Session.state = 9;
    }

    // called by BaseScreen on the GL thread when the surface is created
    void loadSprites(GL10 gl){
        splash = sprite(gl, R.drawable.splash);
        background = sprite(gl, R.drawable.background);
        titleBackground = sprite(gl, R.drawable.title_background);
        overlay = sprite(gl, R.drawable.overlay);
        headerBar = sprite(gl, R.drawable.header_bar);
        titleLabel = sprite(gl, R.drawable.title_label);
        menuButton = sprite(gl, R.drawable.menu_button);
        shotsIcon = sprite(gl, R.drawable.shots_icon);
        shotIcon = sprite(gl, R.drawable.shot_icon);
        scoreLabel = sprite(gl, R.drawable.score_label);
        popSprite = sprite(gl, R.drawable.pop_sprite);
        shooterBase = sprite(gl, R.drawable.shooter_base);
        button = sprite(gl, R.drawable.button);
        backButton = sprite(gl, R.drawable.back_button);
        menuIcon = sprite(gl, R.drawable.menu_icon);
        titleLogo = sprite(gl, R.drawable.title_logo);
        playButton = sprite(gl, R.drawable.play_button);
        thirdButton = sprite(gl, R.drawable.third_button);
        winTitle = sprite(gl, R.drawable.win_title);
        pauseTitle = sprite(gl, R.drawable.pause_title);
        loseTitle = sprite(gl, R.drawable.lose_title);
        levelLogo = sprite(gl, R.drawable.level_logo);
        tagline = sprite(gl, R.drawable.tagline);
        replayButton = sprite(gl, R.drawable.replay_button);
        shareButton = sprite(gl, R.drawable.share_button);
        moreButton = sprite(gl, R.drawable.more_button);
        // Each array comes from numbered drawables; for example digits are digit_0 to digit_9.
        buttons = sprites(gl, "button_", 7);
        stageIcons = sprites(gl, "stage_", 3);
        sparkles = sprites(gl, "sparkle_", 7);
        glowLayers = sprites(gl, "glow_", 3);
        digits = sprites(gl, "digit_", 10);
        musicToggles = sprites(gl, "music_", 2);
        soundToggles = sprites(gl, "sound_", 2);
        bubbleSprites[0] = sprites(gl, "bubble_0_", 8);
        bubbleSprites[1] = sprites(gl, "bubble_1_", 8);
    }

    Sprite sprite(GL10 gl, int id){
        return new Sprite(gl, getResources(), id);
    }

    // the drawables name0 .. name(count - 1)
    Sprite[] sprites(GL10 gl, String name, int count){
        Sprite[] list = new Sprite[count];
        for(int i = 0; i < count; ++i){
            // getIdentifier looks the drawable up by name at run time and returns 0 when no
            // drawable has that name.
            list[i] = sprite(gl, getResources().getIdentifier(name + i, "drawable", getPackageName()));
        }
        return list;
    }

    // Empties the board and stops every animation and the shot. The score stays for the overlays.
    void restart(){
        for(int i = 0; i < grid.length; ++i){
            for(int j = 0; j < grid[i].length; ++j){
                grid[i][j].clear();
                // 11 is the idle sparkle value a Cell starts with.
                grid[i][j].bounce = 11;
            }
        }
        for(int i = 0; i < bubbles.length; ++i){
            bubbles[i].reset();
        }
        for(int i = 0; i < trail.length; ++i){
            trail[i].timer = 0;
        }
        popEffect.timer = 0;
        // Passing false puts the shot back at rest at the pivot and points the launcher straight
        // up.
        shooter.fire(0.0, false);
    }

    // mode 0 is a board to clear, mode 1 the endless game; both start with five rows
    void startLevel(int mode){
        restart();
        shooter.colorSet = (byte) mode;
        endless = mode == 1;
        for(int i = 0; i < 5; ++i){
            for(int j = 0; j < 9; ++j){
                // Random colours 0..7 go into rows 0 to 4 across all nine columns; restart has
                // already emptied the rest.
                grid[i][j].set(Session.random.nextInt(8), i, j);
            }
        }
        // The first call fills nextColor, which becomes the loaded shot; the second call refills
        // nextColor as the preview.
        screen.nextBubbleColor();
        shooter.color = shooter.nextColor;
        screen.nextBubbleColor();
        // Both modes start with five shots. The score is cleared here, but bestScore is kept.
        shotLimit = shotsLeft = 5;
        score = 0;
        newBest = false;
        endDelay = 0;
    }
}
