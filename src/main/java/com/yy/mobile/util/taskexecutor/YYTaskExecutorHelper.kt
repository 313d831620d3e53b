/*
 * Sets up shared executors: an IO pool and a compute pool, both sized from one computed thread
 * count, plus a single-thread scheduler. In debuggable builds the two pools use the THROW strategy
 * for uncaught task failures; otherwise they use LOG.
 */
package com.yy.mobile.util.taskexecutor

import com.yy.mobile.config.BasicConfig
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor

/**
 * IO任务和计算密集型的任务分开
 */
object YYTaskExecutorHelper {
    /**
     * This must stay declared above both pools, because object properties initialize in order and
     * an Int read earlier would still be 0.
     */
    private val CORE_SIZE = RuntimeCompat.calculateBestThreadCount()

    val IOThreadPool: ThreadPoolExecutor
        get() = sIOThreadPool

    private val sIOThreadPool = FifoPriorityThreadPoolExecutor(
        CORE_SIZE,
        if (BasicConfig.getInstance().isDebuggable) FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW
        else FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG, "YYTask-io-"
    )


    private var sThreadPool = FifoPriorityThreadPoolExecutor(
        CORE_SIZE,
        if (BasicConfig.getInstance().isDebuggable) FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW
        else FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG, "YYTask-normal-"
    )

    /**
     * With one worker, scheduled and submitted tasks run one at a time.
     */
    private var singleThreadPool = Executors.newSingleThreadScheduledExecutor(
        FifoPriorityThreadPoolExecutor.DefaultThreadFactory(
            "YYTask-single-"
        )
    )
    val SinglePool: ScheduledExecutorService
        get() = singleThreadPool

    val ComputePool: ThreadPoolExecutor
        get() = sThreadPool

}
