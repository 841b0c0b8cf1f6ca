/*
 * Texture ids count up from 1 for each proxy, deleted ids are never reused, and every call returns
 * null.
 */
package com.solnelio.hututu.bubble24candyunlimited2015;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES driver, which Robolectric lacks: a GL10 that accepts every
 * call and draws nothing. glGenTextures hands out new texture ids.
 */
public class StubGL{

    static GL10 create(){
        int[] next = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if(method.getName().equals("glGenTextures")){
                int[] ids = (int[]) args[1];
                for(int i = 0; i < (Integer) args[0]; ++i){
                    ids[(Integer) args[2] + i] = next[0]++;
                }
            }
            return null;
        });
    }
}
