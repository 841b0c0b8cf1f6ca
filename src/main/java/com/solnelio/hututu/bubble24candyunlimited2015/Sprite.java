/*
 * Uploads one drawable into a GL texture and draws it as a scaled, rotated, tinted quad. The
 * constructor must run on the GL thread with a current context. It sizes the sprite in world units
 * from the bitmap, then recycles the bitmap once it is uploaded. Every draw variant goes through
 * render, which builds its transform on a pushed matrix, and all sprites share two static direct
 * buffers.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite{

    // A unit quad as a triangle strip, and the texture corners that go with it.
    static final FloatBuffer vertices = buffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /**
     * Texture t 0 is the bitmap's top row, so it is paired with the top vertices at y 1 to keep
     * the picture upright.
     */
    static final FloatBuffer texels = buffer(new float[]{0, 1, 1, 1, 0, 0, 1, 0});

    final int texture;
    // Size in world units: the art is made for a 480 by 800 screen, which spans 2 by 2.
    final float width, height;

    public Sprite(GL10 gl, Resources resources, int id){
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        // Example: a 480 by 800 bitmap is 2 by 2 units, the whole screen, and a 48-pixel-wide
        // button is 0.2 wide.
        width = bitmap.getWidth() / 240f;
        height = bitmap.getHeight() / 400f;
        int[] textures = new int[1];
        // glGenTextures hands back one fresh texture name in textures[0].
        gl.glGenTextures(1, textures, 0);
        texture = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        // Linear filtering with edge clamping keeps scaled edges smooth and stops the border from
        // wrapping round to the opposite side.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Only level 0 is uploaded; the minifying filter above uses no mipmaps, so no others are
        // needed.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels now live in GL, so the Java bitmap's memory can be freed.
        bitmap.recycle();
    }

    static FloatBuffer buffer(float[] values){
        // The buffer is direct and in native byte order because GL reads the memory outside the
        // Java heap; each float takes 4 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is rewound for GL to read from the start.
        buffer.put(values).position(0);
        return buffer;
    }

    public float width(){
        return width;
    }

    public float height(){
        return height;
    }

    public void draw(GL10 gl, float x, float y){
        render(gl, 0, x, y, 1, 1, 0, 1, 1, 1, 1);
    }

    public void drawScaled(GL10 gl, float x, float y, float scaleX, float scaleY){
        render(gl, 0, x, y, scaleX, scaleY, 0, 1, 1, 1, 1);
    }

    public void drawTinted(GL10 gl, float x, float y, float scale, float alpha){
        render(gl, 0, x, y, scale, scale, 0, 1, 1, 1, alpha);
    }

    // Turns by angle degrees around (x, y); the sprite's centre sits pivot above that point.
    public void drawRotated(GL10 gl, float angle, float x, float y, float scale, float pivot, float alpha){
        render(gl, angle, x, y, scale, scale, pivot, 1, 1, 1, alpha);
    }

    public void drawColored(GL10 gl, float x, float y, float scale, float red, float green, float blue, float alpha){
        render(gl, 0, x, y, scale, scale, 0, red, green, blue, alpha);
    }

    /**
     * The transforms apply to the vertices last to first. The unit quad is scaled to the sprite's
     * size, lifted by pivot, turned, and then moved to (x, y). Example: with pivot 0.1 and angle
     * 90 the centre lands 0.1 to the left of (x, y).
     */
    void render(GL10 gl, float angle, float x, float y, float scaleX, float scaleY, float pivot, float red, float green, float blue, float alpha){
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0);
        gl.glRotatef(angle, 0, 0, 1);
        gl.glTranslatef(0, pivot, 0);
        // The quad spans −1..1, so halving width and height makes it exactly width by height in
        // world units.
        gl.glScalef(width * 0.5f * scaleX, height * 0.5f * scaleY, 1);
        // The colour is multiplied by alpha to suit the premultiplied blending; white at alpha 0.5
        // gives (0.5, 0.5, 0.5, 0.5).
        gl.glColor4f(red * alpha, green * alpha, blue * alpha, alpha);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texels);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        // Popping restores the caller's matrix, so draws don't affect each other.
        gl.glPopMatrix();
    }
}
