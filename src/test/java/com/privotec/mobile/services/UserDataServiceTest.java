/*
 * Checks UserDataService storage of plain values and values grouped under a key, and that a saved
 * file is read back by a new instance. Also checks that LanguageService prefers a stored language
 * over the device locale. The second test sets the default Locale and restores it in finally,
 * because other tests share the JVM default.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.inject.Injector;
import com.privotec.mobile.services.di.DI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserDataServiceTest {

    @Test
    public void keepsPlainAndNestedValuesAcrossARestart() {
        Injector injector = DI.createInjector(RuntimeEnvironment.getApplication());
        UserDataService userData = injector.getInstance(UserDataService.class);
        userData.put("NUMBER_OF_SESSIONS", "3");
        userData.put("full", "1", "purchases");
        userData.put("pack", "0", "purchases");
        // NUMBER_OF_SESSIONS holds a plain value, so nesting under it is ignored, as the lookup
        // below shows.
        userData.put("ignored", "1", "NUMBER_OF_SESSIONS");
        userData.put("gone", "1");
        userData.remove("gone");

        assertEquals("3", userData.get("NUMBER_OF_SESSIONS"));
        assertEquals("1", userData.get("full", "purchases"));
        // A group name alone gives null; only its entries have values.
        assertNull(userData.get("purchases"));
        assertNull(userData.get("ignored", "NUMBER_OF_SESSIONS"));
        // Only what is saved here is seen by the instance built below.
        userData.save();

        // a new run of the application reads the saved file
        UserDataService restarted = new UserDataService();
        // Member injection on a new instance reads the saved file; the two top-level entries left
        // are NUMBER_OF_SESSIONS and the purchases group.
        injector.injectMembers(restarted);
        assertEquals("3", restarted.get("NUMBER_OF_SESSIONS"));
        assertEquals("0", restarted.get("pack", "purchases"));
        assertNull(restarted.get("gone"));
        assertEquals(2, restarted.getAll().size());
    }

    @Test
    public void prefersTheStoredLanguageOverTheDevicesOne() {
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            Injector injector = DI.createInjector(RuntimeEnvironment.getApplication());
            LanguageService languageService = injector.getInstance(LanguageService.class);
            assertEquals("de", languageService.getPreferredLanguage());

            // The stored three-letter code "fra" is reported as the two-letter "fr".
            injector.getInstance(UserDataService.class).put("preferred_language", "fra");
            assertEquals("fr", languageService.getPreferredLanguage());

            // with no config.json of its own, a language uses the default one
            ConfigurationService configuration = injector.getInstance(ConfigurationService.class);
            configuration.set("store", "amazon");
            // Reloading the local file replaces the "amazon" set just above with the shipped
            // "google".
            configuration.addLocalConfigFile();
            assertEquals("google", configuration.get("store"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
