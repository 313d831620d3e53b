/*
 * Checks which animation list the refresh header's ImageView shows, and whether it runs, as the
 * creator goes through pull, refreshing and stop. The two lists are told apart by the centre
 * colour of their first frame, so the test first makes sure those colours differ.
 */
package com.yy.mobile.refresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.yy.mobile.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultRefreshCreatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The colour at the centre of a list's first frame: it tells the pulling and loading lists apart. */
    private static int firstFrameColor(Object list) {
        return ((BitmapDrawable) ((AnimationDrawable) list).getFrame(0)).getBitmap().getPixel(16, 16);
    }

    @Test
    public void headerFollowsThePullRefreshingAndStop() {
        int pulling = firstFrameColor(context.getDrawable(R.drawable.pulling_animation_list));
        int loading = firstFrameColor(context.getDrawable(R.drawable.loading_animation_list));
        assertNotEquals(pulling, loading);

        DefaultRefreshCreator creator = new DefaultRefreshCreator();
        ImageView iv = creator.getRefreshView(context, new FrameLayout(context)).findViewById(R.id.refresh_iv);
        // Freshly inflated, the header already shows the pulling list.
        assertEquals(pulling, firstFrameColor(iv.getDrawable()));

        // A pull starts the pulling animation. A further pull keeps the very same drawable
        // instance rather than setting a new one.
        creator.onPull(10, 100, 34);
        AnimationDrawable shown = (AnimationDrawable) iv.getDrawable();
        assertEquals(pulling, firstFrameColor(shown));
        assertTrue(shown.isRunning());
        creator.onPull(20, 100, 34);
        assertSame(shown, iv.getDrawable());

        // Refreshing swaps in the loading list.
        creator.onRefreshing();
        assertEquals(loading, firstFrameColor(iv.getDrawable()));

        // Pulling again after refreshing brings back the pulling list, running.
        creator.onPull(120, 100, 51);
        assertEquals(pulling, firstFrameColor(iv.getDrawable()));
        assertTrue(((AnimationDrawable) iv.getDrawable()).isRunning());

        creator.onRefreshing();
        // Stopping leaves the pulling list in place but no longer running.
        creator.onStopRefresh();
        assertEquals(pulling, firstFrameColor(iv.getDrawable()));
        assertFalse(((AnimationDrawable) iv.getDrawable()).isRunning());
    }
}
