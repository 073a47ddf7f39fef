package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

/**
 * A web page under a title bar: the URL comes as "jump_to" and the title as "title", the extras
 * that JumpTo and JumpToAction send.
 */
public class WebViewActivity extends BaseActivity {
    private static final String PARAM_KEY_URL = "jump_to";
    private static final String PARAM_KEY_TITLE = "title";

    private WebView webView;

    /**
     * extras, when given, go along with the page; a request code opens it for a result.
     */
    public static void showWebView(Activity activity, String title, String url, Bundle extras, Integer requestCode) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(PARAM_KEY_TITLE, title);
        intent.putExtra(PARAM_KEY_URL, url);
        if (requestCode != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Intent intent = getIntent();
        ((TitleBar) findViewById(R.id.web_title)).setTitle(intent.getStringExtra(PARAM_KEY_TITLE));
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra(PARAM_KEY_URL));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
