/*
 * Stand-in for the native game's score store (see NativeGame).
 */
package com.privotec.stubs;

import com.privotec.mobile.services.GameDataManagerWrapperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameDataManagerWrapperJni.class)
public class ShadowGameDataManagerWrapperJni {

    @Implementation
    protected void setScore(String key, int value) {
        NativeGame.SCORES.put(key, value);
    }

    @Implementation
    protected boolean scoreExists(String key) {
        return NativeGame.SCORES.containsKey(key);
    }

    @Implementation
    protected int getScore(String key) {
        Integer value = NativeGame.SCORES.get(key);
        return value == null ? 0 : value;
    }
}
