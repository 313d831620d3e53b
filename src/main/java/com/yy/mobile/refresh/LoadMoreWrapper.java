package com.yy.mobile.refresh;

/**
 * The load-more footer's side of a list: it calls its listener when more is wanted.
 */
public class LoadMoreWrapper {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
