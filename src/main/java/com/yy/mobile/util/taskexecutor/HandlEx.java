package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the given looper that keeps a name, so it can be told apart in logs.
 */
public class HandlEx extends Handler {

    private final String mName;

    public HandlEx(String name, Looper looper) {
        super(looper);
        mName = name;
    }

    @Override
    public String toString() {
        return "HandlEx(" + mName + ")";
    }
}
