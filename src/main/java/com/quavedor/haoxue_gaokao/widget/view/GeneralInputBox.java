/*
 * Text field wrapped in a styled box that shows three states: EMPTY, EDITING while focused, and
 * DONE when focus leaves with text present. Focus changes on the inner EditText pick the state,
 * and changeState sets the text color and background. updateClearButton then shows or hides the
 * clear button and picks its icon. Focus given to the outer layout is passed on to the EditText,
 * and clearing the text returns the box to EDITING.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;

public class GeneralInputBox extends RelativeLayout implements View.OnClickListener {

    /**
     * setNextFocusForwardId exists only from API 11, so older systems fall back to
     * next-focus-down.
     */
    private static final boolean NEWER_THAN_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * From the enableClear attribute, default true; when false the clear button stays hidden.
     */
    private boolean enableClear;

    public GeneralInputBox(Context context) {
        this(context, null);
    }

    public GeneralInputBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.general_input_layout, this);

        inputBox = (EditText) findViewById(R.id.input_box);
        clearButton = findViewById(R.id.clear_button);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GeneralInputBox);
        inputBox.setHint(a.getString(R.styleable.GeneralInputBox_hint));
        enableClear = a.getBoolean(R.styleable.GeneralInputBox_enableClear, true);
        a.recycle();
        inputBox.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean empty = inputBox.getText().toString().isEmpty();
                // Focus always means EDITING; on focus loss, e.g. with text "abc", the box becomes
                // DONE, and with no text it returns to EMPTY.
                InputState nextState = hasFocus ? InputState.EDITING : (empty ? InputState.EMPTY : InputState.DONE);
                changeState(nextState);
            }
        });
        inputBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit only refreshes the clear button, with the EDITING icon, leaving colors
                // and background to the focus listener.
                updateClearButton(InputState.EDITING);
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hands focus to the inner field, so focusing the box makes it editable.
                inputBox.requestFocus();
            }
        });
        clearButton.setOnClickListener(this);
        // Sets the initial EMPTY styling and hides the clear button for the empty field.
        changeState(InputState.EMPTY);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (R.id.clear_button == id) {
            // Focus is taken before clearing so the box ends in EDITING styling, with the clear
            // button hidden because the text is now empty.
            inputBox.requestFocus();
            inputBox.setText("");
            changeState(InputState.EDITING);
        }
    }

    /**
     * Unlike the clear button, reset leaves focus alone and forces EMPTY styling.
     */
    public void reset() {
        inputBox.setText("");
        changeState(InputState.EMPTY);
    }

    public String getInputText() {
        // Leading and trailing spaces are dropped, so whitespace-only input returns an empty
        // string.
        return inputBox.getText().toString().trim();
    }

    public final void setHint(int hint) {
        inputBox.setHint(hint);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorAction) {
        inputBox.setOnEditorActionListener(onEditorAction);
    }

    public void setInputType(int inputType) {
        inputBox.setInputType(inputType);
    }

    public void setImeOptions(int imeOptions) {
        inputBox.setImeOptions(imeOptions);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setNextFocusDownId(int nextFocusDownId) {
        if (NEWER_THAN_HONEYCOMB) {
            inputBox.setNextFocusForwardId(nextFocusDownId);
        } else {
            inputBox.setNextFocusDownId(nextFocusDownId);
        }
    }

    private void updateClearButton(InputState nextState) {
        if (enableClear) {
            // The button shows only when clearing is enabled and there is text; a state other than
            // EDITING or DONE keeps the current icon.
            boolean empty = inputBox.getText().toString().isEmpty();
            if (!empty) {
                clearButton.setVisibility(View.VISIBLE);
                switch (nextState) {
                    case EDITING:
                        clearButton.setBackgroundResource(R.drawable.icon_clear);
                        break;
                    case DONE:
                        clearButton.setBackgroundResource(R.drawable.icon_clear_done);
                        break;
                }
                return;
            }
        }
        clearButton.setVisibility(View.GONE);
    }

    private void changeState(InputState nextState) {
        switch (nextState) {
            case EDITING:
                inputBox.setTextColor(getResources().getColor(R.color.font_color_blue));
                setBackgroundResource(R.drawable.input_background_focused);
                break;
            case DONE:
                inputBox.setTextColor(getResources().getColor(R.color.font_color_white));
                setBackgroundResource(R.drawable.input_background_done);
                break;
            case EMPTY:
                inputBox.setTextColor(getResources().getColor(R.color.font_color_blue));
                setBackgroundResource(R.drawable.input_background_normal);
                break;
        }
        updateClearButton(nextState);
    }

    private EditText inputBox;
    private View clearButton;

    enum InputState {
        EMPTY,
        EDITING,
        DONE
    }
}
