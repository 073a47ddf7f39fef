/*
 * Callback for reporting a fragment change by its tag.
 */
package com.quavedor.haoxue_gaokao.fragment;

public interface OnFragmentChangeCallback {
    void onFragmentChanged(String tag);
}
