/*
 * Checks how ConfigurationService merges its shipped settings with remote JSON files. Remote files
 * sit in a temporary folder that RemoteConfigServer serves. Starting MainActivity runs one
 * configuration round, and the test waits for marker strings in NativeGame.CALLS.
 * NativeGame.CALLS, AppsFlyerLib.SENT and the default time zone are JVM-wide, so reset and stop
 * clear or restore them around each test. A remote test must serve its files before start, call
 * start before nextRound, and let each round's promotion file load before the next round begins.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.appsflyer.AppsFlyerLib;
import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;
import com.privotec.stubs.NativeGame;
import com.privotec.stubs.RemoteConfigServer;
import com.privotec.stubs.StartApp;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationServiceTest {

    /**
     * Paths are relative to the served root and match the remote names the rounds ask for; the US
     * pair is served only by the test that runs in a US time zone.
     */
    private static final String GLOBAL = "com.privotec.config/globalExternalConfig.json";
    private static final String SPECIFIC = "com.privotec.config/newbaby.json";
    private static final String GLOBAL_US = "com.privotec.config/globalExternalConfigUS.json";
    private static final String SPECIFIC_US = "com.privotec.config/newbabyUS.json";

    /**
     * The server serves this folder's root; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder remote = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so this holds the zone the test began with, and stop
     * puts it back after start has changed it.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    /**
     * Collects the what code of each message the game posts to the handler installed by start, in
     * arrival order; each add and read goes through the list's lock.
     */
    private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
    private RemoteConfigServer server;
    private ConfigurationService configuration;

    @Before
    public void reset() {
        // Both logs are static, so clearing them keeps one test's calls out of the next test's
        // assertions.
        NativeGame.reset();
        AppsFlyerLib.SENT.clear();
    }

    @After
    public void stop() {
        TimeZone.setDefault(timeZone);
        // Null when start was never called, or after downloadsRemoteResourcesForTheGame has
        // already stopped the server and cleared the field.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String file, String json) throws Exception {
        // FileUtils creates missing parent folders, so GLOBAL lands at
        // <root>/com.privotec.config/globalExternalConfig.json.
        FileUtils.writeStringToFile(new File(remote.getRoot(), file), json, "UTF-8");
    }

    // Starts the game with the remote files served so far and waits for its configuration round
    private void start(String zone) throws Exception {
        // Set before the activity is built, because the round picks the US files by time zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        server = new RemoteConfigServer(remote.getRoot(), RemoteConfigServer.PORT);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The marker ends in a space and must match exactly; the wait is capped at 10000 ms.
        StartApp.runUntil("remoteConfigUpdateDone ", 10000);
        configuration = DI.getRootInjector().getInstance(ConfigurationService.class);
        // Installed after the first round, so messages holds only what later rounds post.
        Cocos2dxActivity.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
    }

    // A new round once the promotion file of the last one is in
    private void nextRound() throws Exception {
        // Waits for the last round's promotion load, so its call cannot land in the log cleared
        // for the new round.
        StartApp.runUntil("fileLoaded com.privotec.promotion/promotion.json", 10000);
        NativeGame.reset();
        messages.clear();
        configuration.loadExteranlConfigFiles();
        StartApp.runUntil("remoteConfigUpdateDone ", 10000);
    }

    private String cacheDir() {
        return RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
    }

    @Test
    public void readsTheShippedConfiguration() {
        // A fresh injector with no activity and no server, so only the shipped configuration is
        // read.
        ConfigurationService configuration = DI.createInjector(RuntimeEnvironment.getApplication()).getInstance(ConfigurationService.class);
        assertEquals("google", configuration.get("store"));
        assertNull(configuration.get("missing"));
        assertTrue(configuration.isLandscapeOrientation());
        assertEquals("com.privotec.config", configuration.getS3ConfigPath());
        assertEquals("com.privotec.books.content.android.google.newbaby", configuration.getS3BucketName());
        assertEquals("https://play.google.com/store/apps/details?id=com.privotec.newbaby", configuration.getApplicationLink());
        assertFalse(configuration.isInAppPurchaseDebug());
        assertTrue(configuration.getAdsConfig() != null);

        // Bucket name and store link follow the store value; an unknown store gives no link, and
        // an explicit s3BucketName wins over the derived name.
        configuration.set("store", "amazon");
        assertEquals("com.privotec.books.content.android.amazon.newbaby", configuration.getS3BucketName());
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.privotec.newbaby", configuration.getApplicationLink());
        configuration.set("store", "other");
        assertNull(configuration.getApplicationLink());
        configuration.set("s3BucketName", "com.privotec.other");
        assertEquals("com.privotec.other", configuration.getS3BucketName());
    }

    @Test
    public void flipsTheLetterCaseOfAnEncryptedSecretKey() {
        ConfigurationService configuration = DI.createInjector(RuntimeEnvironment.getApplication()).getInstance(ConfigurationService.class);
        configuration.set("awsSecretKey", "aBcDeFgHiJ");
        assertEquals("aBcDeFgHiJ", configuration.getAwsSecretKey());
        // With encrypted set to "1", "aBcDeFgHiJ" reads back as "abcdefgHIJ"; an empty key stays
        // empty.
        configuration.set("encrypted", "1");
        assertEquals("abcdefgHIJ", configuration.getAwsSecretKey());
        configuration.set("awsSecretKey", "");
        assertEquals("", configuration.getAwsSecretKey());
    }

    @Test
    public void remoteFilesOverrideTheLocalOnesAndMissingOnesAreDropped() throws Exception {
        serve(GLOBAL, "{\"remoteConfigVersion\": \"global\", \"store\": \"amazon\", \"adsConfig\": {\"flurryVideoSpace\": \"remote-space\"}}");
        serve(SPECIFIC, "{\"remoteConfigVersion\": \"specific\", \"appsFlyerKey\": \"tracking\"}");
        serve("com.privotec.promotion/promotion.json", "{\"promoBoxType\": \"shelf\"}");
        start("Europe/Paris");

        // Both files set remoteConfigVersion and the specific value wins, so the specific file is
        // applied after the global one.
        assertEquals("specific", configuration.get("remoteConfigVersion"));
        assertEquals("amazon", configuration.get("store"));
        assertEquals("remote-space", configuration.getAdsConfig().get("flurryVideoSpace"));
        assertTrue(configuration.gotAllConfigurationFiles());
        // The round sends exactly one entry to AppsFlyerLib.SENT.
        assertEquals(1, AppsFlyerLib.SENT.size());
        // In the Paris zone no call in the log names a US file.
        assertFalse(String.valueOf(NativeGame.CALLS).contains("US"));
        // The promotion file loads after the round's done marker, so its value is read only once
        // it is in.
        StartApp.runUntil("fileLoaded com.privotec.promotion/promotion.json", 10000);
        assertEquals("shelf", configuration.get("promoBoxType"));

        // a new ad key asks the game to remove its ads
        serve(GLOBAL, "{\"adKey\": \"banner-unit\"}");
        nextRound();
        assertEquals("banner-unit", configuration.get("adKey"));
        assertEquals(List.of(5, 13, 16), messages);

        // a remote file that is gone is dropped from the cache and from the configuration
        new File(remote.getRoot(), GLOBAL).delete();
        nextRound();
        assertTrue(NativeGame.CALLS.contains("fileDoesntExist " + GLOBAL));
        assertFalse(new File(cacheDir(), "globalExternalConfig.json").exists());
        // With the remote file dropped, adKey and store fall back to their shipped values; the
        // adKey change posts the same three codes again.
        assertEquals("newbaby-banner", configuration.get("adKey"));
        assertEquals("google", configuration.get("store"));
        assertEquals(List.of(5, 13, 16), messages);
    }

    @Test
    public void usTimeZonesWaitForTheUsFilesToo() throws Exception {
        serve(GLOBAL, "{\"remoteConfigVersion\": \"global\"}");
        serve(SPECIFIC, "{\"remoteConfigVersion\": \"specific\"}");
        serve(GLOBAL_US, "{\"remoteConfigVersion\": \"global US\"}");
        serve(SPECIFIC_US, "{\"remoteConfigVersion\": \"specific US\", \"adsForChildDirectedTreatment\": \"yes\"}");
        start("America/New_York");

        assertEquals("specific US", configuration.get("remoteConfigVersion"));
        assertEquals("yes", configuration.get("adsForChildDirectedTreatment"));
        List<String> calls = NativeGame.CALLS;
        // In the log, the round's done marker comes directly before the load of the US specific
        // file.
        assertEquals("remoteConfigUpdateDone ", calls.get(calls.indexOf("fileLoaded " + SPECIFIC_US) - 1));
        // The US specific file is cached under a local name that differs from its remote name
        // newbabyUS.json.
        assertTrue(new File(cacheDir(), "specificExternalConfigUS.json").exists());

        // without a specific path the round waits for the global files alone
        configuration.set("specificConfigPath", null);
        nextRound();
        assertTrue(configuration.gotAllConfigurationFiles());
    }

    @Test
    public void downloadsRemoteResourcesForTheGame() throws Exception {
        serve("books/page1.json", "{\"page\": 1}");
        start("Europe/Paris");
        S3Service s3Service = DI.getRootInjector().getInstance(S3Service.class);
        File target = new File(cacheDir(), "books/page1.json");

        // A served resource is copied to the given target path; an unserved one is reported as
        // fileDoesntExist.
        s3Service.loadRemoteResource("books/page1.json", target.getAbsolutePath());
        s3Service.loadRemoteResource("books/page2.json", new File(cacheDir(), "books/page2.json").getAbsolutePath());
        StartApp.runUntil("fileDoesntExist books/page2.json", 10000);
        assertTrue(NativeGame.CALLS.contains("fileLoaded books/page1.json"));
        assertEquals("{\"page\": 1}", FileUtils.readFileToString(target, "UTF-8"));

        // Clearing the field keeps stop from stopping the server a second time.
        server.stop();
        server = null;
        s3Service.loadRemoteResource("books/page1.json", target.getAbsolutePath());
        // An unreachable server is reported as fileNotReachable, which is a separate call from
        // fileDoesntExist.
        StartApp.runUntil("fileNotReachable books/page1.json", 10000);
        assertTrue(NativeGame.CALLS.contains("fileNotReachable books/page1.json"));
    }
}
