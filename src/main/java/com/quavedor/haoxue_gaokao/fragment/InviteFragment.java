/*
 * Lets the user invite others to study a course. The user enters a name, the server returns share
 * content for that name and course, and the content is copied once per SnsUtil platform and handed
 * to SnsUtil.postShare. The course arrives through the arguments set by show; onCreate reads it,
 * and both onCreateView and the invite request need it. One onClick serves the invite button and
 * the two buttons that open and close the rules panel, and the keyboard's send action reuses the
 * invite button.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.ShareContent;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class InviteFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = InviteFragment.class.getSimpleName();

    private View rootView;
    private EditText nameInput;
    private View inviteButton;
    private View rulePanel;
    private View showRuleButton, hideRuleButton;

    private static final String ARGS_KEY_COURSE = "course";
    private Course course;

    /**
     * Adds the fragment on top of whatever is already in fragment_container instead of replacing
     * it. The course is stored as a Parcelable argument so a recreated fragment can read it again.
     */
    public static void show(FragmentActivity activity, Course course) {
        Fragment fragment = new InviteFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_COURSE, course);
        fragment.setArguments(args);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment, TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments course stays null. onCreateView reads course.name, so the fragment
        // needs to be created through show.
        Bundle args = getArguments();
        if (null != args) {
            course = args.getParcelable(ARGS_KEY_COURSE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invite, null);
        nameInput = (EditText) rootView.findViewById(R.id.name_input);
        inviteButton = rootView.findViewById(R.id.invite_button);
        rulePanel = rootView.findViewById(R.id.activity_description);
        showRuleButton = rootView.findViewById(R.id.show_rule_button);
        hideRuleButton = rootView.findViewById(R.id.hide_rule_button);
        inviteButton.setOnClickListener(this);
        showRuleButton.setOnClickListener(this);
        hideRuleButton.setOnClickListener(this);
        // Only the send action is consumed. For any other action it returns false, so the editor's
        // default handling still runs.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    hideSoftKeyboard();
                    // performClick goes through onClick, so the keyboard path runs the same
                    // empty-name check as a tap.
                    inviteButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        // The rules start collapsed, with only the show button visible until it is tapped.
        rulePanel.setVisibility(View.GONE);
        hideRuleButton.setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.course_label)).setText("『" + course.name + "』");
        return rootView;
    }

    /**
     * Closes the soft keyboard attached to the name field's window before the invite runs.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // Showing the rules also reveals the hide button, and hiding them hides it again, so the
        // two stay in step.
        switch (v.getId()) {
            case R.id.show_rule_button:
                rulePanel.setVisibility(View.VISIBLE);
                hideRuleButton.setVisibility(View.VISIBLE);
                break;
            case R.id.invite_button:
                inviteToStudyTogether();
                break;
            case R.id.hide_rule_button:
                rulePanel.setVisibility(View.GONE);
                hideRuleButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void inviteToStudyTogether() {
        // The name is trimmed, so input made only of spaces counts as empty. It then only shows a
        // toast and sends no request.
        String userName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            ToastUtil.show("你的大名嘞!?");
        } else {
            ProgressUtil.show(getActivity(), "");
            NetApi.getInvitationContent(userName, course.course_id, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol result) {
                    ShareContent shareContent = JsonUtil.json2Bean(result.info, ShareContent.class);
                    if (shareContent == null) {
                        ToastUtil.show("邀请失败!");
                    } else {
                        // Builds one ShareContent per value of SnsUtil.Platform. Each is a copy of
                        // the server's title, brief, image and link, tagged with that platform's
                        // enum name, so three platforms give an array of three.
                        List<ShareContent> shareContentList = new ArrayList<>();
                        for (SnsUtil.Platform platform : SnsUtil.Platform.values()) {
                            ShareContent platformContent = new ShareContent();
                            platformContent.title = shareContent.title;
                            platformContent.brief = shareContent.brief;
                            platformContent.image = shareContent.image;
                            platformContent.link = shareContent.link;
                            platformContent.sns_platform = platform.name();
                            shareContentList.add(platformContent);
                        }
                        SnsUtil.postShare(getActivity(), null, null,
                                shareContentList.toArray(new ShareContent[shareContentList.size()]));
                    }
                    // On success the dialog closes after the share is posted or the failure toast
                    // is shown. The failure path closes it before its toast.
                    ProgressUtil.dismiss();
                }

                @Override
                public void onFailure(CommonProtocol result) {
                    ProgressUtil.dismiss();
                    ToastUtil.show("邀请失败!");
                }
            });
        }
    }
}
