/*
 * Stand-in for the native cocos2d-x game's side of the JNI calls: the state the Robolectric shadows in
 * this package keep for it. The game's vars and scores really keep their values; every other call is
 * recorded, in order, in CALLS. The rate-us gate is the game's parental gate: it lets through only
 * when a test has set GATE_PASSES.
 */
package com.privotec.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeGame {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, Float> VARS = Collections.synchronizedMap(new HashMap<String, Float>());
    public static final Map<String, Integer> SCORES = Collections.synchronizedMap(new HashMap<String, Integer>());
    public static volatile boolean GATE_PASSES = false;
    public static volatile int SCENE_INDEX = 0;
    // The house ad the game offers (image file, link, bundle id): the one a test has set, none by default
    public static volatile String HOUSE_AD_IMAGE = null;
    public static volatile String HOUSE_AD_LINK = null;
    public static volatile String HOUSE_AD_BUNDLE_ID = null;

    static void record(String call) {
        CALLS.add(call);
    }

    public static void reset() {
        CALLS.clear();
        VARS.clear();
        SCORES.clear();
        GATE_PASSES = false;
        SCENE_INDEX = 0;
        HOUSE_AD_IMAGE = null;
        HOUSE_AD_LINK = null;
        HOUSE_AD_BUNDLE_ID = null;
    }
}
