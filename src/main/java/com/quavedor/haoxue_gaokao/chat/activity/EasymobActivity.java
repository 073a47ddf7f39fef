package com.quavedor.haoxue_gaokao.chat.activity;

import com.quavedor.haoxue_gaokao.BaseActivity;

/**
 * The base of the chat screens.
 */
public class EasymobActivity extends BaseActivity {
}
