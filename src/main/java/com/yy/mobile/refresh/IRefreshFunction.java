/*
 * Contract for pull-to-refresh: toggle it, check or stop a refresh, and set its view creator.
 */
package com.yy.mobile.refresh;

/**
 * <p>下拉刷新接口</p>
 */
public interface IRefreshFunction {
    void setRefreshEnable(boolean refreshEnable);

    boolean isRefreshing();

    void stopRefresh();

    void setRefreshCreator(RefreshViewCreator refreshCreator);
}
