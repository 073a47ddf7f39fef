/*
 * Shows a feedback entry screen whose title, hint, footer text and submit action all come from a
 * caller-supplied delegate. show stores the delegate in a static field before starting the screen,
 * onCreate reads it to fill the views, and the submit button hands the typed text to it. The field
 * is cleared once the screen finishes.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;

public class FeedbackActivity extends BaseActivity{

    private EditText feedbackInput;
    private TextView footTip;

    /**
     * Static because an interface object cannot travel in the Intent; show must set it before the
     * activity starts, since onCreate reads it.
     */
    static FeedbackDelegate feedbackDelegate;
    public static void show(Activity activity,FeedbackDelegate feedbackDelegate){
        // With a request code of -1, startActivityForResult delivers no result, so the screen
        // opens as with a plain start.
        show(activity,feedbackDelegate,-1);
    }
    public static void show(Activity activity,FeedbackDelegate feedbackDelegate,int requestCode){
        Intent intent = new Intent(activity,FeedbackActivity.class);
        FeedbackActivity.feedbackDelegate = feedbackDelegate;
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackInput = (EditText) findViewById(R.id.feedback_input);
        footTip = (TextView) findViewById(R.id.footer_tip);
        ((TitleBar)findViewById(R.id.feedback_title)).setTitle(feedbackDelegate.title());
        String hint = feedbackDelegate.hint();
        Spanned foot = feedbackDelegate.foot();
        // An empty hint or footer leaves the layout's own text in place.
        if (!TextUtils.isEmpty(hint)) {
            feedbackInput.setHint(hint);
        }
        if (!TextUtils.isEmpty(foot)) {
            footTip.setText(foot);
        }
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate receives the activity along with the text and handles the rest;
                // this screen does not close itself after submit.
                feedbackDelegate.onSubmit(FeedbackActivity.this,feedbackInput.getText().toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the static field does not keep the delegate alive after the screen closes; a
        // screen that is recreated keeps it.
        if (isFinishing()) {
            feedbackDelegate = null;
        }
    }


    public interface FeedbackDelegate{
        String title();
        String hint();
        Spanned foot();
        void onSubmit(Activity activity,String feedback);
    }
}
