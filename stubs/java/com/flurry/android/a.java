// Stand-in for the analytics library's agent (not served by any registry): it keeps the settings
// it is given, starts a session at once and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class a {

    private static String version = "";

    private a() {
    }

    /** Names the release of the library the app was written for. */
    public static void a(String libraryVersion) {
        version = libraryVersion;
    }

    /** Starts the agent with the builder's settings; the stand-in tells the listener at once. */
    public static void a(FlurryListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean reportLocation, int performanceMetrics,
            Context context, String apiKey) {
        if (listener != null) {
            listener.a();
        }
    }

    /** The agent's builder: its fields are the settings handed to a(...). */
    public static final class a_2 {
        public static FlurryListener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public int h;
    }
}
