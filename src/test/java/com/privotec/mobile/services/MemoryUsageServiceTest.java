/*
 * Allocates 64 blocks of 1 MiB and checks that MemoryUsageService.getUsedMemory reports at least
 * 64 << 20 = 67108864 bytes while they are held.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryUsageServiceTest {

    @Test
    public void countsTheMemoryInUse() {
        byte[][] blocks = new byte[64][];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new byte[1 << 20];
        }
        // the 64 MiB still held are counted
        assertTrue(MemoryUsageService.getUsedMemory() >= (64L << 20));
        // Reading the array after the measurement keeps the blocks reachable until the count has
        // been taken.
        assertEquals(1 << 20, blocks[63].length);
    }
}
