package com.yy.mobile.util.taskexecutor;

/**
 * Sizes the thread pools for the device.
 */
public class RuntimeCompat {

    /**
     * One thread per processor, and at least one.
     */
    public static int calculateBestThreadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
