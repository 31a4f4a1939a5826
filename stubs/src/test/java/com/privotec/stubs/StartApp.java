/*
 * The host's part (Robolectric stands in for the device): starts the remote config server, launches the
 * game's main activity, lets its main looper run until the remote configuration round is done, and
 * prints what started and what is on the screen. Not a test: run it on request (see README).
 */
package com.privotec.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privotec.newbaby.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RemoteConfigServer server = new RemoteConfigServer(RemoteConfigServer.FOLDER, RemoteConfigServer.PORT);
        try {
            // the device's side: Play's billing service, and the network's sticky connectivity broadcast
            Application app = RuntimeEnvironment.getApplication();
            PlayBillingService.register(app);
            app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            runUntil("remoteConfigUpdateDone ", 10000);
            System.out.println("== started: " + activity.getClass().getName());
            System.out.println("== native game was told:");
            for (String call : NativeGame.CALLS.toArray(new String[0])) {
                System.out.println("   " + call);
            }
            System.out.println("== analytics sent:");
            for (String sent : FlurryAgent.SENT.toArray(new String[0])) {
                System.out.println("   " + sent);
            }
            System.out.println("== on screen:");
            print(activity.getWindow().getDecorView(), "   ");
        } finally {
            server.stop();
        }
    }

    // Runs the main looper until the native side was told `call`, or the time is up
    public static void runUntil(String call, long millis) throws InterruptedException {
        runUntil(() -> NativeGame.CALLS.contains(call), millis);
    }

    // Runs the main looper until done holds (the services work on their own threads), or the time is up
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "   ");
            }
        }
    }
}
