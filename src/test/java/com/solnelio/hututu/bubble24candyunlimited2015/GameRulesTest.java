/*
 * Tests the board rules directly on BubbleGameScreen's methods: neighbour lookup, popping,
 * scoring, colour choice, shot limits, attachment past the top, the loss delay and touch
 * filtering. Each test builds an exact board with GameTestBase.board. Cells are compared as
 * "row,column" strings in sorted sets, so the order in which neighbours come back doesn't matter.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

// The rules that the jobs rest on, each where a fault would show.
public class GameRulesTest extends GameTestBase{

    Set<String> neighbours(int row, int column){
        Set<String> cells = new TreeSet<>();
        ArrayList<Cell> list = screen.neighbours(new Point(row, column));
        for(Cell cell : list){
            cells.add(cell.row + "," + cell.column);
        }
        // The size check catches a neighbour returned twice, which the set alone would hide.
        assertEquals(list.size(), cells.size());
        return cells;
    }

    static Set<String> cells(String... cells){
        return new TreeSet<>(Arrays.asList(cells));
    }

    @Test
    public void neighboursFollowTheHalfColumnShiftOfEvenRowsAndStopAtTheEdges(){
        // Row 2 (even) reaches columns 4 and 5 in the rows beside it, while row 1 (odd) reaches 3
        // and 4, so even rows sit half a column to the right.
        assertEquals(cells("2,3", "2,5", "1,4", "1,5", "3,4", "3,5"), neighbours(2, 4));
        assertEquals(cells("1,3", "1,5", "0,3", "0,4", "2,3", "2,4"), neighbours(1, 4));
        // Cells off the board are dropped: (0,0) has no row above, (2,8) no column 9, (1,0)
        // nothing to its left, and row 12 nothing below.
        assertEquals(cells("0,1", "1,0", "1,1"), neighbours(0, 0));
        assertEquals(cells("2,7", "1,8", "3,8"), neighbours(2, 8));
        assertEquals(cells("1,1", "0,0", "2,0"), neighbours(1, 0));
        assertEquals(cells("12,3", "12,5", "11,4", "11,5"), neighbours(12, 4));
    }

    @Test
    public void twoOfAColourStayAndAThirdMakesThemPop(){
        play(0);
        board(3, 3, new int[]{0, 0, 3});
        // Two 3s stay. The third pops all three, each scoring 126 with the shot colour 3, against
        // 125 for colour 2 in the next test.
        screen.placeBubble(0, 1, 3);
        assertEquals(3, color(0, 0));
        assertEquals(3, color(0, 1));
        assertEquals(0, game.score);
        screen.placeBubble(0, 2, 3);
        assertEquals(-1, color(0, 0));
        assertEquals(-1, color(0, 1));
        assertEquals(-1, color(0, 2));
        assertEquals(3 * 126, game.score);
    }

    @Test
    public void addScoreCountsTheShotsColourApartAndTheBestFollowsOnlyInEndless(){
        play(0);
        game.shooter.color = 2;
        // addScore returns the points and adds them to score. With shot colour 2, a colour-2
        // bubble is worth 125 and a colour-5 one 323.
        assertEquals(125, screen.addScore(2));
        assertEquals(323, screen.addScore(5));
        assertEquals(448, game.score);
        assertEquals(0, game.bestScore);
        game.endless = true;
        screen.addScore(2);
        // bestScore stays 0 outside endless, then follows the running total once endless is set:
        // 448 + 125 = 573.
        assertEquals(573, game.bestScore);
    }

    @Test
    public void remainingAndNextColoursComeFromTheBoardOutsideEndless(){
        play(0);
        board(2, 0, new int[]{0, 0, 5}, new int[]{0, 1, 2}, new int[]{3, 3, 4});
        // remainingColor gives −1 with shot colour 2 on this board, and 4 when the shot is 7.
        assertEquals(-1, screen.remainingColor());
        game.shooter.color = 7;
        assertEquals(4, screen.remainingColor());

        board(0, 0, new int[]{0, 0, 6}, new int[]{0, 1, 6}, new int[]{1, 1, 6});
        // With only 6s left, nextBubbleColor gives 6; on an empty board it gives 1 here, and
        // remainingColor gives −1.
        assertEquals(6, screen.nextBubbleColor());
        board(0, 1);
        assertEquals(1, screen.nextBubbleColor());
        assertEquals(-1, screen.remainingColor());
    }

    @Test
    public void shotLimitsRunFourThreeTwoFiveAndAnEmptyTopRowBringsTwoRows(){
        play(1);
        board(0, 0);
        int[] limits = new int[4];
        for(int i = 0; i < limits.length; ++i){
            game.shotsLeft = 0;
            // Each placement in row 12 with no shots left brings rows down and sets the next
            // limit.
            screen.placeBubble(12, 0, 7);
            limits[i] = game.shotLimit;
            // In the first round the top row is empty, so two new rows arrive: rows 0 and 1 are
            // filled and row 2 stays empty.
            if(i == 0){
                for(int j = 0; j < 9; ++j){
                    assertTrue(color(0, j) >= 0 && color(1, j) >= 0 && color(2, j) < 0);
                }
            }
        }
        assertEquals("[4, 3, 2, 5]", Arrays.toString(limits));
        // After the cycle ends at 5, shotsLeft is refilled to the new limit.
        assertEquals(5, game.shotsLeft);
    }

    @Test
    public void shotPastTheTopTakesTheNearerFreeCellBesideATakenOne(){
        play(0);
        board(3, 3, new int[]{0, 4, 1});
        // The shot keeps x 0 from restart, above column 4. With (0,4) taken it goes to (0,3), and
        // when (0,3) is also taken it goes to (0,5).
        game.shooter.y = 0.95f;
        screen.attachShot();
        assertEquals(3, color(0, 3));
        assertEquals(-1, color(0, 5));

        board(3, 3, new int[]{0, 4, 1}, new int[]{0, 3, 1});
        game.shooter.y = 0.95f;
        screen.attachShot();
        assertEquals(3, color(0, 5));
        assertEquals(1, color(0, 4));
    }

    @Test
    public void aBubbleInRow12LosesAfterTheDelayAndOneInRow11DoesNot(){
        play(0);
        board(1, 1, new int[]{11, 0, 3});
        // Row 11 survives 40 frames, while a bubble in row 12 loses on the 22nd frame, not the
        // 21st.
        Device.frames(40);
        assertEquals(3, Session.state);
        board(1, 1, new int[]{12, 0, 3});
        Device.frames(21);
        assertEquals(3, Session.state);
        Device.frames(1);
        assertEquals(4, Session.state);
    }

    @Test
    public void touchBelowTheLauncherNeitherAimsNorFires(){
        play(0);
        // A touch at the bottom centre, below the launcher, must neither turn it nor fire.
        Device.tap(240, 780);
        assertEquals(0, game.shooter.angle, 0);
        assertFalse(game.shooter.moving);
    }

    @Test
    public void theRatePromptComesOnlyAtTheFirstLoss(){
        play(0);
        board(1, 1, new int[]{12, 0, 3});
        Device.frames(30);
        // This part of the prompt closes it without opening a page, yet ratePrompted is still set.
        // So the second loss goes straight to the lost state, and a centre tap there opens
        // nothing.
        Device.tapWorld(-0.7f, 0.5f);
        assertTrue(game.ratePrompted);
        assertNull(opened());
        Device.tapWorld(0.02f, -0.45f);
        board(1, 1, new int[]{12, 0, 3});
        Device.frames(30);
        assertEquals(4, Session.state);
        Device.tapWorld(0, 0);
        assertNull(opened());
        assertEquals(4, Session.state);
    }

    @Test
    public void nothingPlaysWhileMusicAndSoundAreSwitchedOff(){
        // Switched off before play, so playMusic starts nothing and playSound skips the click.
        Session.musicOn = Session.soundOn = false;
        play(0);
        assertEquals(0, music());
        Device.tapWorld(0, -0.89f);
        assertFalse(played(R.raw.click));
    }
}
