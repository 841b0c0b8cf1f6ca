/*
 * Checks each screen flow of the game end to end. Every test starts from a freshly launched
 * activity, advances frames and taps world coordinates through Device. Results are read from the
 * activity's fields and from Session. The taps rely on fixed button positions in world units, so
 * moving a button on screen means changing the coordinates here. States are checked as
 * Session.state numbers, and an opened page is read as the data of the last started intent.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// One test for each job of the game, driven through GameActivity as a player does.
public class GameJobsTest extends GameTestBase{

    /**
     * Prefix of every store page the game opens; each assertion appends the id it expects.
     */
    static final String market = "market://details?id=";

    @Test
    public void launchPlaysMenuMusicAndShowsSplashThenTitleWithSparkles(){
        assertEquals(R.raw.splash_other, music());
        Device.frames(172);
        assertEquals(0, Session.state);
        Device.frames(1);
        assertEquals(2, Session.state);
        Device.frames(30);
        boolean sparkling = false;
        for(Cell[] row : game.grid){
            for(Cell cell : row){
                // A counter inside 0..10 means a sparkle frame is showing, since Cell counts below
                // 0 as a delay and 11 as idle.
                sparkling |= cell.bounce >= 0 && cell.bounce <= 10;
            }
        }
        assertTrue(sparkling);
    }

    @Test
    public void titleButtonsStartABoardToClearOrTheEndlessGame(){
        play(0);
        assertEquals(3, Session.state);
        assertFalse(game.endless);
        assertEquals(0, game.shooter.colorSet);
        assertEquals(R.raw.main_gmeplay, music());
        // startLevel fills only rows 0 to 4, so (4,8) holds a colour and (5,0) is empty.
        assertTrue(color(0, 0) >= 0 && color(4, 8) >= 0 && color(5, 0) < 0);

        // Setting the state directly goes back to the title; the button at (0.41, 0.24) then
        // starts the endless game.
        Session.state = 2;
        Device.tapWorld(0.41f, 0.24f);
        assertEquals(3, Session.state);
        assertTrue(game.endless);
        assertEquals(1, game.shooter.colorSet);
        assertEquals(5, game.shotsLeft);
        assertEquals(0, game.score);
    }

    @Test
    public void shotBouncesOffTheSideWallAndSticksToTheTopRow(){
        play(0);
        // A colour-1 shot against a single colour-2 bubble pops nothing, so the shot stays where
        // it lands.
        board(1, 1, new int[]{0, 0, 2});
        // A tap at (−1, 0) aims far enough left and up to reach the left wall.
        Device.tapWorld(-1, 0);
        assertTrue(game.shooter.moving && game.shooter.speedX < 0);
        float leftmost = 0;
        while(game.shooter.moving){
            leftmost = Math.min(leftmost, game.shooter.x);
            Device.frames(1);
        }
        // Shows the clamp in Shooter.move: the centre stops at the wall and never passes it.
        assertEquals(-0.895f, leftmost, 0.001f);
        // It came back off the wall to the right, to column 6 of the top row.
        assertEquals(1, color(0, 6));
        // Once it has landed, the shot is back at the rest point (0, −0.8).
        assertEquals(0, game.shooter.x, 0);
        assertEquals(-0.8f, game.shooter.y, 0);
    }

    @Test
    public void threeOfAColourPopAndWhatHangsFromThemFallsScoringEachOne(){
        play(1);
        // The two colour-2 cells and the shot make three. The 5 at (1,4) hangs only from them, and
        // the 6 at (0,0) sits on the top row, so it stays.
        board(2, 2, new int[]{0, 3, 2}, new int[]{0, 4, 2}, new int[]{1, 4, 5}, new int[]{0, 0, 6});
        // straight at column 5 of the top row
        shoot(0.255f, 0.91f);
        assertEquals(-1, color(0, 3));
        assertEquals(-1, color(0, 4));
        assertEquals(-1, color(0, 5));
        assertEquals(-1, color(1, 4));
        assertEquals(6, color(0, 0));
        // three of the shot's colour at 2 + 123, the fallen 5 at 2 + 321
        assertEquals(3 * 125 + 323, game.score);
        // Mode 1 is endless, the only mode in which bestScore follows the score.
        assertEquals(game.score, game.bestScore);
        boolean falling = false;
        for(Bubble bubble : game.bubbles){
            // A timer above 2999 marks a falling bubble, so the 5 is dropping rather than
            // bursting.
            falling |= bubble.timer > 2999 && bubble.colorIndex == 5;
        }
        assertTrue(falling);
    }

    @Test
    public void endlessShotThatPopsNothingUsesAShotAndWithNoneLeftRowsMoveDown(){
        play(1);
        // A single colour-1 bubble at (0,0), so a colour-3 shot at column 5 pops nothing.
        board(3, 3, new int[]{0, 0, 1});
        shoot(0.255f, 0.91f);
        assertEquals(4, game.shotsLeft);
        // The shot stays at (0,5) and costs one of the five shots.
        assertEquals(3, color(0, 5));

        // With shotsLeft emptied by hand, the next miss lands at (0,1). Then the board moves down
        // one row under a new full top row, the reset sound plays, and the limit drops from 5 to
        // 4.
        game.shotsLeft = 0;
        shoot(-0.585f, 0.91f);
        assertTrue(played(R.raw.reset));
        assertEquals(4, game.shotLimit);
        assertEquals(4, game.shotsLeft);
        assertEquals(1, color(1, 0));
        assertEquals(3, color(1, 1));
        assertEquals(3, color(1, 5));
        for(int j = 0; j < 9; ++j){
            assertTrue(color(0, j) >= 0);
        }
    }

    @Test
    public void swapButtonExchangesTheCurrentAndNextColour(){
        play(0);
        board(2, 7, new int[]{0, 0, 2});
        // (0, −0.89) is the swap button under the launcher; it swaps the colours without firing.
        Device.tapWorld(0, -0.89f);
        assertEquals(7, game.shooter.color);
        assertEquals(2, game.shooter.nextColor);
        assertFalse(game.shooter.moving);
        assertTrue(played(R.raw.click));
    }

    @Test
    public void pauseOverlayResumesPlaysAgainOrGoesToTheTitle(){
        play(0);
        game.score = 500;
        // (0.8, −0.89) opens the pause overlay, which stops the music.
        Device.tapWorld(0.8f, -0.89f);
        assertEquals(8, Session.state);
        assertEquals(0, music());
        // Resume keeps the score and starts the gameplay track again.
        Device.tapWorld(-0.4f, -0.38f);
        assertEquals(3, Session.state);
        assertEquals(500, game.score);
        assertEquals(R.raw.main_gmeplay, music());

        Device.tapWorld(0.8f, -0.89f);
        // The middle button starts over with a score of 0.
        Device.tapWorld(0.02f, -0.45f);
        assertEquals(3, Session.state);
        assertEquals(0, game.score);

        Device.tapWorld(0.8f, -0.89f);
        // The right button goes to the title and its music.
        Device.tapWorld(0.42f, -0.38f);
        assertEquals(2, Session.state);
        assertEquals(R.raw.splash_other, music());
    }

    @Test
    public void clearingTheBoardWinsOnceTheLastPopEnds(){
        play(0);
        // The same board as the popping test without the 6, so the pop empties the board.
        board(2, 2, new int[]{0, 3, 2}, new int[]{0, 4, 2}, new int[]{1, 4, 5});
        shoot(0.255f, 0.91f);
        // the pops and the fall of the 5 play out first
        Device.frames(25);
        assertEquals(3, Session.state);
        // Between 25 and 40 frames the state turns to 6, won, and the music stops.
        Device.frames(15);
        assertEquals(6, Session.state);
        assertEquals(0, music());

        // Replay deals a new board. The state is then set back to 6 to try the title button.
        Device.tapWorld(0.02f, -0.45f);
        assertEquals(3, Session.state);
        assertTrue(color(0, 0) >= 0);
        Session.state = 6;
        Device.tapWorld(0.42f, -0.38f);
        assertEquals(2, Session.state);
    }

    @Test
    public void firstLossAsksOnceForARatingThenShowsTheOverlay(){
        play(0);
        // A bubble in row 12 loses once the delay has passed, which GameRulesTest pins at 22
        // frames.
        board(1, 1, new int[]{12, 0, 3});
        Device.frames(30);
        assertEquals(4, Session.state);
        // The first loss shows a rating prompt, and its centre tap opens the app's store page and
        // sets ratePrompted; the loss overlay's replay then works.
        Device.tapWorld(0, 0);
        assertEquals(market + Session.rateAppId, opened());
        assertTrue(game.ratePrompted);
        Device.tapWorld(0.02f, -0.45f);
        assertEquals(3, Session.state);
    }

    @Test
    public void optionsSwitchMusicAndSoundAndLeadToTheSharePageAndBack(){
        Device.frames(173);
        // (0.04, −0.35) on the title opens options, which stops the music.
        Device.tapWorld(0.04f, -0.35f);
        assertEquals(7, Session.state);
        assertEquals(0, music());
        // The three option buttons from top to bottom switch music and sound off and open the
        // share page.
        Device.tapWorld(0, 0.27f);
        assertFalse(Session.musicOn);
        Device.tapWorld(0, 0);
        assertFalse(Session.soundOn);
        Device.tapWorld(0, -0.27f);
        assertEquals(5, Session.state);
        // The share page's middle button returns to options.
        Device.tapWorld(0.02f, -0.45f);
        assertEquals(7, Session.state);
        // (0.7, 0.54) goes back to the title; music stays off, so no track starts.
        Device.tapWorld(0.7f, 0.54f);
        assertEquals(2, Session.state);
        assertEquals(0, music());
    }

    @Test
    public void sharePageOpensTheTwoWebPages(){
        // Setting the state directly opens the share page without going through options.
        Session.state = 5;
        Device.tapWorld(-0.4f, -0.38f);
        assertEquals("https://social.example/studio-page", opened());
        Device.tapWorld(0.42f, -0.38f);
        assertEquals("https://plus.example/+studio", opened());
        // Opening a page leaves the state unchanged.
        assertEquals(5, Session.state);
    }

    @Test
    public void backOpensTheExitMenuWithPlayRateStudioAndExit(){
        Device.frames(173);
        Device.back();
        assertEquals(9, Session.state);
        // In the exit menu, the right button opens the app's store page, the centre opens the
        // studio page, and the left one plays, going to the title without closing the activity.
        Device.tapWorld(0.7f, -0.6f);
        assertEquals(market + game.getPackageName(), opened());
        Device.tapWorld(0, 0);
        assertEquals(market + Session.developerId, opened());
        Device.tapWorld(-0.7f, -0.6f);
        assertEquals(2, Session.state);
        assertFalse(game.isFinishing());

        Device.back();
        // The bottom-centre button finishes the activity and resets the state to 0.
        Device.tapWorld(0, -0.6f);
        assertTrue(game.isFinishing());
        assertEquals(0, Session.state);
    }

    @Test
    public void moreAppsButtonOpensTheStorePageOnTitleOverlayAndExitMenu(){
        Device.frames(173);
        // The more-apps button sits at (−0.7, −0.6) on the title, (−0.7, 0.8) on the pause overlay
        // and (−0.7, 0.7) in the exit menu.
        Device.tapWorld(-0.7f, -0.6f);
        assertEquals(market + Session.moreAppsId, opened());
        Session.state = 8;
        Device.tapWorld(-0.7f, 0.8f);
        assertEquals(market + Session.moreAppsId, opened());
        Session.state = 9;
        Device.tapWorld(-0.7f, 0.7f);
        assertEquals(market + Session.moreAppsId, opened());
        // getNextStartedActivity removes each intent it returns, so null here shows that no extra
        // page was opened.
        assertNull(opened());
    }
}
