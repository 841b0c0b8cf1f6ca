/*
 * Runs a bubble-shooter game and its menus on OpenGL, choosing what to draw and how to read
 * touches from the shared Session.state value: 0 splash, 2 title, 3 play, 4, 6 and 8 the lose, win
 * and pause panels, 5 share page, 7 options, 9 main menu. On each frame onDrawFrame calls one draw
 * routine, and drawGame ends by calling updateGameState, which moves the shot. attachShot snaps
 * the shot into the hex grid, and placeBubble flood-fills same-colour cells, pops groups of three
 * or more and drops bubbles no longer linked to the top row. Touches go through dispatchTouch to a
 * handler for the current state. Each handler sets game.selected while the finger is over a button
 * and acts on ACTION_UP; handleTouch then updates the direction code.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every screen of the game is drawn and handled by this one class. It keeps no screen state of its
 * own, because each frame and each touch reads Session.state again.
 */
public class BubbleGameScreen extends BaseScreen{

    /**
     * Holds the sprites, grid, shooter, scores and the current button selection. Every routine
     * here reads and writes them through this reference.
     */
    GameActivity game = null;
    /**
     * Counts the frames drawn. The splash screen uses it for timing and the shooter uses it for
     * its appear animation. The title screen uses it to step sparkles every third frame and to
     * rotate one icon. Resetting it to 0 restarts whichever of these is running.
     */
    int frameCount;
    /**
     * Scale of the pulsing button, kept between about 0.95 and 1.05. It moves by 0.001 each time
     * drawPulsingButton runs, so one full swing takes roughly 100 frames.
     */
    float pulseScale;
    float pulseStep;
    final byte noSelection;

    /**
     * Height of the lowest occupied row above row 12, in world units. It starts at 10, so the lose
     * check in updateGameState cannot fire before the grid has been scanned once.
     */
    float dropOffset;
    /**
     * Grid geometry: columns are 0.21 apart starting at x -0.9, and rows are 0.11 apart going down
     * from y 0.8. Even rows are drawn half a column (0.105) further right.
     */
    final float shotStep, columnWidth = 0.21f, rowHeight = 0.11f, originX = -0.9f;

    /**
     * Scale factor for the title icons. It swings between about 0.95 and 1.05. The first rise uses
     * the initial step of 0.01, and after that the step is ±0.003.
     */
    float wobble;
    float wobbleStep;

    public BubbleGameScreen(GameActivity game){
        frameCount = 0;
        pulseScale = 1;
        pulseStep = 0.001f;

        noSelection = -1;
        dropOffset = 10;
        shotStep = 0.06f;

        wobble = 1;
        wobbleStep = 0.01f;

        this.game = game;
    }

    /**
     * Sets a direction code from four touch zones: 3 at the left, 4 at the right, 1 at the bottom
     * and 2 at the top. Each zone reaches 0.2 from its centre in both axes (0.1 half-size plus 0.1
     * buffer). Any ACTION_UP resets the code to 0. It is checked last, so it wins over a lift that
     * happens inside a zone.
     */
    public boolean handleTouch(MotionEvent event){
        if (isTouchInBox(-0.8f, 0, 0.1f, 0.1f, toWorldX(event.getX()), toWorldY(event.getY()), 0.1f)){
            GameActivity.activity.direction = 3;
        }
        if (isTouchInBox(0.8f, 0, 0.1f, 0.1f, toWorldX(event.getX()), toWorldY(event.getY()), 0.1f)){
            GameActivity.activity.direction = 4;
        }
        if (isTouchInBox(0, -0.8f, 0.1f, 0.1f, toWorldX(event.getX()), toWorldY(event.getY()), 0.1f)){
            GameActivity.activity.direction = 1;
        }
        if (isTouchInBox(0, 0.8f, 0.1f, 0.1f, toWorldX(event.getX()), toWorldY(event.getY()), 0.1f)){
            GameActivity.activity.direction = 2;
        }
        if(event.getAction() == MotionEvent.ACTION_UP){
            GameActivity.activity.direction = 0;
        }
        return true;
    }

    @Override
    public void onDrawFrame(GL10 glUnused){
        // States 1 and 3 to 9 rely on the drawing of other screens or on gameplay. State 1 has
        // only touch handling and no case here.
        switch(Session.state){
            case 0:
                drawSprite(glUnused, game.splash, 0, 0);
                // The splash stays up until frameCount passes 171. frameCount counts from
                // construction, or from the reset in the main-menu exit. After that the activity
                // is restarted and the title screen takes over.
                if(frameCount > 171){
                    GameActivity.activity.restart();
                    Session.state = 2;
                }
                break;
            case 2:
                drawTitle(glUnused);
                break;
            case 3: // gameplay
                drawGame(glUnused);
                break;
            case 4: // lose
            case 6: // win
            case 8: // pause
                drawEndOverlay(glUnused);
                break;
            case 5:
                drawSharePage(glUnused);
                break;
            case 7:
                drawOptions(glUnused);
                break;
            case 9:
                drawMainMenu(glUnused);
                break;
        }
        // frameCount is advanced after drawing, so the routines that ran this frame still saw the
        // older count.
        frameCount++;
    }

