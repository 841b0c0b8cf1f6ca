/*
 * Holds one board slot: its position, its colour or empty, and counters that the game screen steps
 * and draws.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

public class Cell{

    int row, column;
    // -1 is an empty cell.
    byte color = -1;
    byte variant;
    // Sparkle frame: below 0 a delay, above the last frame idle.
    byte bounce = 11;
    int popTimer;
    boolean visited, connected;

    public Cell(int row, int column){
        this.row = row;
        this.column = column;
    }

    // starts the enlargement that drawGame shows while popTimer runs down
    void mark(){
        popTimer = 10;
    }

    /**
     * Leaves bounce and variant alone, so GameActivity.restart resets bounce itself.
     */
    void clear(){
        color = -1;
        popTimer = 0;
    }

    /**
     * The colour is narrowed to a byte, which keeps the 0..7 indexes and −1 unchanged.
     */
    void set(int color, int row, int column){
        this.color = (byte) color;
        this.row = row;
        this.column = column;
    }
}
