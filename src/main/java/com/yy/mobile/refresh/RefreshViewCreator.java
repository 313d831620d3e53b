package com.yy.mobile.refresh;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>刷新视图创建者</p>
 */
public abstract class RefreshViewCreator {
    /**
     * 获取顶部刷新视图
     *
     * @param context 上下文
     * @param parent  父视图
     */
    public abstract View getRefreshView(Context context, ViewGroup parent);

    /**
     * 下拉滑动过程中回调 <br>
     * 你可以在这里根据刷新的状态做出对应的动画
     * @param currentDragHeight     当前下拉的距离
     * @param refreshViewHeight     刷新 View 的高度
     * @param currentRefreshStatus  当前下拉刷新的状态
     */
    public abstract void onPull(int currentDragHeight, int refreshViewHeight, int currentRefreshStatus);

    /**
     * 刷新中
     */
    public abstract void onRefreshing();

    /**
     * 停止刷新
     */
    public abstract void onStopRefresh();
}
