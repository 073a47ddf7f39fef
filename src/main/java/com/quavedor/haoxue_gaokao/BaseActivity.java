package com.quavedor.haoxue_gaokao;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens (AppCompat, for its dialogs and widgets).
 */
public class BaseActivity extends AppCompatActivity {
}
