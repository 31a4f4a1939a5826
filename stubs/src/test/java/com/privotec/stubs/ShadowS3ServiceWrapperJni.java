/*
 * Stand-in for the native game's listener of remote resource downloads: records what it is told (see
 * NativeGame).
 */
package com.privotec.stubs;

import com.privotec.mobile.services.S3ServiceWrapperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(S3ServiceWrapperJni.class)
public class ShadowS3ServiceWrapperJni {

    @Implementation
    protected void notifyWrapper(String event, String resource) {
        NativeGame.record(event + " " + resource);
    }
}
