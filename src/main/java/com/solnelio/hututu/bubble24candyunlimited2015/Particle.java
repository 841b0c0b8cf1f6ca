/*
 * Holds one short-lived effect's position, colour and frame countdown. start and spawn both
 * overwrite all four fields, so a particle is reused rather than allocated.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

// The landing ring (game.popEffect) and the shot's trail (game.trail), alive while timer is above 0.
public class Particle{

    float x, y;
    int timer, color;

    void start(float x, float y, int timer, int color){
        this.x = x;
        this.y = y;
        this.timer = timer;
        this.color = color;
    }

    void spawn(float x, float y, int timer, int color){
        start(x, y, timer, color);
    }
}
