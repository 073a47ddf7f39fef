/*
 * Declares a screen with no behavior beyond what BaseActivity provides.
 */
package com.quavedor.haoxue_gaokao.activity;

import com.quavedor.haoxue_gaokao.BaseActivity;

public class VideoActivity extends BaseActivity {
}
