package com.parse;

/** Parse keeps static state, while Robolectric starts the app anew for each test. */
public class ParseReset {

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
