/*
 * Stand-in for the native game's rewarded ad callbacks: records them (see NativeGame).
 */
package com.privotec.stubs;

import com.privotec.mobile.services.RewardedAdsDelegateWrapperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RewardedAdsDelegateWrapperJni.class)
public class ShadowRewardedAdsDelegateWrapperJni {

    @Implementation
    protected void adShouldReward() {
        NativeGame.record("adShouldReward");
    }

    @Implementation
    protected void adShouldNotReward() {
        NativeGame.record("adShouldNotReward");
    }

    @Implementation
    protected void adWillShow() {
        NativeGame.record("adWillShow");
    }

    @Implementation
    protected void adDidClose() {
        NativeGame.record("adDidClose");
    }

    @Implementation
    protected void adIsNotReady() {
        NativeGame.record("adIsNotReady");
    }

    @Implementation
    protected void adIsReady() {
        NativeGame.record("adIsReady");
    }
}
