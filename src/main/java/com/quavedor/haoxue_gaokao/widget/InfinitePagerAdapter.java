package com.quavedor.haoxue_gaokao.widget;

/**
 * A pager adapter that repeats its pages endlessly; the real count is the number of distinct
 * pages.
 */
public interface InfinitePagerAdapter {
    int getRealCount();
}
