/*
 * Moves the single shot. aim turns a touch angle into the launcher's drawn turn, and fire either
 * launches along that angle or returns the shot to rest. move steps the shot once per frame and
 * bounces it off the side walls, while the screen decides when it has landed.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

public class Shooter{

    // The shot rests at the aiming pivot, half the width across and 90% down the screen.
    static final float restX = 0, restY = -0.8f;
    // A shot's centre turns back half a bubble in from the side edges.
    static final float wall = 0.895f;

    float x = restX, y = restY, speedX, speedY;
    // The launcher's turn in degrees, 0 straight up and positive to the left.
    float angle;
    byte color, nextColor, colorSet;
    boolean moving;
    int elapsed;

    // angle in radians as handleGameTouch measures it, π straight up
    void aim(float angle){
        // Example: a touch straight up gives π, so 180 − 180 = 0. A touch at 3π/4 gives −45, a
        // turn to the right, matching the positive speedX that fire gives it.
        this.angle = (float) Math.toDegrees(angle) - 180;
    }

    void fire(double angle, boolean moving){
        this.moving = moving;
        if(moving){
            aim((float) angle);
            // World units are wider than tall on a tall screen, so the vertical step is scaled to
            // keep the shot on the line of the touch.
            float step = GameActivity.activity.screen.shotStep;
            speedX = (float) Math.sin(angle) * step;
            // The expression is evaluated left to right in float, so the int sizes never divide as
            // integers. On 480 by 800 pixels the vertical step is 0.6 of the horizontal one.
            speedY = (float) -Math.cos(angle) * step * Session.screenWidth / Session.screenHeight;
        }
        else{
            x = restX;
            y = restY;
            speedX = speedY = 0;
            this.angle = 0;
        }
    }

    void move(){
        x += speedX;
        y += speedY;
        elapsed++;
        if(x < -wall || x > wall){
            // The shot is clamped before turning, so it never sits past the wall. Example: at x
            // 0.88 with speedX 0.03 it reaches 0.91, is set back to 0.895 and heads left.
            x = Math.max(-wall, Math.min(wall, x));
            speedX = -speedX;
        }
    }
}
