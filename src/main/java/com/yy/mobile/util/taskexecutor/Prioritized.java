package com.yy.mobile.util.taskexecutor;

/**
 * A task with a priority: the smaller the value, the sooner it runs.
 */
public interface Prioritized {
    int getPriority();
}
