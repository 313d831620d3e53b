package com.yy.mobile.util.taskexecutor;

import com.yy.mobile.util.log.MLog;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool whose waiting tasks are taken by priority, the smaller value first, and first in
 * first out among equal priorities. A task given to execute is queued as it is, so remove(task)
 * still finds it.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private static final String TAG = "FifoPriorityThreadPool";

    /**
     * What happens to a throwable that a task leaves uncaught.
     */
    public enum UncaughtThrowableStrategy {
        THROW,
        LOG
    }

    private final UncaughtThrowableStrategy mStrategy;
    private final FifoPriorityComparator mComparator;

    public FifoPriorityThreadPoolExecutor(int poolSize, UncaughtThrowableStrategy strategy,
                                          String threadNamePrefix) {
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(11, new FifoPriorityComparator()),
                new DefaultThreadFactory(threadNamePrefix));
        mStrategy = strategy;
        mComparator = (FifoPriorityComparator) ((PriorityBlockingQueue<Runnable>) getQueue()).comparator();
    }

    @Override
    public void execute(Runnable command) {
        mComparator.queued(command);
        super.execute(command);
    }

    @Override
    public boolean remove(Runnable task) {
        boolean removed = super.remove(task);
        if (removed) {
            mComparator.left(task);
        }
        return removed;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        mComparator.left(r);
        super.beforeExecute(t, r);
    }

    /**
     * A submitted task keeps its throwable in its Future; it is taken out of there, so both kinds
     * reach the strategy.
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
            try {
                ((Future<?>) r).get();
            } catch (ExecutionException e) {
                t = e.getCause();
            } catch (CancellationException | InterruptedException ignore) {
                // nothing was thrown by the task
            }
        }
        if (t != null) {
            if (mStrategy == UncaughtThrowableStrategy.THROW) {
                // Thrown as it is where it can be: the pool calls afterExecute again with what
                // this throws.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new RuntimeException(t);
            }
            MLog.error(TAG, "Uncaught throwable in a pool task", t);
        }
    }

    /**
     * Orders by the task's own compareTo where it has one, else by getPriority (0 for a task
     * without one), then by when it was queued.
     */
    private static class FifoPriorityComparator implements Comparator<Runnable> {
        /**
         * When each waiting task was queued, for the first in first out rule.
         */
        private final Map<Runnable, Long> mOrder = new IdentityHashMap<>();
        private long mSequence;

        synchronized void queued(Runnable r) {
            mOrder.put(r, mSequence++);
        }

        synchronized void left(Runnable r) {
            mOrder.remove(r);
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(Runnable a, Runnable b) {
            int result;
            if (a instanceof Comparable && b instanceof Prioritized) {
                result = ((Comparable<Prioritized>) a).compareTo((Prioritized) b);
            } else {
                result = Integer.compare(priorityOf(a), priorityOf(b));
            }
            if (result != 0) {
                return result;
            }
            return Long.compare(orderOf(a), orderOf(b));
        }

        private synchronized long orderOf(Runnable r) {
            Long order = mOrder.get(r);
            return order == null ? Long.MAX_VALUE : order;
        }

        private static int priorityOf(Runnable r) {
            return r instanceof Prioritized ? ((Prioritized) r).getPriority() : 0;
        }
    }

    /**
     * Names its threads prefix plus a number counted from 1.
     */
    public static class DefaultThreadFactory implements ThreadFactory {
        private final String mPrefix;
        private final AtomicInteger mThreadNum = new AtomicInteger();

        public DefaultThreadFactory(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, mPrefix + mThreadNum.incrementAndGet());
        }
    }
}