    /**
     * Sends each touch to the handler for the current state, then always passes it to handleTouch.
     * As a result, the direction code is updated on every screen.
     */
    public boolean dispatchTouch(MotionEvent event){
        switch(Session.state){
            case 1:
                if(MotionEvent.ACTION_UP == event.getAction()){
                    // In state 1 only, lifting over the replay button returns to the title screen.
                    // The hit box is half the sprite size plus a 0.02 buffer.
                    if(isTouchInBox(0.04f, -0.38f, game.replayButton.width() * 0.5f, game.replayButton.height() * 0.5f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                        Session.state = 2;
                        Session.playSound(R.raw.click);
                        Session.playMusic(R.raw.splash_other);
                    }
                }
                break;
            case 2:
                handleStartTouch(event);
                break;
            case 3:
                handleGameTouch(event);
                break;
            case 4:
            case 6:
            case 8:
                handleEndTouch(event);
                break;
            case 5:
                handleShareTouch(event);
                break;
            case 7:
                handleSettingsTouch(event);
                break;
            case 9:
                handleMenuTouch(event);
                break;
        }
        handleTouch(event);
        return true;
    }

    void openMarketPage(String id){
        // The market: scheme needs an app that handles it. Without one the tap is ignored.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + id));
        try {
            GameActivity.activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Draws buttons[3], the link to more apps. It uses the pulsing scale unless it is under the
     * finger (selected 100), in which case it is drawn at 1.1 scale and half alpha. The pulse
     * keeps advancing even while the button is highlighted.
     */
    void drawPulsingButton(GL10 glUnused, float x, float y){
        if(pulseScale > 1.05) pulseStep = -0.001f;
        if(pulseScale < 0.95) pulseStep = 0.001f;
        pulseScale += pulseStep;
        drawTintedSprite(glUnused, game.buttons[3], x, y, ((game.selected == 100)? 1.1f : pulseScale), (game.selected == 100)? 0.5f: 1);
    }

    void drawMainMenu(GL10 glUnused){
        // The centre button is drawn at 0.9 scale and grows to 1.0 when selected, rather than to
        // the 1.1 used elsewhere.
        drawTintedSprite(glUnused, game.buttons[6], 0, 0, ((game.selected == 4)? 1.0f : 0.9f), (game.selected == 4)? 0.5f: 1);

        for(int i = 0; i < 3; ++i){
            drawTintedSprite(glUnused, game.buttons[i], -0.7f + i * 0.7f, -0.6f, ((game.selected == i + 1)? 1.1f : 1), (game.selected == i + 1)? 0.5f: 1);
        }

        drawPulsingButton(glUnused, -0.7f, 0.7f);
    }

    /**
     * Works out which main-menu button is under the finger. Later matches override earlier ones,
     * and the check runs on every move. Only ACTION_UP acts, and only when something is selected:
     * 1 goes to the title, 2 finishes the activity and re-arms the splash timer, 3 opens the
     * rating page, 4 opens the developer page and 100 opens the more-apps page.
     */
    boolean handleMenuTouch(MotionEvent event){
        game.selected = 0;

        for(int i = 0; i < 3; ++i){
            // The hit boxes use 0.45 of the sprite size, slightly less than the half-size of the
            // drawn sprite, plus a 0.02 buffer.
            if(isTouchInBox(-0.7f + i * 0.7f, -0.6f, game.buttons[i].width() * 0.45f, game.buttons[i].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = i + 1;
            }
        }
        if(isTouchInBox(0, 0, game.buttons[6].width() * 0.45f, game.buttons[6].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 4;
        }
        if(isTouchInBox(-0.7f, 0.7f, game.buttons[3].width() * 0.45f, game.buttons[3].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 100;
        }

        if(MotionEvent.ACTION_UP == event.getAction() && game.selected > 0){
            switch(game.selected){
                case 1:Session.state = 2;
                    break;
                case 2:
                    GameActivity.activity.finish();
                    // Sets the state back to the splash with a zero frame count, so a later draw
                    // starts the 171-frame splash timer again.
                    Session.state = 0;
                    frameCount = 0;
                    break;
                case 3:rateApp();
                    break;
                case 4: openMarketPage(Session.developerId);
                    break;
                case 100: openMarketPage(Session.moreAppsId);
                    break;
            }
            game.selected = 0;
        }

        return true;
    }

    /**
     * Chooses the colour that is loaded after the current shot. In endless mode it is any of 8
     * colours at random. Otherwise it copies the colour of an occupied grid cell, so the shooter
     * only offers colours that are still on the board. It returns the value stored in
     * shooter.nextColor.
     */
    int nextBubbleColor(){
        if(game.endless){
            game.shooter.nextColor = (byte) Session.random.nextInt(8);
        }
        else{
            int bubbles = 0;
            for(int i = 0; i < game.grid.length; ++i){
                for(int j = 0; j < game.grid[i].length; ++j){
                    bubbles = (game.grid[i][j].color > -1)? bubbles + 1 : bubbles;
                }
            }
            // With an empty grid nextColor is left unchanged.
            if(bubbles > 0){
                // target ranges from 1 to bubbles-1, and a single bubble gives 1. The scan then
                // stops at the target-th occupied cell in row-major order. For example, 5 bubbles
                // and a draw of 3 take the colour of the third occupied cell.
                int target = Session.random.nextInt(bubbles);
                if(target == 0) target = 1;
                int count = 0;
                for(int i = 0; i < game.grid.length && count < target; ++i){
                    for(int j = 0; j < game.grid[i].length && count < target; ++j){
                        if(game.grid[i][j].color > -1){
                            // The value is reduced modulo 8, so a stored value of 8 or above maps
                            // back into the 8 playable colours.
                            game.shooter.nextColor = (byte) (game.grid[i][j].color % 8);
                            ++count;
                        }
                    }
                }
            }
        }
        return game.shooter.nextColor;
    }

    // grid cell (row, column) under the shooter bubble, clamped to the grid
    Point shooterCell(){
        int row = (int) Math.floor((0.8f - game.shooter.y) / rowHeight);
        int column = (int) Math.floor((0.9f + game.shooter.x) / columnWidth + 0.105f * (row % 2));
        if(column > 8) column = 8;
        if(row > 12) row = 12;
        if(column < 0) column = 0;
        if(row < 0) row = 0;
        return new Point(row, column);
    }

    /**
     * Returns the cells that touch the given cell on the hex grid, including empty ones, so
     * callers must check the colour. The argument's x is the row and its y is the column. Even
     * rows link to the same column and column+1 in the rows above and below. Odd rows link to the
     * same column and column-1. For example, (2,3) yields (2,2), (2,4), (1,3), (1,4), (3,3) and
     * (3,4).
     */
    ArrayList<Cell> neighbours(Point cell){
        Cell[][] grid = game.grid;
        ArrayList<Cell> list = new ArrayList<>();
        if(cell.x % 2 == 0){
            if(cell.y > 0){
                list.add(grid[cell.x][cell.y - 1]);
            }
            if(cell.y < 8){
                list.add(grid[cell.x][cell.y + 1]);
                if(cell.x > 0){
                    list.add(grid[cell.x - 1][cell.y]);
                    list.add(grid[cell.x - 1][cell.y + 1]);
                }
                if(cell.x < 12){
                    list.add(grid[cell.x + 1][cell.y]);
                    list.add(grid[cell.x + 1][cell.y + 1]);
                }
            }
            else{
                if(cell.x > 0){
                    list.add(grid[cell.x - 1][cell.y]);
                }
                if(cell.x < 12){
                    list.add(grid[cell.x + 1][cell.y]);
                }
            }
        }
        else{
            if(cell.y < 8){
                list.add(grid[cell.x][cell.y + 1]);
            }
            if(cell.y > 0){
                list.add(grid[cell.x][cell.y - 1]);
                if(cell.x > 0){
                    list.add(grid[cell.x - 1][cell.y]);
                    list.add(grid[cell.x - 1][cell.y - 1]);
                }
                if(cell.x < 12){
                    list.add(grid[cell.x + 1][cell.y]);
                    list.add(grid[cell.x + 1][cell.y - 1]);
                }
            }
            else{
                if(cell.x > 0){
                    list.add(grid[cell.x - 1][cell.y]);
                }
                if(cell.x < 12){
                    list.add(grid[cell.x + 1][cell.y]);
                }
            }
        }
        return list;
    }

    /**
     * Depth-first flood fill that starts from the placed cell. Each cell reached is visited once
     * and marked. Only cells whose colour equals the shooter's colour are added to matches and
     * expanded further. Cells of other colours, including empty ones, stop the spread but still
     * keep their visited flag until placeBubble clears it.
     */
    void collectMatches(ArrayList<Cell> matches, Cell cell){
        if(!cell.visited){
            game.grid[cell.row][cell.column].visited = true;
            game.grid[cell.row][cell.column].mark();
            if(game.shooter.color == cell.color){
                addMatches(matches, neighbours(new Point(cell.row, cell.column)), cell);
            }
        }
    }

    /**
     * Adds the cell first and then recurses into each non-null neighbour. The result is that
     * matches lists the connected same-colour group, including the starting cell.
     */
    void addMatches(ArrayList<Cell> matches, ArrayList<Cell> neighbours, Cell cell){
        matches.add(cell);
        for(int i = 0; i < neighbours.size(); ++i){
            Cell neighbour = neighbours.get(i);
            if(neighbour != null){
                collectMatches(matches, neighbour);
            }
        }
    }

    /**
     * Adds the points for one popped or dropped bubble and returns them. A bubble of the shooter's
     * colour is worth colour+123 and any other bubble is worth colour+321. For example, with
     * shooter colour 2, popping a colour-2 bubble adds 125 and dropping a colour-5 bubble adds
     * 323. The best score is only tracked in endless mode.
     */
    int addScore(int color){
        int points = game.shooter.color + 321;
        if(color == game.shooter.color){
            points = game.shooter.color + 123;
        }
        game.score += points;
        if(game.endless && game.bestScore < game.score){
            game.bestScore = game.score;
            game.newBest = true;
        }
        return points;
    }

    // releases every bubble that is no longer connected to the top row
    void dropFloating(){
        for(int j = 0; j < 9; ++j){
            if(game.grid[0][j].color > -1){
                markConnected(game.grid[0][j]);
            }
        }
        int dropped = 0;
        int ball = 0;
        for(int i = 0; i < game.grid.length; ++i){
            for(int j = 0; j < game.grid[i].length; ++j){
                if(game.grid[i][j].color > -1 && !game.grid[i][j].connected){
                    // Cell centre in world units. Row 0, column 0 sits at (-0.795, 0.8) because
                    // even rows are shifted half a column to the right.
                    float x = originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth;
                    dropped++;
                    // Falling bubbles get timers of 10001, 10002 and so on. drawGame draws any
                    // timer above 2999 as a plain bubble, so these show as dropping rather than
                    // popping. The slots are filled from index 0.
                    game.bubbles[ball++].launch(x, 0.8f - i * rowHeight, game.grid[i][j].color, dropped + 10000, game.grid[i][j].variant, addScore(game.grid[i][j].color));
                    game.grid[i][j].clear();
                }
            }
        }
        for(int i = 0; i < 13; ++i){
            for(int j = 0; j < 9; ++j){
                game.grid[i][j].connected = false;
            }
        }
    }

    /**
     * Writes the colour into the cell and collects its same-colour group. A group of 3 or more
     * pops and then drops anything left hanging. A smaller group instead uses up a shot in endless
     * mode. In every case it ends by clearing the visited and connected flags that the fills set.
     */
    void placeBubble(int row, int column, int color){
        game.grid[row][column].color = (byte) color;
        ArrayList<Cell> matches = new ArrayList<>();
        collectMatches(matches, game.grid[row][column]);
        if(matches.size() >= 3){
            int dropped = 0;
            // Popped bubbles get short timers starting at 11, which later reach the 1–10 glow
            // range in drawGame. Dropped bubbles use 10001 and up. Both counters are shared
            // between the matched group and the floating cells found afterwards.
            int popped = 10;
            // Slots are filled from index 1 here, and the same index continues into the floating
            // pass below.
            int ball = 1;
            for(int i = 0; i < matches.size(); ++i){
                Cell cell = matches.get(i);
                float x = originX + ((cell.row % 2 == 0)? columnWidth * 0.5f : 0) + cell.column * columnWidth;
                float y = 0.8f - cell.row * rowHeight;
                int timer;
                // The placed colour always equals the colours in the group, so every matched cell
                // is counted as popped.
                if(color == cell.color){
                    popped++;
                    timer = popped;
                }
                else{
                    dropped++;
                    timer = dropped + 10000;
                }
                game.bubbles[ball++].launch(x, y, cell.color, timer, cell.variant, addScore(cell.color));
                game.grid[cell.row][cell.column].clear();
            }
            // Repeats the dropFloating pass inline so that it can share the popped, dropped and
            // ball counters. Floating cells that match the placed colour also get pop timers.
            for(int j = 0; j < 9; ++j){
                if(game.grid[0][j].color > -1){
                    markConnected(game.grid[0][j]);
                }
            }
            for(int i = 0; i < game.grid.length; ++i){
                for(int j = 0; j < game.grid[i].length; ++j){
                    if(game.grid[i][j].color > -1 && !game.grid[i][j].connected){
                        float x = originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth;
                        float y = 0.8f - i * rowHeight;
                        int timer;
                        if(color == game.grid[i][j].color){
                            popped++;
                            timer = popped;
                        }
                        else{
                            dropped++;
                            timer = dropped + 10000;
                        }
                        game.bubbles[ball++].launch(x, y, game.grid[i][j].color, timer, game.grid[i][j].variant, addScore(game.grid[i][j].color));
                        game.grid[i][j].clear();
                    }
                }
            }
        }
        else if(game.endless){
            // Only endless mode counts misses. A miss uses a shot while any remain.
            if(game.shotsLeft > 0){
                game.shotsLeft--;
            }
            else{
                // out of shots: push every row down and add a new top row
                Session.playAlert(R.raw.reset);
                game.shotLimit--;
                // The shot allowance shrinks by one each time the shots run out. When it reaches 1
                // or less it resets to 5. For example, a limit of 2 becomes 1 and then goes back
                // to 5.
                if(game.shotLimit <= 1){
                    game.shotLimit = 5;
                }
                game.shotsLeft = game.shotLimit;
                for(int i = 0; i < game.grid.length; ++i){
                    for(int j = 0; j < game.grid[i].length; ++j){
                        if(game.grid[i][j].color > -1){
                            // A random negative bounce works as a delay: drawGame increments it
                            // each frame and starts drawing sparkle frames once it reaches 0.
                            game.grid[i][j].bounce = (byte) -Session.random.nextInt(10);
                        }
                    }
                }
                // Copies colours down from the bottom row up. Each row takes the row above it, and
                // whatever was in row 12 is overwritten. Row 0 still holds its old colours at this
                // point, which the next check relies on.
                for(int i = 12; i > 0; --i){
                    for(int j = 0; j < 9; ++j){
                        game.grid[i][j].color = game.grid[i - 1][j].color;
                    }
                }
                boolean topEmpty = true;
                for(int j = 0; j < 9; ++j){
                    if(game.grid[0][j].color > -1){
                        topEmpty = false;
                    }
                }
                // Fills row 0 with 9 random colours through set, passing the row and column.
                for(int j = 0; j < 9; ++j){
                    game.grid[0][j].set(Session.random.nextInt(8), 0, j);
                }
                // If the top row was empty before the push, row 1 also receives a new row, so the
                // grid does not start with a gap under the new top.
                if(topEmpty){
                    for(int j = 0; j < 9; ++j){
                        game.grid[1][j].set(Session.random.nextInt(8), 1, j);
                    }
                }
                // The push can separate cells from the top, so floating bubbles are dropped now.
                dropFloating();
            }
        }
        if(matches.size() < 3){
            float x = originX + ((row % 2 == 0)? columnWidth * 0.5f : 0) + column * columnWidth;
            // A non-popping placement shows the pop effect at the placed cell. Its timer of 10
            // drives the 10-frame animation in drawGame.
            game.popEffect.start(x, 0.8f - row * rowHeight, 10, 0);
        }
        for(int i = 0; i < game.grid.length; ++i){
            for(int j = 0; j < game.grid[i].length; ++j){
                game.grid[i][j].visited = false;
                game.grid[i][j].connected = false;
            }
        }
    }

    /**
     * Recursively marks every occupied cell reachable from the given cell, moving only through
     * occupied neighbours. The connected flag is also the recursion guard, so callers must clear
     * it before the next search.
     */
    public void markConnected(Cell cell){
        if(!cell.connected){
            game.grid[cell.row][cell.column].connected = true;
            ArrayList<Cell> neighbours = neighbours(new Point(cell.row, cell.column));
            for(int i = 0; i < neighbours.size(); ++i){
                Cell neighbour = neighbours.get(i);
                if(neighbour.color > -1){
                    markConnected(neighbour);
                }
            }
        }
    }

    // sticks the flying bubble to the grid when it reaches the top or touches another bubble
    boolean attachShot(){
        if(0.8f + rowHeight < game.shooter.y){
            int column = shooterCell().y;
            if(game.grid[0][column].color != -1 && column > 0 && column < 8){
                float left = distance(originX + columnWidth * 0.5f + (column - 1) * columnWidth, 0.8f, game.shooter.x, game.shooter.x);
                float right = distance(originX + columnWidth * 0.5f + (column + 1) * columnWidth, 0.8f, game.shooter.x, game.shooter.x);
                // When both side cells are free, the side with the smaller distance value wins,
                // and a tie goes right. When only one side is free, that side is used.
                if(game.grid[0][column - 1].color == -1 && game.grid[0][column + 1].color == -1){
                    if(left < right){
                        column--;
                    }
                    else{
                        column++;
                    }
                }
                else if(game.grid[0][column - 1].color == -1){
                    column--;
                }
                else if(game.grid[0][column + 1].color == -1){
                    column++;
                }
            }
            game.grid[0][column].color = game.shooter.color;
            placeBubble(0, column, game.shooter.color);
            // Stops the shot, loads the preview colour and replaces it with a colour still on the
            // board if the loaded colour is gone. It then draws a new preview colour. The order
            // matters: remainingColor checks the colour just loaded.
            game.shooter.fire(0.0, false);
            game.shooter.color = game.shooter.nextColor;
            if(remainingColor() > -1){
                game.shooter.color = (byte) remainingColor();
            }
            nextBubbleColor();
        }
        else{
            for(int i = 0; i < game.grid.length; ++i){
                for(int j = 0; j < game.grid[i].length; ++j){
                    if(game.grid[i][j].color > -1){
                        double x = originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth;
                        // Contact means the centres are closer than 0.12 (radius 0.06 plus buffer
                        // 0.06).
                        if(isWithinRadius(x, 0.8f - i * rowHeight, 0.06f, game.shooter.x, game.shooter.y, 0.06f)){
                            ArrayList<Cell> neighbours = neighbours(shooterCell());
                            // Starts with the first empty neighbour of the shot's own cell, then
                            // switches to the nearest empty neighbour. The starting value of 10 is
                            // larger than any on-screen distance. If no neighbour is empty, index
                            // 0 is used.
                            int target = 0;
                            for(int k = 0; k < neighbours.size(); ++k){
                                if(game.grid[neighbours.get(k).row][neighbours.get(k).column].color == -1){
                                    target = k;
                                    break;
                                }
                            }
                            float nearest = 10;
                            for(int k = 0; k < neighbours.size(); ++k){
                                Cell neighbour = neighbours.get(k);
                                float d = distance(game.shooter.x, game.shooter.y, originX + ((neighbour.row % 2 == 0)? columnWidth * 0.5f : 0) + neighbour.column * columnWidth, 0.8f - neighbour.row * rowHeight);
                                if(nearest > d && game.grid[neighbour.row][neighbour.column].color == -1){
                                    nearest = d;
                                    target = k;
                                }
                            }
                            // Clears every falling or popping bubble before the new placement
                            // launches its own.
                            for(int k = 0; k < game.bubbles.length; ++k){
                                game.bubbles[k].reset();
                            }
                            addScore(game.shooter.color);
                            Cell targetCell = neighbours.get(target);
                            ArrayList<Cell> around = neighbours(new Point(targetCell.row, targetCell.column));
                            int empty = 0;
                            for(int k = 0; k < around.size(); ++k){
                                if(game.grid[around.get(k).row][around.get(k).column].color == -1){
                                    empty++;
                                }
                            }
                            // If the chosen cell has no occupied neighbour it would float, so the
                            // shot is not attached and keeps flying.
                            if(around.size() == empty){
                                return false;
                            }
                            game.grid[targetCell.row][targetCell.column].color = game.shooter.color;
                            // targetCell is the grid cell object itself, so after the line above
                            // its colour already equals the shot's colour.
                            placeBubble(targetCell.row, targetCell.column, targetCell.color);
                            game.shooter.fire(0.0, false);
                            game.shooter.color = game.shooter.nextColor;
                            if(remainingColor() > -1){
                                game.shooter.color = (byte) remainingColor();
                            }
                            nextBubbleColor();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    float distance(float x1, float y1, float x2, float y2){
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    // -1 while the current color is still on the grid, otherwise a color that is
    int remainingColor(){
        byte fallback = -1;
        for(int i = 0; i < game.grid.length; ++i){
            for(int j = 0; j < game.grid[i].length; ++j){
                if(game.grid[i][j].color > -1){
                    if(game.grid[i][j].color == game.shooter.color){
                        return -1;
                    }
                    if(game.grid[i][j].color != 8){
                        fallback = game.grid[i][j].color;
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Per-frame game logic, run after drawing: it moves the shot, detects attachment, emits trail
     * particles and then checks for a win or a loss.
     */
    void updateGameState(){
        if(game.shooter.moving){
            game.shooter.move();
            if(attachShot()){
                game.shooter.speedX = game.shooter.speedY = 0.0f;
            }
            int spawned = 0;
            // Up to two free trail slots (timer ≤ 0) are used each frame. The second particle sits
            // half a velocity step behind the shot.
            for(int i = 0; i < game.trail.length && spawned < 2; ++i){
                if(game.trail[i].timer <= 0){
                    game.trail[i].spawn(game.shooter.x - game.shooter.speedX * spawned * 0.5f, game.shooter.y - game.shooter.speedY * spawned * 0.5f, 10, game.shooter.color);
                    spawned++;
                }
            }
        }
        boolean cleared = true;
        // Scans from the bottom row up and stops at the first occupied cell. dropOffset is set to
        // (12 - row) × 0.11, so a bubble in row 12 gives 0 and one in row 11 gives 0.11.
        for(int i = game.grid.length - 1; i >= 0 && cleared; --i){
            for(int j = 0; j < game.grid[i].length && cleared; ++j){
                if(game.grid[i][j].color > -1){
                    dropOffset = 0.8f - i * rowHeight - (0.8f - 12 * rowHeight);
                    cleared = false;
                }
            }
        }
        for(int i = 0; i < game.bubbles.length && cleared; ++i){
            if(game.bubbles[i].timer > 0){
                cleared = false;
            }
        }
        // A win needs an empty grid and no falling or popping bubble still animating. The state
        // switches to the win panel on the next frame.
        if(cleared){
            Session.stopMusic();
            Session.state = 6;
            if(game.endDelay <= 20){
                game.endDelay++;
            }
        }
        // The game is lost once a bubble sits in row 12. endDelay then counts about 21 frames
        // before the lose panel, so the last animations still play. The round's score is added to
        // the running total at that point.
        if(dropOffset < 0.044f){
            if(game.endDelay > 20){
                Session.stopMusic();
                Session.state = 4;
                game.totalScore += game.score;
                GameActivity.activity.restart();
            }
            else{
                game.endDelay++;
            }
        }
    }

    void drawGame(GL10 glUnused){
        drawSprite(glUnused, game.background, 0, 0);
        for(int i = 0; i < game.grid.length; ++i){
            for(int j = 0; j < game.grid[i].length; ++j){
                if(game.grid[i][j].color > -1){
                    // A cell with popTimer set is drawn larger and shrinks by 0.02 of its size per
                    // frame until the timer runs out.
                    if(game.grid[i][j].popTimer > 0){
                        drawScaledSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.grid[i][j].color], originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth, 0.8f - i * rowHeight, 1.0f + game.grid[i][j].popTimer * 0.02f);
                        game.grid[i][j].popTimer--;
                    }
                    else{
                        drawSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.grid[i][j].color], originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth, 0.8f - i * rowHeight);
                    }
                    // bounce values from 0 up to below sparkles.length select sparkle frames.
                    // Negative values only count up as a delay. Once bounce reaches the sprite
                    // count it stops changing.
                    if(game.grid[i][j].bounce < game.sparkles.length){
                        if(game.grid[i][j].bounce > -1){
                            drawScaledSprite(glUnused, game.sparkles[game.grid[i][j].bounce], originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth, 0.8f - i * rowHeight, 1.5f);
                        }
                        game.grid[i][j].bounce++;
                    }
                }
            }
        }

        if(game.popEffect.timer > 0){
            // The pop effect starts at timer 10. The sound plays on its second frame, and over the
            // following frames the scale grows to 1.18 while the alpha fades to 0.1.
            if(game.popEffect.timer == 9) Session.playEffect(R.raw.bubble_colusion);
            drawTintedSprite(glUnused, game.popSprite, game.popEffect.x, game.popEffect.y, 1.0f + (10 - game.popEffect.timer) * 0.02f, game.popEffect.timer * 0.1f);
            game.popEffect.timer--;
        }

        game.shooterBase.drawRotated(glUnused, game.shooter.angle, 0.1f * (float) (-6 + Math.toRadians(game.shooter.angle)), -0.95f, 1.0f, 0.25f, 1.0f);
        // For the first 10 frames after frameCount is reset, the shot fades in. It starts at scale
        // 1.5 with alpha 0 and reaches about 1.05 with alpha 0.9 before the plain draw takes over.
        if(frameCount > 10){
            drawSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.shooter.color], game.shooter.x, game.shooter.y);
        }
        else{
            drawTintedSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.shooter.color], game.shooter.x, game.shooter.y, 1.0f + (10 - frameCount) * 0.05f, frameCount * 0.1f); // appear animation
        }

        drawSprite(glUnused, game.shotsIcon, -0.46f, -0.89f);
        // One icon per remaining shot, 0.155 apart, alternating in height by 0.122 to form a
        // zigzag.
        for(int i = 0; i < game.shotsLeft; ++i){
            drawSprite(glUnused, game.shotIcon, -0.84f + i * 0.155f, -0.95f + (i % 2) * 0.122f);
        }
        drawSprite(glUnused, game.scoreLabel, 0, -0.905f);

        drawSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.shooter.nextColor], 0, -0.9f);

        for(int i = 0; i < game.bubbles.length; ++i){
            if(game.bubbles[i].timer > 0){
                if(game.bubbles[i].colorIndex >= 0){
                    // Timers above 2999 belong to falling bubbles and are drawn with colour%8.
                    // Timers 1–10 draw three coloured glow layers, with the RGB components divided
                    // by 255. Other timers above 10 draw the plain sprite.
                    if(game.bubbles[i].timer > 2999){
                        drawSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.bubbles[i].colorIndex % 8], game.bubbles[i].x, game.bubbles[i].y);
                    }
                    else if(game.bubbles[i].timer > 0 && game.bubbles[i].timer < 11){
                        game.glowLayers[0].drawColored(glUnused, game.bubbles[i].x, game.bubbles[i].y, 0.1f * game.bubbles[i].timer, (float) Session.colors[game.bubbles[i].colorIndex][0] / 255, (float) Session.colors[game.bubbles[i].colorIndex][1] / 255, (float) Session.colors[game.bubbles[i].colorIndex][2] / 255, 1.0f);
                        game.glowLayers[1].drawColored(glUnused, game.bubbles[i].x, game.bubbles[i].y, 0.4f + (10 - game.bubbles[i].timer) * 0.1f, (float) Session.colors[game.bubbles[i].colorIndex][0] / 255, (float) Session.colors[game.bubbles[i].colorIndex][1] / 255, (float) Session.colors[game.bubbles[i].colorIndex][2] / 255, 0.1f * game.bubbles[i].timer);
                        game.glowLayers[2].drawColored(glUnused, game.bubbles[i].x, game.bubbles[i].y, 0.4f + (10 - game.bubbles[i].timer) * 0.1f, (float) Session.colors[game.bubbles[i].colorIndex][0] / 255, (float) Session.colors[game.bubbles[i].colorIndex][1] / 255, (float) Session.colors[game.bubbles[i].colorIndex][2] / 255, 0.1f * game.bubbles[i].timer);
                        if(game.bubbles[i].timer == 9) Session.refreshSound();
                    }
                    else if(game.bubbles[i].timer > 10){
                        drawSprite(glUnused, game.bubbleSprites[game.shooter.colorSet][game.bubbles[i].colorIndex], game.bubbles[i].x, game.bubbles[i].y);
                    }
                }
                game.bubbles[i].update();
            }
        }

        drawSprite(glUnused, game.headerBar, 0, 0.8f + 0.05f);
        // The second bar marks the row-12 line (y -0.52). A bubble in that row ends the game in
        // updateGameState.
        drawSprite(glUnused, game.headerBar, 0, 0.8f - 12 * rowHeight);
        drawSprite(glUnused, game.titleLabel, 0, 0.91f);

        drawNumber(glUnused, game.score, -0.32f, 0.905f, 1);
        drawNumber(glUnused, game.bestScore, 0.4f, 0.905f, 1);

        drawTintedSprite(glUnused, game.menuButton, 0.8f, -0.89f, (game.selected == 2)? 1.1f : 1.0f, (game.selected == 2)? 0.5f : 1.0f);

        // update gameplay based on where the shooter is and has been
        updateGameState();
    }

    /**
     * Selection 1 is the preview bubble below the shooter, and tapping it swaps the current and
     * next colours. Selection 2 is the pause button. Any other touch aims the shooter, and lifting
     * the finger fires.
     */
    boolean handleGameTouch(MotionEvent event){

        game.selected = 0;
        if(isTouchInBox(0, -0.89f, game.menuButton.width() * 0.3f, game.menuButton.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 1;
        }
        if(isTouchInBox(0.8f, -0.89f, game.menuButton.width() * 0.3f, game.menuButton.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 2;
        }

        if(game.selected == 0){

            // detect input location and aim if allowed
            float centerX = Session.screenWidth * 0.5f;
            float centerY = Session.screenHeight * 0.9f;
            // The pivot is at screen centre horizontally and 90% of the way down. angleOf receives
            // the vertical offset as x and the horizontal offset as y. A touch straight above the
            // pivot gives π, and the accepted range of 1.9 to 4.3 is roughly a 70° cone either
            // side of straight up.
            double angle = angleOf(-(centerY - event.getY()), -(centerX - event.getX()));

            if(angle > 1.9f && angle < 4.3f && !game.shooter.moving){
                game.shooter.aim((float) angle);
            }
        }

        if(MotionEvent.ACTION_UP == event.getAction()){
            if(game.selected != 0){
                switch(game.selected){
                    case 1:
                        byte swap  = game.shooter.color;
                        game.shooter.color = game.shooter.nextColor;
                        game.shooter.nextColor = swap;
                        // Resetting frameCount replays the shooter's appear animation for the
                        // colour just swapped in.
                        frameCount = 0;
                        Session.playSound(R.raw.click);
                        break;
                    case 2: Session.stopMusic();
                        Session.state = 8; Session.playSound(R.raw.click);
                        break;
                }
                game.selected = 0;
            }
            else{
                Session.clearSelection();

                // detect input location and fire if allowed
                float centerX = Session.screenWidth * 0.5f;
                float centerY = Session.screenHeight * 0.9f;
                double angle = angleOf(-(centerY - event.getY()), -(centerX - event.getX()));

                if(angle > 1.9f && angle < 4.3f && !game.shooter.moving){
                    // Fires only when not already moving, so a lift during flight is ignored.
                    // elapsed is zeroed at launch.
                    game.shooter.fire(angle, true);
                    game.shooter.elapsed = 0;
                }
            }
        }
        return true;
    }

    void drawOptions(GL10 glUnused){
        drawSprite(glUnused, game.background, 0, 0);
        drawSprite(glUnused, game.overlay, 0, 0);
        for(int i = 0; i < 3; ++i){
            drawTintedSprite(glUnused, game.button, 0, 0.27f - i * 0.27f, ((game.selected == i + 1)? 1.1f : 1), (game.selected == i + 1)? 0.5f: 1);
        }
        // The toggle images show the on or off picture according to the current Session flags,
        // over the first two of the three plates.
        drawTintedSprite(glUnused, game.musicToggles[(Session.musicOn)? 1 : 0], 0, 0.26f, (game.selected == 1)? 1.1f : 1, (game.selected == 1)? 0.5f : 1);
        drawTintedSprite(glUnused, game.soundToggles[(Session.soundOn)? 1 : 0], 0, 0.26f - 0.27f, (game.selected == 2)? 1.1f : 1, (game.selected == 2)? 0.5f : 1);
        drawTintedSprite(glUnused, game.backButton, 0, 0.26f - 2 * 0.27f, (game.selected == 3)? 1.1f : 1, (game.selected == 3)? 0.5f : 1);
        drawTintedSprite(glUnused, game.menuIcon, 0.7f, 0.54f, (game.selected == 10)? 1.1f : 1, (game.selected == 10)? 0.5f: 1);
    }

    /**
     * Selection 1 toggles music, 2 toggles sound, 3 opens the share page and 10 returns to the
     * title with its music. The click sound plays after the toggle has been applied.
     */
    boolean handleSettingsTouch(MotionEvent event){
        game.selected = 0;
        if(isTouchInBox(0.7f, 0.54f, game.menuIcon.width() * 0.4f, game.menuIcon.height() * 0.4f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 10; // back
        }

        for(int i = 0; i < 3; ++i){
            if(isTouchInBox(0, 0.27f - i * 0.27f, game.button.width() * 0.5f, game.button.height() * 0.35f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = i + 1;
            }
        }

        if(MotionEvent.ACTION_UP == event.getAction()){
            switch(game.selected){
                case 1: Session.musicOn = !Session.musicOn;break;
                case 2:Session.soundOn = !Session.soundOn;break;
                case 3:Session.state = 5;break;
                case 10: Session.playMusic(R.raw.splash_other); Session.state = 2;
                    break;
            }
            if(game.selected != 0) Session.playSound(R.raw.click);
            game.selected = 0;
        }
        return true;
    }

    void drawTitle(GL10 glUnused){

        drawSprite(glUnused, game.titleBackground, 0, 0);

        drawTintedSprite(glUnused, game.button, -0.38f, -0.08f, (game.selected == 1)? 1.1f : 1, (game.selected == 1)? 0.5f: 1);
        drawTintedSprite(glUnused, game.button, 0.41f, 0.24f, (game.selected == 2)? 1.1f : 1, (game.selected == 2)? 0.5f: 1);

        drawTintedSprite(glUnused, game.stageIcons[0], -0.38f, -0.08f, (game.selected == 1)? 1.1f : wobble, (game.selected == 1)? 0.5f: 1);
        drawTintedSprite(glUnused, game.stageIcons[1], 0.41f, 0.24f, (game.selected == 2)? 1.1f : wobble, (game.selected == 2)? 0.5f: 1);
        // The third icon turns with frameCount, so it keeps rotating while the title is shown.
        game.stageIcons[2].drawRotated(glUnused, frameCount, 0.04f, -0.35f, (game.selected == 3)? 1.1f : wobble, 0, (game.selected == 3)? 0.5f: 1);

        wobble += wobbleStep;
        if(wobble > 1.05){
            wobbleStep = -0.003f;
        }
        if(wobble < 0.95){
            wobbleStep = 0.003f;
        }

        // background sparkles; at most one new sparkle is started per frame
        boolean revealed = false;
        for(int i = 0; i < game.grid.length; ++i){
            for(int j = 0; j < game.grid[i].length; ++j){
                if(game.grid[i][j].bounce < 11){
                    if(game.grid[i][j].bounce > -1){
                        game.sparkles[(i + j) % 7].drawRotated(glUnused, game.grid[i][j].bounce * 25, originX + ((i % 2 == 0)? columnWidth * 0.5f : 0) + j * columnWidth, 0.8f + 0.1f - i * rowHeight, 1.0f, 0, (11 - game.grid[i][j].bounce) * 0.1f);
                    }

                    if(frameCount % 3 == 0){
                        game.grid[i][j].bounce++;
                    }
                }
                // Until a sparkle has been started this frame, each loop step tries one random
                // cell and restarts it at 0 if it is idle.
                if(!revealed){
                    int randomRow = Session.random.nextInt(game.grid.length);
                    int randomColumn = Session.random.nextInt(game.grid[i].length);
                    if(game.grid[randomRow][randomColumn].bounce > 10){
                        game.grid[randomRow][randomColumn].bounce = 0;
                        revealed = true;
                    }
                }
            }
        }

        drawPulsingButton(glUnused, -0.7f, -0.6f);
    }

    /**
     * Selection 1 starts play with startLevel(0), 2 with startLevel(1), 3 opens options and 100
     * opens the more-apps page. Gameplay music is started after the state and level are set.
     */
    boolean handleStartTouch(MotionEvent event){

        game.selected = 0;
        if(isTouchInBox(-0.38f, -0.08f, game.button.width() * 0.5f, game.button.height() * 0.35f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 1;
        }
        if(isTouchInBox(0.41f, 0.24f, game.button.width() * 0.5f, game.button.height() * 0.35f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 2;
        }
        if(isTouchInBox(0.04f, -0.35f, game.stageIcons[2].width() * 0.5f, game.stageIcons[2].height() * 0.35f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 3;
        }
        if(isTouchInBox(-0.7f, -0.6f, game.buttons[3].width() * 0.45f, game.buttons[3].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 100;
        }

        if(MotionEvent.ACTION_UP == event.getAction()){
            switch(game.selected){
                case 1: Session.stopMusic(); Session.state = 3; game.startLevel(0); Session.playMusic(R.raw.main_gmeplay);
                    break;
                case 2:Session.stopMusic(); Session.state = 3; game.startLevel(1); Session.playMusic(R.raw.main_gmeplay);
                    break;
                case 3: Session.stopMusic(); Session.state = 7;
                    break;
                case 100:openMarketPage(Session.moreAppsId);
                    break;
            }
            if(game.selected != 0) Session.playSound(R.raw.click);
            game.selected = 0;
        }

        return true;
    }

    void drawSharePage(GL10 glUnused){
        drawSprite(glUnused, game.background, 0, 0);
        drawSprite(glUnused, game.overlay, 0, 0);
        drawSprite(glUnused, game.titleLogo, 0, 0.14f);
        drawTintedSprite(glUnused, game.playButton, -0.4f, -0.38f, (game.selected == 1)? 1.1f : 1, (game.selected == 1)? 0.5f : 1);
        drawTintedSprite(glUnused, game.menuIcon, 0.02f, -0.45f, (game.selected == 2)? 1.1f : 1, (game.selected == 2)? 0.5f: 1);
        drawTintedSprite(glUnused, game.thirdButton, 0.42f, -0.38f, (game.selected == 3)? 1.1f : 1, (game.selected == 3)? 0.5f: 1);
    }

    /**
     * All three hit boxes are sized from menuIcon, whichever sprite is drawn there. Selection 1
     * and 3 open fixed web pages, and 2 goes back to options.
     */
    boolean handleShareTouch(MotionEvent event){

        game.selected = 0;

        if(isTouchInBox(-0.4f, -0.38f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 1;
        }
        if(isTouchInBox(0.02f, -0.45f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 2;
        }
        if(isTouchInBox(0.42f, -0.38f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            game.selected = 3;
        }

        if(MotionEvent.ACTION_UP == event.getAction()){
            switch(game.selected){
                case 1: openFacebook();
                    break;
                case 2:Session.state = 7;
                    break;
                case 3:openGooglePlus();
                    break;
            }
            if(game.selected != 0) Session.playSound(R.raw.click);
            game.selected = 0;
        }
        return true;
    }

    /**
     * On the first loss, before the rating question has been answered, only the two rating buttons
     * are drawn. Otherwise the full panel is drawn with the title for the state, the best score
     * and the current score. The resume button appears only when paused.
     */
    void drawEndOverlay(GL10 glUnused){

        if(Session.state == 4 && !game.ratePrompted){
            drawTintedSprite(glUnused, game.buttons[5], 0.0f, 0.0f, ((game.selected == 101)? 1.0f : 0.9f), (game.selected == 101)? 0.5f: 1);
            drawTintedSprite(glUnused, game.buttons[4], -0.7f, 0.5f, (game.selected == 102)? 1.1f : 1, (game.selected == 102)? 0.5f: 1);
        }
        else {

            drawSprite(glUnused, game.background, 0, 0);
            drawSprite(glUnused, game.overlay, 0, 0);
            if(Session.state == 6) drawSprite(glUnused, game.winTitle, 0, 0.45f);
            if(Session.state == 8) drawSprite(glUnused, game.pauseTitle, 0, 0.45f);
            if(Session.state == 4) drawSprite(glUnused, game.loseTitle, 0, 0.45f);
            drawSprite(glUnused, game.button, 0, 0.2f);
            drawSprite(glUnused, game.levelLogo, 0, 0.33f);
            drawNumber(glUnused, game.bestScore, 0, 0.2f, 1);
            drawSprite(glUnused, game.button, 0, -0.1f);
            drawSprite(glUnused, game.tagline, 0, 0.03f);
            drawNumber(glUnused, game.score, 0, -0.1f, 1);
            if(Session.state == 8){
                drawTintedSprite(glUnused, game.replayButton, -0.4f, -0.38f, (game.selected == 1)? 1.1f : 1, (game.selected == 1)? 0.5f: 1);
            }
            drawTintedSprite(glUnused, game.shareButton, 0.02f, -0.45f, (game.selected == 2)? 1.1f : 1, (game.selected == 2)? 0.5f: 1);
            drawTintedSprite(glUnused, game.moreButton, 0.42f, -0.38f, (game.selected == 3)? 1.1f : 1, (game.selected == 3)? 0.5f: 1);

            drawPulsingButton(glUnused, -0.7f, 0.8f);
        }
    }

    /**
     * Mirrors drawEndOverlay: the rating buttons use codes 101 and 102, and the panel buttons use
     * 1, 2, 3 and 100. The code-101 hit box is sized from buttons[6].
     */
    boolean handleEndTouch(MotionEvent event){

        game.selected = 0;

        if(Session.state == 4 && !game.ratePrompted){
            if(isTouchInBox(0, 0, game.buttons[6].width() * 0.45f, game.buttons[6].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = 101;
            }

            if(isTouchInBox(-0.7f, 0.5f, game.buttons[4].width() * 0.45f, game.buttons[4].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = 102; // no
            }
        }
        else{
            if(isTouchInBox(-0.4f, -0.38f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = 1;
            }
            if(isTouchInBox(0.02f, -0.45f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = 2;
            }
            if(isTouchInBox(0.42f, -0.38f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = 3;
            }

            // This box sets no selection, so touches there act as if nothing was pressed.
            if(isTouchInBox(0.7f, 0.63f, game.menuIcon.width() * 0.3f, game.menuIcon.height() * 0.3f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
            }

            if(isTouchInBox(-0.7f, 0.8f, game.buttons[3].width() * 0.45f, game.buttons[3].height() * 0.45f, toWorldX(event.getX()), toWorldY(event.getY()), 0.02f)){
                game.selected = 100;
            }
        }

        if(MotionEvent.ACTION_UP == event.getAction()){
            switch(game.selected){
                // Resuming only applies while paused (state 8). On the win and lose panels the
                // button is not drawn and the tap does nothing.
                case 1: if(Session.state == 8){Session.state = 3; Session.playMusic(R.raw.main_gmeplay);}
                    break;
                // Restarts with the same colorSet value the shooter currently uses.
                case 2: game.startLevel(game.shooter.colorSet); Session.state = 3; Session.playMusic(R.raw.main_gmeplay);
                    break;
                case 3: Session.playMusic(R.raw.splash_other); Session.state = 2;
                    break;
                case 10: Session.playMusic(R.raw.splash_other); Session.state = 2;
                    break;
                case 100: openMarketPage(Session.moreAppsId);
                    break;
                // Either answer sets ratePrompted, so the next frame shows the full lose panel.
                // Only 101 opens the rating page.
                case 101: game.ratePrompted = true; openMarketPage(Session.rateAppId);
                    break;
                case 102: game.ratePrompted = true;
                    break;
            }
            if(game.selected != 0) Session.playSound(R.raw.click);
            game.selected = 0;
        }
        return true;
    }


    void drawSprite(GL10 glUnused, Sprite sprite, float x, float y){
        sprite.draw(glUnused, x, y);
    }

    void drawScaledSprite(GL10 glUnused, Sprite sprite, float x, float y, float scale){
        sprite.drawScaled(glUnused, x, y, scale, scale);
    }

    void drawTintedSprite(GL10 glUnused, Sprite sprite, float x, float y, float scale, float alpha){
        sprite.drawTinted(glUnused, x, y, scale, alpha);
    }

    /**
     * Axis-aligned hit test: the point must lie within half-width w plus buffer and half-height h
     * plus buffer of the centre. For example, w 0.1 with buffer 0.02 accepts |dx| up to 0.12.
     */
    boolean isTouchInBox(double x, double y, double w, double h, double tx, double ty, double buffer){
        return Math.abs(tx - x) <= w + buffer && Math.abs(ty - y) <= h + buffer;
    }

    /**
     * Maps a pixel x onto -1 at the left edge and +1 at the right edge. The centre pixel maps to
     * 0.
     */
    float toWorldX(float x){
        return ((x / Session.screenWidth) - 0.5f) * 2;
    }

    /**
     * Maps a pixel y onto +1 at the top and -1 at the bottom, the reverse of screen order.
     */
    float toWorldY(float y){
        return ((y / Session.screenHeight) - 0.5f) * -2;
    }

    boolean isWithinRadius(double x, double y, double radius, double px, double py, double buffer){
        return (float) Math.sqrt((x - px) * (x - px) + (y - py) * (y - py)) < radius + buffer;
    }

    /**
     * Angle of the vector (x, y) in the range -π/2 to 3π/2. Positive x uses atan(y/x) directly,
     * and negative x adds π. x = 0 gives π/2, or -π/2 when y is negative. For example, (-1, 0)
     * gives π.
     */
    double angleOf(double x, double y){
        double dir = Math.PI * 0.5;
        if(x != 0){
            dir = (x > 0) ? Math.atan(y / x) : Math.atan(y / x) + Math.PI;
        }
        else if(y < 0) dir = -dir;
        return dir;
    }

    /**
     * Draws the decimal digits of n with a gap of 0.6 digit widths. Alignment 1 centres the text
     * by shifting left half its total width; for 250 the shift is 1.5 steps. Characters outside
     * 0–9, such as a minus sign, are skipped but still take up their slot.
     */
    void drawNumber(GL10 glUnused, int n, float x, float y, int alignment){
        float step = game.digits[0].width() * 0.6f;
        String number = "" + n;
        if(alignment == 1) x = x - number.length() * 0.5f * step;
        for(int i = 0; i < number.length(); ++i){
            int index = number.charAt(i) - 48;
            if(index >= 0 && index < game.digits.length)
                game.digits[index].draw(glUnused, x + (i * step), y);
        }
    }

    void rateApp(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        // The store id is the package name of this class.
        browserIntent.setData(Uri.parse("market://details?id="+ this.getClass().getPackage().getName()));
        try {
            GameActivity.context.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Starts a view intent for a fixed web page. Share-page selection 1 uses it.
     */
    void openFacebook(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://social.example/studio-page"));
        GameActivity.context.startActivity(browserIntent);
    }

    /**
     * Starts a view intent for a second fixed web page. Share-page selection 3 uses it.
     */
    void openGooglePlus(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://plus.example/+studio"));
        GameActivity.context.startActivity(browserIntent);
    }
}
