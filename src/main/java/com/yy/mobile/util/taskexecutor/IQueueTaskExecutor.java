package com.yy.mobile.util.taskexecutor;

/**
 * A serial queue: its tasks run one at a time, in the order they were added.
 */
public interface IQueueTaskExecutor {
    void execute(Runnable task, long delayMills);

    void execute(Runnable task, long delayMills, int priority);

    void execute(Runnable task, Runnable callBack, long delayMills);

    void execute(Runnable task, Runnable callBack, long delayMills, int priority);

    void removeTask(Runnable task);
}
