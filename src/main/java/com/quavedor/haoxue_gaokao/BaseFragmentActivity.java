package com.quavedor.haoxue_gaokao;

import android.support.v4.app.FragmentActivity;

/**
 * The base of the screens that host support fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
}
