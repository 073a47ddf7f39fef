/*
 * Title bar inflated from a layout with a caption, a navigator text at the start and an optional
 * action button, set up from XML attributes in the constructor. Clicks on the navigator or action
 * button go to listeners set with setTitleBarOnClickListener. Without a navigator listener, a
 * click on the navigator calls onBackPressed when the context is an Activity.
 */
package com.quavedor.haoxue_gaokao.widget.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

    /**
     * setBackground exists only from API 16, so older systems use setBackgroundDrawable.
     */
    private static final boolean NEWER_THAN_JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Lets the standard android:background be read as a color at index 0 of the TypedArray.
     */
    private static final int[] ATTRS = {
            android.R.attr.background
    };

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.title_bar_layout, this);

        title = (TextView) findViewById(R.id.title_bar_title);
        navigator = (TextView) findViewById(R.id.title_bar_navigator);
        actionButton = (TextView) findViewById(R.id.title_bar_action_button);

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // Falls back to the default color field when the attribute is absent.
        backgroundColor = a.getColor(0, backgroundColor);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        hideNavigatorIcon = a.getBoolean(R.styleable.TitleBar_tbWithoutIcon, false);
        // The action button is hidden unless tbWithoutAction is set to false.
        hideActionButton = a.getBoolean(R.styleable.TitleBar_tbWithoutAction, true);
        title.setText(a.getString(R.styleable.TitleBar_tbCaption));
        navigator.setText(a.getString(R.styleable.TitleBar_tbReturnText));

        Drawable drawable = a.getDrawable(R.styleable.TitleBar_tbIcon);
        // Hiding clears every compound drawable on the navigator, including any set in the layout
        // file; with no tbIcon the layout's own drawable stays.
        if (hideNavigatorIcon) {
            navigator.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (null != drawable) {
            navigator.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        if (hideActionButton) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            // The side text color and panel are read only when the action button is shown.
            actionTextColor = a.getColor(R.styleable.TitleBar_tbSideTextColor, actionTextColor);
            actionButton.setTextColor(actionTextColor);
            actionButton.setText(a.getString(R.styleable.TitleBar_tbSideText));

            drawable = a.getDrawable(R.styleable.TitleBar_tbPanel);
            if (null != drawable) {
                compatibleSetBackground(actionButton, drawable);
            }
        }

        a.recycle();
        navigator.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // The background is set as a plain color last, replacing whatever the superclass
        // constructor applied from android:background.
        setBackgroundColor(backgroundColor);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatibleSetBackground(View background, Drawable drawable) {
        if (NEWER_THAN_JELLY_BEAN) {
            background.setBackground(drawable);
        } else {
            background.setBackgroundDrawable(drawable);
        }
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setActionLabel(String actionLabel) {
        actionButton.setText(actionLabel);
    }

    /**
     * Returns the action button view, so callers can change its visibility or style.
     */
    public View getActionLabel() {
        return actionButton;
    }

    /**
     * Either listener may be null: a null navigator listener falls back to onBackPressed, and a
     * null action listener makes action clicks do nothing.
     */
    public void setTitleBarOnClickListener(
            View.OnClickListener navigatorOnClickListener, View.OnClickListener actionOnClickListener) {
        this.navigatorOnClickListener = navigatorOnClickListener;
        this.actionOnClickListener = actionOnClickListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_navigator:
                if (null != navigatorOnClickListener) {
                    navigatorOnClickListener.onClick(view);
                } else {
                    Context context = getContext();
                    if (context instanceof Activity) {
                        ((Activity) context).onBackPressed();
                    }
                }
                break;
            case R.id.title_bar_action_button:
                if (null != actionOnClickListener) {
                    actionOnClickListener.onClick(view);
                }
                break;
        }
    }

    private TextView title;
    private TextView navigator;
    private TextView actionButton;
    private boolean hideNavigatorIcon;
    private boolean hideActionButton;

    private View.OnClickListener navigatorOnClickListener;
    private View.OnClickListener actionOnClickListener;

    /**
     * ARGB defaults for the action text and the bar background when the attributes are absent.
     */
    private int actionTextColor = 0xcc53d5de;
    private int backgroundColor = 0xff2bcad9;
}
