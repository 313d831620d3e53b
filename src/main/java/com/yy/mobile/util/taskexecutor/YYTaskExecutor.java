/*
 * Runs Runnables on a compute pool or an IO pool, on the main thread, or when the main thread goes
 * idle. Every public execute overload ends in the five-argument execute, which clamps delay and
 * priority, fills a pooled ExecutorRunnable wrapper and either hands it to a pool now or posts a
 * delayed trigger to the main-thread handler. Three static maps keyed by the caller's Runnable
 * track delayed triggers, queued wrappers and idle handlers, which lets removeTask cancel a task
 * at whichever stage it waits. QueueRunnableExcuter reuses this path to run its tasks one at a
 * time.
 */
package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.util.log.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 线程池
 */
public class YYTaskExecutor {

    private static final String TAG = "YYTaskExecutor";

    /**
     * 优先级，数值越小，优先级越高
     */
    public static final int THREAD_PRIORITY_HIGH = 0;
    /**
     * In execute, a priority below THREAD_PRIORITY_HIGH (0) becomes THREAD_PRIORITY_HIGH, and one
     * above THREAD_PRIORITY_BACKGROUND (10) becomes THREAD_PRIORITY_BACKGROUND. For example, 5
     * stays 5 and 14 ends up as 10.
     */
    public static final int THREAD_PRIORITY_NORMAL = 5;
    public static final int THREAD_PRIORITY_LOW = 14;
    public static final int THREAD_PRIORITY_BACKGROUND = 10;
    public static final int THREAD_WORK_PRIORITY = THREAD_PRIORITY_NORMAL;

    private static final int CORE_SIZE = RuntimeCompat.calculateBestThreadCount();

    /**
     * Serves wrappers whose taskType is NORMAL; destroy shuts it down and sets the field to null.
     */
    private static ThreadPoolExecutor sThreadPool = YYTaskExecutorHelper.INSTANCE.getComputePool();
    /**
     * Serves every wrapper whose taskType is not NORMAL, which among the TaskType values means IO.
     */
    private static ThreadPoolExecutor sIOThreadPool = YYTaskExecutorHelper.INSTANCE.getIOThreadPool();

    /**
     * Created lazily by getMainThreadHandler and used for main-thread posts, delayed triggers and
     * callbacks; CustomIdelHandler keeps a separate handler of its own.
     */
    private static volatile HandlEx sMainThreadHandler = null;


    // delay runnable缓存，用于延迟时可以直接删掉。
    private static final HashMap<Runnable, Runnable> sDelayExecutorRunnableCache = new HashMap<>();
    // 包装的runnable缓存。
    private static final HashMap<Runnable, Runnable> sExecutorRunnableCache = new HashMap<>();

    /**
     * Maps a Runnable given to postIdleRunnableToMainThread to its idle handler; the entry goes
     * when the runnable runs by either route or when removeRunnableFromMainThread stops it.
     * Posting the same Runnable again replaces the entry, so only the newest handler can be
     * stopped.
     */
    private static final HashMap<Runnable, CustomIdelHandler> sMainThreadIdelRunnableCache = new HashMap<>();

    /**
     * Stored in ExecutorRunnable.taskType as its ordinal.
     */
    public enum TaskType {
        NORMAL,
        IO
    }

    /**
     * Runs at once as a NORMAL task at THREAD_PRIORITY_BACKGROUND, through the delay overload with
     * 0.
     */
    public static void execute(final Runnable task) {
        execute(task, 0);
    }

    /**
     * 按指定的任务类型执行。
     */
    public static void execute(final Runnable task, TaskType taskType) {
        execute(task, 0, THREAD_PRIORITY_BACKGROUND, taskType);
    }

