/*
 * Reports used memory as native heap allocation plus Debug's global allocation size.
 */
package com.privotec.mobile.services;

import android.os.Debug;

public class MemoryUsageService {
    public static long getUsedMemory() {
        return Debug.getNativeHeapAllocatedSize()+ Debug.getGlobalAllocSize();
    }
}
