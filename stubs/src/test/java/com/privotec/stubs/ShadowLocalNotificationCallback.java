/*
 * Stand-in for the native game's local notification callbacks: records them (see NativeGame).
 */
package com.privotec.stubs;

import com.privotec.mobile.services.LocalNotificationCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalNotificationCallback.class)
public class ShadowLocalNotificationCallback {

    @Implementation
    protected void notificationTapped(String notificationId, String notificationMessage, String userData, int appState) {
        NativeGame.record("notificationTapped " + notificationId + " " + notificationMessage + " " + userData + " " + appState);
    }

    @Implementation
    protected void beforeAppExit() {
        NativeGame.record("beforeAppExit");
    }
}
