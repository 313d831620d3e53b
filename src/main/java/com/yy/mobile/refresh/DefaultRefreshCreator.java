/*
 * Builds the pull-to-refresh header view and switches its ImageView between a pulling and a
 * loading frame animation as the refresh status changes. getRefreshView must run first, because it
 * inflates the header and sets mRefreshIv, which every callback uses. onPull, onRefreshing and
 * onStopRefresh all go through statusChanged, which acts only when the status differs from the
 * last one it saw.
 */
package com.yy.mobile.refresh;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.yy.mobile.framework.R;
import com.yy.mobile.util.log.MLog;

/**
 * <p>默认的刷新视图创建者</p>
 */
public class DefaultRefreshCreator extends RefreshViewCreator {
    private static final String TAG = "DefaultRefreshCreator";
    private ImageView mRefreshIv;

    @Override
    public View getRefreshView(Context context, ViewGroup parent) {
        View viewRoot = LayoutInflater.from(context).inflate(R.layout.layout_refresh_header_view, parent, false);
        mRefreshIv = viewRoot.findViewById(R.id.refresh_iv);
        mRefreshIv.setImageResource(R.drawable.pulling_animation_list);
        return viewRoot;
    }

    @Override
    public void onPull(int currentDragHeight, int refreshViewHeight, int currentRefreshStatus) {
        statusChanged(currentRefreshStatus);
    }

    /**
     * Starts at -1 so the first status reported is always treated as a change; a repeated status,
     * such as many onPull calls while 34 stays current, does nothing.
     */
    private int mCurrentRefreshStatus = -1;

    private void statusChanged(int currentRefreshStatus) {
        if (mCurrentRefreshStatus != currentRefreshStatus) {
            MLog.info(TAG, "statusChanged : " + currentRefreshStatus);
            // Statuses 34 and 51 show and start the pulling animation. Every other status,
            // including 68 from onRefreshing, stops it and switches to the loading animation.
            if (currentRefreshStatus == 34) {
                ((AnimationDrawable) mRefreshIv.getDrawable()).stop();
                mRefreshIv.setImageResource(R.drawable.pulling_animation_list);
                ((AnimationDrawable) mRefreshIv.getDrawable()).start();
            } else if (currentRefreshStatus == 51) {
                mRefreshIv.setImageResource(R.drawable.pulling_animation_list);
                ((AnimationDrawable) mRefreshIv.getDrawable()).start();
            } else {
                ((AnimationDrawable) mRefreshIv.getDrawable()).stop();
                mRefreshIv.setImageResource(R.drawable.loading_animation_list);
            }
            mCurrentRefreshStatus = currentRefreshStatus;
        }
    }

    @Override
    public void onRefreshing() {
        MLog.info(TAG, "onRefreshing : ");
        statusChanged(68);
    }


    @Override
    public void onStopRefresh() {
        MLog.info(TAG, "onStopRefresh : ");
        // Passing 51 restarts the pulling animation unless 51 was already current, and the next
        // line then stops it, so the header ends still and a later onPull with 51 is skipped as
        // unchanged.
        statusChanged(51);
        ((AnimationDrawable) mRefreshIv.getDrawable()).stop();
    }
}
