package com.yy.mobile.util.taskexecutor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * destroy shuts YYTaskExecutor's shared pools for the rest of the JVM, so it has a class, and
 * with surefire's reuseForks=false a JVM, of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorDestroyTest {

    @Test
    public void afterDestroyANewTaskDoesNotRun() throws Exception {
        YYTaskExecutor.destroy();
        AtomicBoolean ran = new AtomicBoolean();
        YYTaskExecutor.execute(() -> ran.set(true));
        YYTaskExecutor.execute(() -> ran.set(true), YYTaskExecutor.TaskType.IO);
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertFalse(ran.get());
    }
}
