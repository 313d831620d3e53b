package com.yy.mobile.config;

/**
 * App-wide settings that the library reads. The app sets whether it is a debug build; until it
 * does, it counts as a release build.
 */
public class BasicConfig {

    private static final BasicConfig sInstance = new BasicConfig();

    private volatile boolean mDebuggable = false;

    public static BasicConfig getInstance() {
        return sInstance;
    }

    public boolean isDebuggable() {
        return mDebuggable;
    }

    public void setDebuggable(boolean debuggable) {
        mDebuggable = debuggable;
    }
}
