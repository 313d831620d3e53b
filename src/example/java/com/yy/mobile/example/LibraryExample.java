/*
 * Walks through the library the way an app would under Robolectric and prints each result: a
 * background task with a main-thread callback, two tasks on a serial queue, the refresh header
 * through pull, refreshing and stop, and GIF bytes parsed to a drawable. Callbacks posted to the
 * main looper run only when the test idles it. So each step that waits on a latch loops in
 * awaitOnMain before the next step begins.
 */
package com.yy.mobile.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.yy.mobile.framework.R;
import com.yy.mobile.image.YYGifDrawableParser;
import com.yy.mobile.refresh.DefaultRefreshCreator;
import com.yy.mobile.util.taskexecutor.IQueueTaskExecutor;
import com.yy.mobile.util.taskexecutor.YYTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/**
 * Uses the library as an app would, under Robolectric (the device's stand-in), and prints what
 * each call gave back. Run it with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /** A 2x2 GIF of two frames, red then blue. */
    private static final String GIF_HEX = "47494638396102000200f10000ff00000000ff00000000000021f904000a0000002c"
            + "0000000002000200000204044110050021f904000a0000002c00000000020002000002040cc33005003b";

    /** Lets the main thread run what was posted to it until the latch opens. */
    private static void awaitOnMain(CountDownLatch latch) throws InterruptedException {
        // The latch is opened by callbacks posted to the main looper, which runs them only inside
        // idle(). The short sleep gives the pool threads time to post them, and the loop never
        // ends if a callback is never posted.
        while (latch.getCount() > 0) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String thread() {
        return Thread.currentThread().getName() + (YYTaskExecutor.isMainThread() ? " (main thread)" : "");
    }

    /** The colour at the centre of a list's first frame: it tells the pulling and loading lists apart. */
    private static int firstFrameColor(Drawable list) {
        // Assumes an AnimationDrawable whose first frame is a BitmapDrawable at least 17 pixels on
        // each side.
        return ((BitmapDrawable) ((AnimationDrawable) list).getFrame(0)).getBitmap().getPixel(16, 16);
    }

    private static String shown(ImageView iv) {
        // A fresh copy of the pulling list gives the colour to compare against; any other
        // first-frame colour is reported as loading.
        Drawable pulling = iv.getContext().getDrawable(R.drawable.pulling_animation_list);
        return (firstFrameColor(iv.getDrawable()) == firstFrameColor(pulling) ? "pulling" : "loading")
                + " animation, running: " + ((AnimationDrawable) iv.getDrawable()).isRunning();
    }

    @Test
    public void run() throws Exception {
        CountDownLatch callback = new CountDownLatch(1);
        YYTaskExecutor.execute(() -> System.out.println("background task ran on " + thread()),
                () -> {
                    System.out.println("its callback ran on " + thread());
                    callback.countDown();
                });
        awaitOnMain(callback);

        // Counts the two queue callbacks, one per task, so the wait ends only after both tasks
        // have run.
        CountDownLatch queueDone = new CountDownLatch(2);
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        for (String name : new String[]{"first", "second"}) {
            queue.execute(() -> System.out.println("queue task " + name + " ran on " + thread()),
                    queueDone::countDown, 0);
        }
        awaitOnMain(queueDone);

        Context context = RuntimeEnvironment.getApplication();
        DefaultRefreshCreator header = new DefaultRefreshCreator();
        ImageView iv = header.getRefreshView(context, new FrameLayout(context)).findViewById(R.id.refresh_iv);
        System.out.println("refresh header inflated: " + shown(iv));
        header.onPull(40, 120, 34);
        System.out.println("after onPull(status 34): " + shown(iv));
        header.onRefreshing();
        System.out.println("after onRefreshing: " + shown(iv));
        header.onStopRefresh();
        System.out.println("after onStopRefresh: " + shown(iv));

        // Each pair of hex digits becomes one byte, so the array is half the string's length.
        // Pairs above "7f" wrap negative through the cast, so "80" gives -128.
        byte[] gif = new byte[GIF_HEX.length() / 2];
        for (int i = 0; i < gif.length; i++) {
            gif[i] = (byte) Integer.parseInt(GIF_HEX.substring(2 * i, 2 * i + 2), 16);
        }
        Drawable parsed = new YYGifDrawableParser(true).parse(gif);
        System.out.println("GIF parsed to " + parsed.getClass().getSimpleName() + ", "
                + parsed.getIntrinsicWidth() + "x" + parsed.getIntrinsicHeight());
        // The parser test expects a white ColorDrawable here rather than an exception.
        System.out.println("null parsed to " + new YYGifDrawableParser(true).parse(null).getClass().getSimpleName());
    }
}