    public static void execute(final Runnable task, final long delayMills) {
        execute(task, null, delayMills, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(final Runnable task, final long delayMills, final int priority) {
        execute(task, null, delayMills, priority);
    }

    /**
     * 按指定的任务类型执行。
     */
    public static void execute(final Runnable task, final long delayMills, final int priority,
                               TaskType taskType) {
        execute(task, null, delayMills, priority, taskType);
    }

    /**
     * 一个异步任务 <br>
     * 其中 callBack 是主线程的回调，但不能写太多操作主线程的操作，因为还是要等线程池的任务执行完才会执行
     */
    public static void execute(final Runnable task, Runnable callBack, final long delayMills) {
        execute(task, callBack, delayMills, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(final Runnable task, Runnable callBack) {
        execute(task, callBack, 0);
    }

    /**
     * 可以指定线程的运行的优先级
     */
    public static void execute(final Runnable task, final Runnable callBack, final long delayMills,
                               int thePriority) {
        execute(task, callBack, delayMills, thePriority, TaskType.NORMAL);
    }

    /**
     * 执行一个异步任务，并且由调用者来决定线程的任务类型和优先级
     */
    public static void execute(final Runnable task, final Runnable callBack, final long delayMills,
                               int thePriority, TaskType taskType) {
        // A null task is ignored before any wrapper is taken from the pool.
        if (task == null) {
            return;
        }
        // 小于0的延迟按0处理
        final long delayTime = delayMills < 0 ? 0 : delayMills;

        // Kept within HIGH..BACKGROUND. For example, -3 gives 0, 7 stays 7 and 14 gives 10.
        final int priority;
        if (thePriority > THREAD_PRIORITY_BACKGROUND) {
            priority = THREAD_PRIORITY_BACKGROUND;
        } else if (thePriority < THREAD_PRIORITY_HIGH) {
            priority = THREAD_PRIORITY_HIGH;
        } else {
            priority = thePriority;
        }

        // obtain returns a recycled wrapper or null, and only on null is a new one built. Pooled
        // wrappers come only from this anonymous class, because its run is the only caller of
        // recycle, so a reused wrapper runs this same body.
        ExecutorRunnable executorRunnable = ExecutorRunnable.obtain();
        if (executorRunnable == null) {
            executorRunnable = new ExecutorRunnable() {
                @Override
                public void run() {
                    try {
                        // The thread runs at the wrapper's priority; finally sets it back to
                        // background.
                        Process.setThreadPriority(this.priority);
                        synchronized (sExecutorRunnableCache) {
                            // The cache entry goes before the task runs, so a removeTask during
                            // the run finds nothing and the running task is not touched.
                            sExecutorRunnableCache.remove(this.task);
                        }
                        this.task.run();
                        if (this.callBack != null) {
                            // The callback is posted only when the task returns normally; a
                            // throwing task gets no callback.
                            getMainThreadHandler().post(this.callBack);
                        }
                    } catch (final Throwable t) {
                        synchronized (sExecutorRunnableCache) {
                            sExecutorRunnableCache.remove(this.task);
                        }
                        MLog.error("YYTaskExecutor execute error one:", t);
                        // Debuggable builds rethrow the failure on the main thread so it surfaces
                        // there as a crash carrying the original stack trace; other builds only
                        // log it.
                        if (BasicConfig.getInstance().isDebuggable()) {
                            getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(getStackTraceString(t), t);
                                }
                            });
                        }
                    } finally {
                        // The pool thread is put back to THREAD_PRIORITY_BACKGROUND after every
                        // task; when that was already the wrapper's priority there is nothing to
                        // undo.
                        if (this.priority != THREAD_PRIORITY_BACKGROUND) {
                            try {
                                Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable e) {
                                Log.e(TAG, " error ignore: " + e.getMessage());
                            }
                        }
                        // recycle clears task, callBack and priority and may hand this wrapper to
                        // the next obtain call, so nothing here may use the wrapper afterwards.
                        recycle();
                    }
                }
            };
        }
        // reset does not clear taskType, so each reuse must overwrite it here along with the other
        // three fields.
        executorRunnable.taskType = taskType.ordinal();
        executorRunnable.task = task;
        executorRunnable.callBack = callBack;
        executorRunnable.priority = priority;

        // A positive delay is timed on the main looper: the trigger posted there drops its cache
        // entry and then hands the wrapper to a pool, so the task still runs on a pool thread. The
        // cache holds one trigger per task, so a second delayed execute of the same Runnable
        // replaces the first entry while the first trigger stays posted.
        if (delayTime > 0) {
            final ExecutorRunnable runnable = executorRunnable;
            final Runnable delayExecutorRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (sDelayExecutorRunnableCache) {
                        sDelayExecutorRunnableCache.remove(task);
                    }
                    execute(runnable);
                }
            };
            synchronized (sDelayExecutorRunnableCache) {
                sDelayExecutorRunnableCache.put(task, delayExecutorRunnable);
            }
            postToMainThread(delayExecutorRunnable, delayTime);
        } else {
            execute(executorRunnable);
        }
    }

    /**
     * Registers the wrapper in sExecutorRunnableCache before submitting it, so removeTask can pull
     * it out of the pool's queue before it starts. NORMAL goes to the compute pool and every other
     * type to the IO pool; when the chosen pool is shut down the wrapper is dropped without
     * running.
     */
    private static void execute(ExecutorRunnable task) {
        if (task == null || task.task == null) {
            return;
        }
        try {
            // 执行任务
            if (task.taskType == TaskType.NORMAL.ordinal()) {
                if (!sThreadPool.isShutdown()) {
                    synchronized (sExecutorRunnableCache) {
                        sExecutorRunnableCache.put(task.task, task);
                    }
                    sThreadPool.execute(task);
                }
            } else {
                if (!sIOThreadPool.isShutdown()) {
                    synchronized (sExecutorRunnableCache) {
                        sExecutorRunnableCache.put(task.task, task);
                    }
                    sIOThreadPool.execute(task);
                }
            }
        } catch (Throwable e) {
            // Failures from submission, such as a rejection by the pool, land here; debuggable
            // builds rethrow them on the main thread, and all builds log them.
            if (BasicConfig.getInstance().isDebuggable()) {
                getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(getStackTraceString(e), e);
                    }
                });
            }
            MLog.error("YYTaskExecutor execute error two:", e);
        }
    }

    /**
     * Cancels a task at each stage it can wait in: a delayed trigger not yet fired, a wrapper
     * still in a pool queue, and main-thread posts or idle handlers of the same Runnable. A task
     * already running is not interrupted.
     */
    public static void removeTask(Runnable task) {
        if (task == null) {
            return;
        }
        Runnable delayRunnable = null;
        synchronized (sDelayExecutorRunnableCache) {
            delayRunnable = sDelayExecutorRunnableCache.remove(task);
        }
        if (delayRunnable != null) {
            // With its trigger gone, the wrapper is never submitted to a pool.
            getMainThreadHandler().removeCallbacks(delayRunnable);
        }

        Runnable exeRunnable = null;
        synchronized (sExecutorRunnableCache) {
            exeRunnable = sExecutorRunnableCache.remove(task);
        }

        // 主线程执行的removeCallbacks
        removeRunnableFromMainThread(task);
        if (exeRunnable != null) {
            try {
                if (sThreadPool != null) {
                    // ThreadPoolExecutor.remove only takes a wrapper that has not started; both
                    // pools are tried because the cache does not record which one holds it.
                    sThreadPool.remove(exeRunnable);
                }
                if (sIOThreadPool != null) {
                    sIOThreadPool.remove(exeRunnable);
                }

            } catch (Throwable ignore) {
                Log.e(TAG, " error ignore: " + ignore.getMessage());
            }
        }
    }

    /**
     * 专门使用队列执行Runnable的TaskExcuter
     */
    public static IQueueTaskExecutor createAQueueExcuter() {
        // Each call returns a new queue with its own task list and running state.
        return new QueueRunnableExcuter();
    }

    /**
     * 发送到主线程执行
     */
    public static void postToMainThread(final Runnable task) {
        postToMainThread(task, 0);
    }

    /**
     * 延迟一段时间，发送到主线程执行
     */
    public static void postToMainThread(final Runnable task, long delay) {
        if (task == null) {
            return;
        }
        // Posted through the shared main-thread handler, so removeRunnableFromMainThread and
        // removeTask can cancel it before it runs.
        getMainThreadHandler().postDelayed(task, delay);
    }

    /**
     * 主线程空闲的时候使用Runnable
     */
    public static void postIdleRunnableToMainThread(Runnable runnable) {
        // The runnable runs once on the main thread, at the first idle moment or after the
        // 10-second fallback, whichever comes first.
        CustomIdelHandler idelHandler = new CustomIdelHandler(runnable);
        synchronized (sMainThreadIdelRunnableCache) {
            sMainThreadIdelRunnableCache.put(runnable, idelHandler);
        }
        idelHandler.post();
    }

    public static void removeRunnableFromMainThread(Runnable task) {
        if (task == null) {
            return;
        }
        // Cancels both plain posts of this Runnable on the main-thread handler and a pending idle
        // handler registered for it.
        getMainThreadHandler().removeCallbacks(task);
        CustomIdelHandler idelHandler = null;
        synchronized (sMainThreadIdelRunnableCache) {
            idelHandler = sMainThreadIdelRunnableCache.remove(task);
        }
        if (idelHandler != null)
            idelHandler.stop();
    }

    /**
     * 可携带一个参数的Runnable
     */
    public static abstract class RunnableEx implements Runnable {
        /**
         * Holds one caller-supplied argument for run to read through getArg; setting it again
         * replaces the previous one.
         */
        private Object mArg;

        public void setArg(Object arg) {
            this.mArg = arg;
        }

        public Object getArg() {
            return this.mArg;
        }
    }

    /**
     * Filled on the first isMainThread call from the main Looper's thread.
     */
    private static Thread sMainThread = null;

    public static boolean isMainThread() {
        Thread cr = Thread.currentThread();
        if (sMainThread == null) {
            Looper looper = Looper.getMainLooper();
            if (looper != null)
                sMainThread = looper.getThread();
        }
        // Identity comparison; if the main Looper was unavailable the field stays null and the
        // result is false.
        return sMainThread == cr;
    }

    /**
     * shutdown lets queued tasks finish but rejects new ones, and the fields become null
     * afterwards.
     */
    public static synchronized void destroy() {
        if (sThreadPool != null) {
            try {
                sThreadPool.shutdown();
            } catch (Throwable e){
                Log.e(TAG, "Empty Catch on destroy", e);
            }
            sThreadPool = null;
        }

        if (sIOThreadPool != null) {
            try {
                sIOThreadPool.shutdown();
            } catch (Throwable e){
                Log.e(TAG, "sIOThreadPool Empty Catch on destroy", e);
            }
            sIOThreadPool = null;
        }
    }

    private static HandlEx getMainThreadHandler() {
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new HandlEx("MainThreadHandler + 8", Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }

    private static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * 任务的封装
     */
    private static abstract class ExecutorRunnable implements Runnable, Prioritized, Comparable<Prioritized> {
        /**
         * The caller's Runnable and the key into the static caches; reset clears it when the
         * wrapper is recycled.
         */
        Runnable task;
        Runnable callBack;
        int priority;
        int taskType;

        @Override
        public int getPriority() {
            return priority;
        }

        /**
         * Wrappers of equal priority share a hash code; equals is not overridden, so maps still
         * tell wrappers apart by identity.
         */
        @Override
        public int hashCode() {
            return priority;
        }

        /**
         * A wrapper with a smaller priority value orders before one with a larger value. For
         * example, with this=0 and the other=10 the result is -10, so this sorts first.
         */
        @Override
        public int compareTo(Prioritized task) {
            return this.priority - task.getPriority();
        }

        /**
         * Leaves taskType and mNext untouched; execute sets taskType again on reuse.
         */
        private void reset() {
            task = null;
            callBack = null;
            priority = THREAD_PRIORITY_BACKGROUND;
        }

        /**
         * Links pooled wrappers into a singly linked free list whose head is sPool, so each
         * wrapper avoids a new allocation per task.
         */
        private ExecutorRunnable mNext;
        /**
         * The number of (@link ExecutorRunnable) objects in the pool.
         */
        private static int sPoolSize = 0;

        /**
         * The maximum number of ExecutorRunnable objects that can be held in the pool.
         */
        private static final int MAX_POOL_SIZE = 100;

        /**
         * A lock object used to synchronized {@link ExecutorRunnable#obtain()} and {@link #recycle()} methods.
         */
        private static final Object sPoolSync = new Object();

        /**
         * A reference to the first object in the pool.
         */
        private static ExecutorRunnable sPool;

        /**
         * Returns a new {@link ExecutorRunnable} from the object pool or null, if none available.
         *
         * @return a new {@link ExecutorRunnable} from the object pool or null, if none available
         */
        public static ExecutorRunnable obtain() {
            // Pops the head of the free list; with three pooled wrappers, for example, sPoolSize
            // goes from 3 to 2 and the second becomes the head.
            synchronized (sPoolSync) {
                if (sPool != null) {
                    ExecutorRunnable m = sPool;
                    sPool = sPool.mNext;
                    m.mNext = null;
                    sPoolSize--;
                    return m;
                } else {
                    return null;
                }
            }
        }

        /**
         * Clears internal state and adds this {@link ExecutorRunnable} object to the object pool.
         */
        void recycle() {
            reset();
            synchronized (sPoolSync) {
                // Once 100 wrappers are pooled, a recycled one is not linked in and is left to the
                // garbage collector.
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }

    /**
     * Adds the delay, which is applied only when the task reaches the head of its queue. Its run
     * never calls recycle, so these wrappers never enter the pool.
     */
    private abstract static class QueueExecutorRunnable extends ExecutorRunnable {
        long delayMills;
    }

    /**
     * Runs at most one task at a time, in the order tasks were added. mRunning stays true from the
     * start of dispatch until the task returns or throws, or until removeTask cancels it first.
     */
    private static class QueueRunnableExcuter implements IQueueTaskExecutor {

        /**
         * Caller Runnables in queue order, each at most once, with the map giving the newest
         * wrapper for each; both are guarded by the executor's monitor.
         */
        private ArrayList<Runnable> mTasks = new ArrayList<Runnable>();
        private ArrayMap<Runnable, QueueExecutorRunnable> mQueueExecutorRunnables = new ArrayMap<Runnable, QueueExecutorRunnable>();
        private boolean mRunning = false;
        /**
         * The wrapper that executeNext dispatched last, until it finishes or removeTask cancels it.
         */
        private QueueExecutorRunnable mRunningRunnable = null;

        /**
         * Dispatches the head only when no task is running. The head stays in mTasks until its
         * wrapper starts, and the queue wrapper is itself passed as the task of a pooled
         * ExecutorRunnable, so the static caches key on the queue wrapper, not on the caller's
         * Runnable.
         */
        private void executeNext() {
            QueueExecutorRunnable runnableToRun = null;
            synchronized (this) {
                if (mRunning) {
                    return;
                }
                if (!mRunning && mTasks.size() > 0) {
                    runnableToRun = mQueueExecutorRunnables.get(mTasks.get(0));
                    mRunning = true;
                    mRunningRunnable = runnableToRun;
                }
            }
            if (runnableToRun != null) {
                // The delay counts from dispatch, not from when the task was added: with A running
                // and B added with 1000 ms, B starts about 1000 ms after A finishes. The callback
                // is null because the queue wrapper posts its own.
                YYTaskExecutor.execute(runnableToRun, null, runnableToRun.delayMills, runnableToRun.priority);
            }
        }

        @Override
        public void execute(Runnable task, long delayMills) {
            execute(task, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, long delayMills, int priority) {
            execute(task, null, delayMills, priority);
        }

        @Override
        public void execute(Runnable task, Runnable callBack, long delayMills) {
            execute(task, callBack, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(final Runnable task, final Runnable callBack, final long delayMills, final int priority) {
            if (task == null) {
                return;
            }
            QueueExecutorRunnable executorRunnable = new QueueExecutorRunnable() {
                @Override
                public void run() {
                    synchronized (QueueRunnableExcuter.this) {
                        // removeTask cancelled this wrapper and moved the queue on, but it had
                        // already been handed to a thread.
                        if (QueueRunnableExcuter.this.mRunningRunnable != this) {
                            return;
                        }
                        // If the task was added again while this wrapper waited, its new entry
                        // stays queued.
                        if (QueueRunnableExcuter.this.mQueueExecutorRunnables.remove(this.task, this)) {
                            QueueRunnableExcuter.this.mTasks.remove(this.task);
                        }
                    }

                    try {
                        this.task.run();

                        if (this.callBack != null) {
                            getMainThreadHandler().post(this.callBack);
                        }
                    } finally {
                        synchronized (QueueRunnableExcuter.this) {
                            QueueRunnableExcuter.this.mRunning = false;
                            QueueRunnableExcuter.this.mRunningRunnable = null;
                        }
                        // Also after a task that throws, this starts the next queued task. The
                        // callback is posted before the next task starts.
                        executeNext();
                    }
                }
            };
            // The priority is stored unclamped; the static execute clamps it at dispatch.
            executorRunnable.task = task;
            executorRunnable.callBack = callBack;
            executorRunnable.delayMills = delayMills;
            executorRunnable.priority = priority;

            synchronized (this) {
                // Removing before adding moves a task that is added again to the tail, and put
                // replaces its older wrapper, so queue [A, B] becomes [B, A] after execute(A).
                mTasks.remove(task);
                mTasks.add(task);
                mQueueExecutorRunnables.put(task, executorRunnable);
            }
            // Dispatches the new task at once when the queue is idle and it is the head.
            executeNext();
        }

        @Override
        public void removeTask(Runnable task) {
            if (task == null) {
                return;
            }
            ExecutorRunnable executorRunnable = null;
            synchronized (this) {
                mTasks.remove(task);
                executorRunnable = mQueueExecutorRunnables.remove(task);
                // A dispatched head that has not started is still in the map; once it is
                // cancelled the queue goes on with the next task.
                if (executorRunnable != null && executorRunnable == mRunningRunnable) {
                    mRunning = false;
                    mRunningRunnable = null;
                }
            }
            if (executorRunnable != null) {
                // Keyed by the queue wrapper, since that is what executeNext submitted, this
                // cancels its delayed trigger or pool entry if it has not started.
                YYTaskExecutor.removeTask(executorRunnable);
            }
            // Moves the queue on when the cancelled task was the dispatched head.
            executeNext();
        }

    }

    /**
     * Runs a Runnable once on the main thread, when the main message queue goes idle or after a
     * 10-second fallback post, whichever comes first; each route cancels the other before running.
     */
    private static class CustomIdelHandler implements MessageQueue.IdleHandler {

        /**
         * Read by field name from the main Looper's mQueue; when this is null, post throws an
         * Error.
         */
        private final static MessageQueue mMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");
        private final static Handler mHandler = new HandlEx("IdleHandler", Looper.getMainLooper());
        private Runnable mRunnable;
        private final static long mRunnableDelayTime = 10000;

        public CustomIdelHandler(Runnable runnable) {
            this.mRunnable = runnable;
        }

        private final Runnable mPostRunnable = new Runnable() {
            @Override
            public void run() {
                // Unregistering first keeps queueIdle from running the Runnable a second time.
                if (mMainThreadQueue != null) {
                    mMainThreadQueue.removeIdleHandler(CustomIdelHandler.this);
                }
                mRunnable.run();
                synchronized (sMainThreadIdelRunnableCache) {
                    sMainThreadIdelRunnableCache.remove(mRunnable);
                }
            }
        };

        public boolean queueIdle() {
            // Cancels the fallback; returning false makes the MessageQueue drop this idle handler
            // after this call.
            mHandler.removeCallbacks(mPostRunnable);
            mRunnable.run();
            synchronized (sMainThreadIdelRunnableCache) {
                sMainThreadIdelRunnableCache.remove(mRunnable);
            }
            return false;
        }

        public void post() {
            if (mMainThreadQueue != null) {
                // The fallback is posted on this class's own handler, so only stop and queueIdle
                // remove it.
                mHandler.postDelayed(mPostRunnable, mRunnableDelayTime);
                mMainThreadQueue.addIdleHandler(CustomIdelHandler.this);
            } else {
                throw new Error("CustomIdelHandler main thread queue is null!");
            }
        }

        /**
         * After stop, neither route runs the Runnable, unless one has already begun.
         */
        public void stop() {
            if (mMainThreadQueue != null) {
                mMainThreadQueue.removeIdleHandler(CustomIdelHandler.this);
                mHandler.removeCallbacks(mPostRunnable);
            }
        }
    }
}
