/*
 * Exercises YYTaskExecutor's shared pools, serial queues, main-thread posting and idle runnables
 * under Robolectric, plus the FifoPriorityThreadPoolExecutor behind the helper pools. Pool work
 * runs on real threads, while callbacks and delayed posts go through the paused main looper. So
 * tests advance with waitUntil, which idles that looper until a condition holds, or with idleFor,
 * which moves its clock forward. Tests that must see tasks wait in a pool's queue first fill every
 * worker with occupy.
 */
package com.yy.mobile.util.taskexecutor;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import com.yy.mobile.config.BasicConfig;
import com.yy.mobile.util.taskexecutor.YYTaskExecutor.TaskType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    /**
     * The test assumes each shared pool has this many threads, so occupy can block them all.
     */
    private static final int CORE = RuntimeCompat.calculateBestThreadCount();

    /**
     * Synchronized because pool threads and the main thread both add to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void releaseDebug() {
        // BasicConfig is a process-wide singleton, so a test that turns debug on would otherwise
        // leave it on for the next test.
        BasicConfig.getInstance().setDebuggable(false);
    }

    /** Idles the main looper until the condition holds, failing after 5 s. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so a posted callback that satisfies it ends
        // the wait. An exception thrown by a main-thread task surfaces from idle() in the caller.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward, running any delayed posts that fall due within
        // the span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A task, or callback, that records its name and the thread it ran on. */
    private Runnable record(String name) {
        // Trailing digits are cut so "YYTask-io-2" reads "YYTask-io-", whichever numbered worker
        // ran it.
        return () -> events.add(name + "@" + Thread.currentThread().getName().replaceAll("\\d+$", ""));
    }

    private static boolean logged(Throwable t) {
        // Compares by identity, so only the very throwable the task threw counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.throwable == t);
    }

    /** Fills every thread of the pool with a task that holds it until the gate gives a permit. */
    private static Semaphore occupy(TaskType type) throws InterruptedException {
        Semaphore gate = new Semaphore(0);
        // Waiting until all CORE blockers have started ensures later tasks sit in the queue
        // instead of taking a free thread. Each permit released afterwards frees one worker.
        CountDownLatch started = new CountDownLatch(CORE);
        for (int i = 0; i < CORE; i++) {
            YYTaskExecutor.execute(() -> {
                started.countDown();
                gate.acquireUninterruptibly();
            }, 0, 0, type);
        }
        assertTrue(started.await(5, SECONDS));
        return gate;
    }

    @Test
    public void executeRunsOffTheMainThreadThenCallsBackOnIt() throws Exception {
        String main = Thread.currentThread().getName().replaceAll("\\d+$", "");
        YYTaskExecutor.execute(record("task"), record("callback"));
        waitUntil(() -> events.size() == 2);
        YYTaskExecutor.execute(record("io"), TaskType.IO);
        waitUntil(() -> events.size() == 3);
        assertEquals(Arrays.asList("task@YYTask-normal-", "callback@" + main, "io@YYTask-io-"), events);

        // The delay is counted on the main looper's clock, so 100 ms of real sleep does not bring
        // it due; only idleFor does.
        YYTaskExecutor.execute(record("delayed"), 1000);
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, events.size());
        idleFor(1000);
        waitUntil(() -> events.size() == 4);
    }

    @Test
    public void aThrowingTaskIsLoggedWithoutCallbackAndRethrownOnMainInDebug() throws Exception {
        RuntimeException failure = new RuntimeException("task failed");
        YYTaskExecutor.execute(() -> { throw failure; }, record("callback"));
        waitUntil(() -> logged(failure));
        // Gives a wrongly posted callback time to reach the main looper before checking that none
        // ran.
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
        assertTrue(events.isEmpty());

        BasicConfig.getInstance().setDebuggable(true);
        RuntimeException debugFailure = new RuntimeException("debug task failed");
        YYTaskExecutor.execute(() -> { throw debugFailure; });
        try {
            // The rethrow arrives from idle() inside waitUntil, with the task's exception as its
            // cause. If it never comes, the timeout's AssertionError is not caught here and the
            // test fails.
            waitUntil(() -> false);
            fail("not rethrown");
        } catch (RuntimeException rethrown) {
            assertSame(debugFailure, rethrown.getCause());
        }
    }

    @Test
    public void waitingTasksRunSmallerPriorityFirstAtTheirKeptPriority() throws Exception {
        Semaphore gate = occupy(TaskType.NORMAL);
        int[] priorities = {14, 5, -3, 5};
        for (int i = 0; i < priorities.length; i++) {
            String name = "task" + i;
            YYTaskExecutor.execute(() -> events.add(name + "@" + Process.getThreadPriority(Process.myTid())),
                    0, priorities[i]);
        }
        // One permit frees one worker, which takes the waiting tasks one at a time in queue order:
        // -3 first, then the two 5s in the order added, and 14 last.
        gate.release();
        waitUntil(() -> events.size() == 4);
        gate.release(CORE);
        // The recorded thread priority is the task's priority held within 0 to 10, so -3 runs at 0
        // and 14 at 10.
        assertEquals(Arrays.asList("task2@0", "task1@5", "task3@5", "task0@10"), events);
    }

    @Test
    public void removeTaskDropsDelayedAndQueuedTasksOnEitherPool() throws Exception {
        Runnable delayed = record("delayed");
        YYTaskExecutor.execute(delayed, 500);
        YYTaskExecutor.removeTask(delayed);

        Semaphore normalGate = occupy(TaskType.NORMAL);
        Semaphore ioGate = occupy(TaskType.IO);
        Runnable queuedNormal = record("queued normal");
        Runnable queuedIo = record("queued io");
        YYTaskExecutor.execute(queuedNormal);
        YYTaskExecutor.execute(queuedIo, TaskType.IO);
        YYTaskExecutor.removeTask(queuedNormal);
        YYTaskExecutor.removeTask(queuedIo);
        YYTaskExecutor.execute(record("after"));
        YYTaskExecutor.execute(record("after"), TaskType.IO);
        normalGate.release(CORE);
        ioGate.release(CORE);
        // Lets the removed delayed task's 500 ms pass, so it would have fired had it stayed.
        idleFor(1000);
        waitUntil(() -> events.stream().filter(event -> event.startsWith("after@")).count() == 2);
        // Exactly two events shows neither removed task ran.
        assertEquals(2, events.size());
    }

    @Test
    public void aQueueRunsOneTaskAtATimeInTheOrderAdded() throws Exception {
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        AtomicInteger running = new AtomicInteger();
        List<String> callbacks = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch firstGate = new CountDownLatch(1);
        Runnable[] tasks = new Runnable[4];
        for (int i = 0; i < tasks.length; i++) {
            String name = "task" + i;
            tasks[i] = () -> {
                events.add(name + (running.incrementAndGet() == 1 ? "" : " alongside another"));
                try {
                    if (name.equals("task0")) {
                        // Holding task0 keeps the queue busy until the other tasks, the re-add and
                        // the removal below are all in place.
                        firstGate.await(5, SECONDS);
                    }
                    Thread.sleep(20);
                } catch (InterruptedException ignore) {
                }
                running.decrementAndGet();
            };
            queue.execute(tasks[i], () -> callbacks.add(name + (YYTaskExecutor.isMainThread() ? "" : " off main")), 0);
        }
        // Adding task1 again while it waits moves it behind task3 and gives it the new callback.
        // It still runs only once.
        queue.execute(tasks[1], () -> callbacks.add("task1 again"), 0);
        queue.removeTask(tasks[2]);
        firstGate.countDown();
        waitUntil(() -> callbacks.size() == 3);
        // No "alongside another" suffix means no two tasks overlapped; task2 was removed before it
        // ran.
        assertEquals(Arrays.asList("task0", "task3", "task1"), events);
        assertEquals(Arrays.asList("task0", "task3", "task1 again"), callbacks);

        // Neither a task that throws nor removing a dispatched head with its delay pending stops
        // the queue.
        events.clear();
        queue.execute(() -> { throw new RuntimeException("queued task failed"); }, 0);
        queue.execute(record("after failure"), 0);
        waitUntil(() -> events.size() == 1);
        Runnable removed = record("removed");
        // This delayed task is at the queue's head when removed, and the task behind it must still
        // run.
        queue.execute(removed, 500);
        queue.execute(record("after removal"), 0);
        queue.removeTask(removed);
        idleFor(1000);
        waitUntil(() -> events.size() == 2);
        assertEquals(Arrays.asList("after failure@YYTask-normal-", "after removal@YYTask-normal-"), events);
    }

    @Test
    public void postsToTheMainThreadAndTellsWhichThreadItIs() throws Exception {
        Runnable cancelled = record("cancelled");
        YYTaskExecutor.postToMainThread(record("now"));
        YYTaskExecutor.postToMainThread(record("later"), 500);
        YYTaskExecutor.postToMainThread(cancelled);
        // Removed before the looper idles, so it never runs; the 500 ms post waits for idleFor.
        YYTaskExecutor.removeRunnableFromMainThread(cancelled);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());
        idleFor(500);
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("now@") && events.get(1).startsWith("later@"));

        // Under Robolectric the test thread is the main thread.
        assertTrue(YYTaskExecutor.isMainThread());
        AtomicReference<Boolean> offMain = new AtomicReference<>();
        Thread other = new Thread(() -> offMain.set(YYTaskExecutor.isMainThread()));
        other.start();
        other.join();
        assertFalse(offMain.get());
    }

    @Test
    public void anIdleRunnableRunsOnceWhenTheMainThreadIdlesOrAfterTenSeconds() {
        AtomicInteger runs = new AtomicInteger();
        YYTaskExecutor.postIdleRunnableToMainThread(runs::incrementAndGet);
        YYTaskExecutor.postToMainThread(record("main work"));
        // Idling after other main work runs the idle runnable once, and the ten-second fallback
        // does not run it again.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, runs.get());
        idleFor(10000);
        assertEquals(1, runs.get());

        YYTaskExecutor.postIdleRunnableToMainThread(runs::incrementAndGet);
        // With no other main work posted, it waits for the fallback: it has not run at 9 s, but
        // has at 10 s.
        idleFor(9000);
        assertEquals(1, runs.get());
        idleFor(1000);
        assertEquals(2, runs.get());

        Runnable cancelled = runs::incrementAndGet;
        YYTaskExecutor.postIdleRunnableToMainThread(cancelled);
        // Removing it cancels both the idle path and the timed path.
        YYTaskExecutor.removeRunnableFromMainThread(cancelled);
        YYTaskExecutor.postToMainThread(record("main work"));
        idleFor(10000);
        assertEquals(2, runs.get());
    }

    @Test
    public void helperPoolsRunOnNamedThreadsAndReportFailures() throws Exception {
        YYTaskExecutorHelper.INSTANCE.getSinglePool().submit(record("single")).get(5, SECONDS);
        assertEquals(Arrays.asList("single@YYTask-single-"), events);

        IllegalStateException failure = new IllegalStateException("submitted task failed");
        // A submitted task keeps its throwable in its Future. afterExecute takes it out of there,
        // so it is still logged.
        Future<?> future = YYTaskExecutorHelper.INSTANCE.getIOThreadPool().submit(() -> { throw failure; });
        waitUntil(() -> future.isDone() && logged(failure));

        FifoPriorityThreadPoolExecutor throwing = new FifoPriorityThreadPoolExecutor(1,
                FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW, "YYTask-throw-");
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // With THROW the worker rethrows the same throwable, which reaches this default handler.
        // The old handler is restored and the pool shut down afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
        try {
            throwing.submit(() -> { throw failure; });
            waitUntil(() -> uncaught.get() == failure);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            throwing.shutdown();
        }
    }
}
