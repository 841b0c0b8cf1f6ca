/*
 * Sets up the OpenGL ES 1 state that the game's renderer shares. onSurfaceCreated configures
 * clearing, blending and the vertex and texture arrays, then reloads every sprite texture.
 * onSurfaceChanged maps the viewport to a square −1..1 world and records the pixel size in
 * Session. Subclasses must supply onDrawFrame, and Sprite.render relies on the client states
 * enabled here staying on.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseScreen implements GLSurfaceView.Renderer{

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        gl.glClearColor(0, 0, 0, 1);
        // Sprites are drawn back to front in call order, so no depth buffer is needed.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Android bitmaps carry premultiplied alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // These are enabled once for the whole surface; Sprite.render only sets the pointers.
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // A new surface has lost every texture, so the sprites are loaded again.
        GameActivity.activity.loadSprites(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height){
        gl.glViewport(0, 0, width, height);
        // The world runs -1..1 on both axes, +1 at the top.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-1, 1, -1, 1, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Shooter.fire reads these to correct the shot's vertical speed for the screen's aspect
        // ratio.
        Session.screenWidth = width;
        Session.screenHeight = height;
    }
}
