// Stand-in for the native engine that hosts these classes (it is absent here): the Robolectric
// shadows beside this file implement each native method, record every call here, in order, and
// answer from what the run handed in.
package com.e1c.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    /** Every call that reached the engine, as "Name arg1 arg2 ...". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The text the engine draws for a view handle. */
    public static final Map<Long, String> texts = new HashMap<>();

    /** The stamp for a capture's photo. */
    public static String photoStamp;

    /** Where a capture's bytes go. */
    public static File captureFile;

    private Engine() {
    }

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        }
        calls.add(call.toString());
        System.out.println("engine: " + call);
    }

    public static void reset() {
        calls.clear();
        texts.clear();
        photoStamp = null;
        captureFile = null;
    }
}
