/*
 * Confirm-style dialog whose title, body, button texts, optional input field and confirm tag are
 * stored by setters and applied to the inflated layout in onCreate. An empty title, body or cancel
 * text hides that view. The cancel button always dismisses; the enter button goes to the supplied
 * click listener, or dismisses when none is set.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

    private View.OnClickListener onClickListener;
    private TextView enter;
    private TextView cancel;
    private String enterContent;
    private String cancelContent;
    private String content;
    private String titleContent;
    private TextView title;
    private TextView contentView;
    private String editHint;
    private EditText editText;
    private boolean enableInput;
    private Object confirmTag;
    private View footerDivider;
    private View headerDivider;

    public CustomDialog(Context context) {
        super(context, R.style.dialog);
    }

    public CustomDialog(Context context, View.OnClickListener onClickListener) {
        super(context, R.style.dialog);
        this.onClickListener = onClickListener;
    }

    /**
     * Values set here are only read in onCreate, so setters must be called before the dialog is
     * first shown.
     */
    public void setTitle(String content) {
        titleContent = content;
    }

    public void setDialogBody(String content) {
        this.content = content;
    }

    public void setCancelText(String content) {
        cancelContent = content;
    }

    public void setEnterText(String content) {
        enterContent = content;
    }

    public void enableInput() {
        this.enableInput = true;
    }

    /**
     * Returns null until onCreate has inflated the layout.
     */
    public EditText getEditText() {
        return editText;
    }

    public void setEditTextHint(String hint) {
        this.editHint = hint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps cannot close it; only the buttons or the caller can.
        this.setCancelable(false);
        setContentView(R.layout.dialog_layout);
        enter = (TextView) findViewById(R.id.dialog_enter);
        cancel = (TextView) findViewById(R.id.dialog_cancel);
        title = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.dialog_body_text);
        editText = (EditText) findViewById(R.id.dialog_edit_input);
        editText.setHint(editHint);
        // The input field is hidden unless enableInput was called beforehand.
        editText.setVisibility(this.enableInput ? View.VISIBLE : View.GONE);
        footerDivider = findViewById(R.id.footer_divider);

        // The enter text is set even when null or empty, so the enter button stays visible.
        enter.setText(enterContent);
        if (!TextUtils.isEmpty(cancelContent)) {
            cancel.setText(cancelContent);
        } else {
            // With no cancel text the divider goes too, leaving a single enter button.
            footerDivider.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(this.content)) {
            contentView.setText(this.content);
        } else {
            contentView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(titleContent)) {
            title.setText(titleContent);
        } else {
            title.setVisibility(View.GONE);
        }
        // The tag rides on the enter view so the listener can read it with v.getTag().
        enter.setTag(confirmTag);
        enter.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                dismiss();
                break;
            case R.id.dialog_enter:
                // A listener replaces the default dismiss, so it must dismiss the dialog itself
                // when done.
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                } else {
                    dismiss();
                }
                break;
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setConfirmTag(Object confirmTag) {
        this.confirmTag = confirmTag;
    }
}
