/*
 * Robolectric tests of the rate-us prompt and of the app launcher. AppRaterService counts launches
 * and days in the apprater SharedPreferences and, once a prompt is due and the device is online,
 * opens a dialog. Its rate view goes through the native game's gate before the store opens, and
 * its later view puts the prompt off. The tests move stored dates back instead of waiting, and
 * launch() reports a dialog only if a new one was shown.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppRaterServiceTest {

    private static final String LINK = "https://play.google.com/store/apps/details?id=com.privotec.newbaby";
    /**
     * One day in milliseconds, used to move stored dates back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MainActivity game;
    private AppRaterService rater;
    private SharedPreferences prefs;

    @Before
    public void start() {
        NativeGame.reset();
        FlurryAgent.SENT.clear();
        // its settings are static: they outlive a test
        new AppRaterService().setRateAlways(false);
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        rater = DI.getRootInjector().getInstance(AppRaterService.class);
        rater.setTextParams("Do you like New Baby?", "Rate us", "Rate", "Later");
        // The same preferences file that the service writes, so the tests can read and edit its
        // keys.
        prefs = game.getSharedPreferences("apprater", 0);
    }

    // A launch as the game reports it; the rate dialog when it opened
    private Dialog launch() {
        // Counting the shown dialogs before and after the start separates a new dialog from one
        // left by an earlier launch.
        int shown = ShadowDialog.getShownDialogs().size();
        rater.start();
        // Idling runs the work that start left on the main looper, including showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() > shown ? ShadowDialog.getLatestDialog() : null;
    }

    // The dialog's text (0), rate (1) and later (2) views
    private static TextView view(Dialog dialog, int index) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void rateOpensTheStoreBehindTheGate() {
        // After the package name come the days before the first prompt, the launches before it,
        // and the reminder days, as both tests use them: here no wait and three launches.
        rater.setParams("com.privotec.newbaby", 0, 3, 0);
        // the start counted the first launch; the third one prompts
        assertNull(launch());
        Dialog dialog = launch();
        assertEquals("Do you like New Baby? Rate Later", view(dialog, 0).getText() + " " + view(dialog, 1).getText() + " " + view(dialog, 2).getText());
        // Rate marks the app rated and closes the dialog, but no store opens yet; the native game
        // is asked to show its gate with the store link.
        view(dialog, 1).performClick();
        assertTrue(prefs.getBoolean("already_rated_this_app", false));
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertEquals("displayGateBeforeRateUs " + LINK, NativeGame.CALLS.get(NativeGame.CALLS.size() - 1));
        assertNull(shadowOf(game).getNextStartedActivity());

        // With the gate set to pass, the message the test sends brings a dialog back, and its rate
        // view now starts the store intent and logs the Flurry event.
        NativeGame.GATE_PASSES = true;
        Cocos2dxActivity.mHandler.sendEmptyMessage(4);
        shadowOf(Looper.getMainLooper()).idle();
        view(ShadowDialog.getLatestDialog(), 1).performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(LINK, store.getDataString());
        assertTrue(FlurryAgent.SENT.contains("event App Rater Google Play {App Name=com.privotec.newbaby}"));
    }

    @Test
    public void promptsAfterTheDaysLaunchesAndReminderWhenOnline() {
        // Three days, two launches and three reminder days.
        rater.setParams("com.privotec.newbaby", 3, 2, 3);
        long now = System.currentTimeMillis();
        assertNull(launch());
        // Moving the first launch back four days means both the day rule and the launch count are
        // met at the next launch.
        prefs.edit().putLong("date_firstlaunch", now - 4 * DAY).commit();
        Dialog dialog = launch();
        // Later closes the dialog without marking the app rated and without calling the gate.
        view(dialog, 2).performClick();
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        assertFalse(prefs.getBoolean("already_rated_this_app", false));
        assertFalse(NativeGame.CALLS.toString().contains("displayGateBeforeRateUs"));

        // counted again from the prompt, and reminded only after the days
        assertNull(launch());
        assertNull(launch());
        // The reminder date, moved back four days, is past the three-day wait, but with the
        // network off no prompt shows.
        prefs.edit().putLong("remaind_me_date", now - 4 * DAY).commit();
        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertNull(launch());
        // The offline launch is still counted: three launches since the prompt.
        assertEquals(3, prefs.getLong("launch_count", 0));
        shadowOf(network).setActiveNetworkInfo(online);
        assertNotNull(launch());

        // a due prompt stays due through a start that shows nothing
        prefs.edit().putLong("launch_count", 5).putLong("remaind_me_date", now - 4 * DAY).commit();
        // app_launched(false) is a start that shows nothing; the counts it leaves must keep the
        // next launch due.
        rater.app_launched(false);
        assertNotNull(launch());

        // Once the app is marked rated nothing shows, even with the counts due, until
        // setRateAlways(true) makes the prompt show anyway.
        prefs.edit().putLong("launch_count", 5).putLong("remaind_me_date", 0).putBoolean("already_rated_this_app", true).commit();
        assertNull(launch());
        rater.setRateAlways(true);
        assertNotNull(launch());
    }

    @Test
    public void launcherOpensTheInstalledAppElseItsLink() {
        // The other app is registered with a MAIN and LAUNCHER activity, so the package manager
        // can resolve its launch intent.
        ComponentName other = new ComponentName("com.privotec.other", "com.privotec.other.Start");
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        packages.addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(other, launcher);
        AppLauncherService apps = DI.getRootInjector().getInstance(AppLauncherService.class);
        // For an installed package OpenAppImpl starts that app's launcher activity; for a package
        // with none it opens the link instead.
        apps.OpenAppImpl("com.privotec.other", LINK);
        assertEquals(other, shadowOf(game).getNextStartedActivity().getComponent());
        apps.OpenAppImpl("com.privotec.missing", LINK);
        assertEquals(LINK, shadowOf(game).getNextStartedActivity().getDataString());
    }
}
