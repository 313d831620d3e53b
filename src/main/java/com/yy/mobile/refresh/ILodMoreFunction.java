/*
 * Contract for load-more support: toggling it, checking or stopping a load, supplying its layout
 * or view, and registering the load listener.
 */
package com.yy.mobile.refresh;

import android.support.annotation.LayoutRes;
import android.view.View;

public interface ILodMoreFunction {
    void setLoadMoreEnble(boolean loadMoreEnble);

    boolean isLoading();

    void stopLoad();

    void setLoadMoreLayoutId(@LayoutRes int layoutRes);

    void setLoadMoreView(View loadMoreView);

    void setOnLoadMoreListener(LoadMoreWrapper.OnLoadMoreListener onLoadMoreListener);
}
