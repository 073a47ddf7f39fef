/*
 * Fragment with no behaviour of its own.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.support.v4.app.Fragment;

public class OrderFragment extends Fragment {
}
