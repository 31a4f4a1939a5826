/*
 * Checks that KeyValueStorage hands writes to a writer thread and applies them in the order given.
 * A write returns true before its value can be read, so the test polls until the last key shows up
 * and then reads both keys.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.mobile.services.di.DI;
import com.privotec.newbaby.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStorageTest {
    @Test
    public void writesThroughItsWriterThread() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        KeyValueStorage storage = DI.getRootInjector().getInstance(KeyValueStorage.class);

        assertTrue(storage.writeKeyValue("level", "3"));
        assertTrue(storage.writeKeyValue("sound", "off"));
        // Right after the write, the value is not yet visible.
        assertFalse(storage.hasKey("level"));
        // Polls every 50 ms for up to 5000 ms, only for "sound"; "level" is then expected too
        // because it was written first.
        long end = System.currentTimeMillis() + 5000;
        while (!storage.hasKey("sound") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("3", storage.readKeyValue("level"));
        assertEquals("off", storage.readKeyValue("sound"));
        assertTrue(storage.deleteKeyValue("level"));
        assertFalse(storage.hasKey("level"));
        assertEquals("New Baby", storage.getApplicationName());
    }
}
