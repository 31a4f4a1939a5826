/*
 * Declares app-state codes and the native callbacks that report a tapped notification, the app's
 * state at that moment and an imminent app exit.
 */
package com.privotec.mobile.services;

public class LocalNotificationCallback {
    public static final int stateInactive = 1;
    public static final int stateBackground = 2;
    public static final int stateActive = 3;
    // callbacks implemented in native code
    public native void notificationTapped(String notificationId,String notificationMessage, String userData, int appState);
    public native void beforeAppExit();
}
