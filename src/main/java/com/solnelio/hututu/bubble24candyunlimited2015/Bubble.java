/*
 * Steps one animated bubble per frame: a falling bubble speeds up downwards until it leaves the
 * screen, and any other bubble counts its timer down.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

// A popped or released bubble: timers 1 to 10 burst, 11 to 2999 wait to burst, above 2999 fall.
public class Bubble{

    float x, y, speedY;
    int timer;
    int colorIndex;

    /**
     * The bubble starts at rest, and the timer passed in picks burst, wait or fall by the ranges
     * above.
     */
    void launch(float x, float y, int color, int timer, int variant, int points){
        this.x = x;
        this.y = y;
        this.colorIndex = color;
        this.timer = timer;
        speedY = 0;
    }

    void update(){
        // Example: released at y 0.5, the fall after n frames is 0.002·n(n+1). It is −1.124 after
        // 28 frames and −1.24 after 29, so it goes on the 29th.
        if(timer > 2999){
            speedY -= 0.004f;
            y += speedY;
            // Gone once below the screen.
            if(y < -1.2f){
                timer = 0;
            }
        }
        else{
            timer--;
        }
    }

    /**
     * A zero timer is what frees the slot; position and colour are left as they were.
     */
    void reset(){
        timer = 0;
    }
}
