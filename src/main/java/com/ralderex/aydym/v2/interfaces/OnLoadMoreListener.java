/*
 * Single-method callback invoked to fetch the next page of a list.
 */
package com.ralderex.aydym.v2.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
