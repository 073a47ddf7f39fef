/*
 * Shows the signed-in user's "me" page: a header with nickname, tag, course and teacher counts,
 * avatar and wallet balance, plus unread-message badges and a set of entries that open other
 * screens. Data is loaded from lifecycle callbacks. onStart requests user info and balance, and
 * onResume polls for new messages. Each request fills only its own views in its success callback,
 * and empty failure callbacks leave the views as they were. onClick sends each tap to a target
 * screen by view id. The course-exchange entry opens an input dialog that posts a code and shows a
 * progress indicator while it waits.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AdAppListActivity;
import com.quavedor.haoxue_gaokao.activity.EventListActivity;
import com.quavedor.haoxue_gaokao.activity.InvitationRecordActivity;
import com.quavedor.haoxue_gaokao.delegate.MessageListActivity;
import com.quavedor.haoxue_gaokao.activity.MyCourseActivity;
import com.quavedor.haoxue_gaokao.activity.ProfileActivity;
import com.quavedor.haoxue_gaokao.activity.SettingsActivity;
import com.quavedor.haoxue_gaokao.activity.SubscribeActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherListActivity;
import com.quavedor.haoxue_gaokao.activity.TradeRecordActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.notification.MessageManager;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomDialog;
import com.quavedor.haoxue_gaokao.widget.view.viewpagerindicator.FixedTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends Fragment implements View.OnClickListener {
    public static final int DOWNLOADING_PAGE_INDEX = 2;

    private static FixedTabPageIndicator indicator;
    private ViewPager pager;
    private List<TabFragmentDelegate> fragmentDelegates = new ArrayList<>();

    private View rootView;
    private View invitationIndicator;
    private View messageIndicator;
    private TextView nickname;
    private TextView introduce;
    private TextView learnedCount;
    private TextView followingCount;
    private SimpleDraweeView avatar;
    private TextView learnedNum;
    private TextView collectedNum;
    private UserInfo userInfo;
    private TextView balancePanel;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent; the returned view is attached by the fragment manager.
        rootView = inflater.inflate(R.layout.fragment_me, null);
        nickname = (TextView) rootView.findViewById(R.id.nickname);
        introduce = (TextView) rootView.findViewById(R.id.introduce);
        learnedCount = (TextView) rootView.findViewById(R.id.learned_count);
        followingCount = (TextView) rootView.findViewById(R.id.following_count);
        balancePanel = (TextView) rootView.findViewById(R.id.balance);

        avatar = (SimpleDraweeView) rootView.findViewById(R.id.avatar);
        // The avatar and every row registered below share this fragment as their listener, and
        // onClick tells them apart by id; header text views get no listener and do nothing when
        // tapped.
        avatar.setOnClickListener(this);
        rootView.findViewById(R.id.settings).setOnClickListener(this);
        collectedNum = (TextView) rootView.findViewById(R.id.my_collect_count);
        // Both badges start in their layout state and are shown or hidden only in onResume.
        messageIndicator = rootView.findViewById(R.id.message_indicator);
        invitationIndicator = rootView.findViewById(R.id.invitation_message_indicator);
        rootView.findViewById(R.id.my_learned).setOnClickListener(this);
        rootView.findViewById(R.id.my_collect).setOnClickListener(this);
        rootView.findViewById(R.id.my_download).setOnClickListener(this);
        rootView.findViewById(R.id.my_purchased).setOnClickListener(this);
        rootView.findViewById(R.id.subscription).setOnClickListener(this);
        rootView.findViewById(R.id.attentive_teacher).setOnClickListener(this);
        rootView.findViewById(R.id.ad_item).setOnClickListener(this);
        rootView.findViewById(R.id.message_button).setOnClickListener(this);
        rootView.findViewById(R.id.recharge_record).setOnClickListener(this);
        rootView.findViewById(R.id.activity_item).setOnClickListener(this);
        rootView.findViewById(R.id.invitation_history).setOnClickListener(this);
        rootView.findViewById(R.id.exchange_course).setOnClickListener(this);

        return rootView;
    }

    /**
     * onStart runs every time the fragment becomes visible again, so profile and balance are
     * fetched again on each return. The two requests are independent and may finish in either
     * order because they update separate views.
     */
    @Override
    public void onStart() {
        super.onStart();
        getUserInfo();
        loadBalance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polled on every resume. A result info of "0" skips parsing, but the badges are still set
        // from whatever MessageManager already holds. So a badge turned on by an earlier response
        // stays on until MessageManager's state changes.
        NetApi.getNewMessages(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                if (!"0".equals(result.info)) {
                    MessageManager.parseMessageInfo(result.info);
                }
                messageIndicator.setVisibility(MessageManager.isNewMessageComing() ? View.VISIBLE : View.GONE);
                invitationIndicator.setVisibility(MessageManager.isInvitationComing() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(CommonProtocol result) {
            }
        });
    }

    private void getUserInfo() {
        NetApi.getUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // build may return null, in which case every header view keeps its previous text
                // and image.
                UserInfo userInfo = UserInfo.build(result.info);
                if (userInfo != null) {
                    nickname.setText(userInfo.nickname);
                    introduce.setText(userInfo.getUserPrimaryTag());
                    // The counts are concatenated with an empty string so setText receives text;
                    // passing a bare int would make TextView treat it as a string resource id.
                    learnedCount.setText(userInfo.studied_course_num + "");
                    followingCount.setText(userInfo.attended_teacher_num + "");
                    collectedNum.setText(userInfo.collect_course_num + "");
                    ImageLoader.loadImageAsync(avatar, userInfo.avatar);
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    private void loadBalance() {
        NetApi.getWalletBalance(new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(CommonProtocol result) {
                // The balance string from the server is shown exactly as received, with no number
                // formatting.
                String balance = result.info;
                balancePanel.setText(balance);
            }

            @Override
            public void onFailure(CommonProtocol result) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through and do nothing. Four entries (learned, purchased, favorites,
        // downloads) open the same MyCourseActivity and differ only in the CourseType they pass.
        // Some targets are opened through their own static show helper, others through an explicit
        // Intent.
        switch (v.getId()) {
            case R.id.message_button:
                startActivity(new Intent(getActivity(), MessageListActivity.class));
                break;
            case R.id.settings:
                SettingsActivity.show(getActivity());
                break;
            case R.id.avatar:
                ProfileActivity.show(getActivity());
                break;
            case R.id.my_learned:
                MyCourseActivity.show(getActivity(), MyCourseActivity.CourseType.LEARNED);
                break;
            case R.id.attentive_teacher:
                TeacherListActivity.show(getActivity());
                break;
            case R.id.recharge_record:
                startActivity(new Intent(getActivity(), TradeRecordActivity.class));
                break;
            case R.id.my_purchased:
                MyCourseActivity.show(getActivity(), MyCourseActivity.CourseType.PURCHASED);
                break;
            case R.id.my_collect:
                MyCourseActivity.show(getActivity(), MyCourseActivity.CourseType.FAVORITE);
                break;
            case R.id.my_download:
                MyCourseActivity.show(getActivity(), MyCourseActivity.CourseType.DOWNLOADED);
                break;
            case R.id.invitation_history:
                InvitationRecordActivity.show(getActivity());
                break;
            case R.id.subscription:
                getActivity().startActivity(new Intent(getActivity(), SubscribeActivity.class));
                break;
            case R.id.exchange_course:
                showCourseExchanging();
                break;
            case R.id.activity_item:
                EventListActivity.show(getActivity());
                break;
            case R.id.ad_item:
                AdAppListActivity.show(getActivity());
                break;
        }

    }

    /**
     * The code is not trimmed, so only a truly empty entry is rejected with a toast, and the
     * dialog stays open. Otherwise a progress indicator is shown and the code is posted; both
     * callbacks dismiss the indicator so it never stays up. The dialog closes only on success,
     * after the server message is toasted; on failure it stays open with its text intact so the
     * user can try again.
     */
    public void showCourseExchanging() {
        // Declared final so the inner listener can read its input field and dismiss it once the
        // exchange succeeds.
        final CustomDialog dialog = new CustomDialog(getActivity());
        dialog.setTitle("课程兑换");
        dialog.enableInput();
        dialog.setEditTextHint("请输入课程兑换码");
        dialog.setCancelText("木有码了 TT");
        dialog.setEnterText("兑换");
        dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = dialog.getEditText().getText().toString();
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show("请输入兑换码!");
                } else {
                    ProgressUtil.show(getActivity(), "");
                    NetApi.exchangeCourseByCode(code, new HttpClient.HttpCallback() {

                        @Override
                        public void onSuccess(CommonProtocol result) {
                            ProgressUtil.dismiss();
                            ToastUtil.show(result.message);
                            dialog.dismiss();
                        }

                        @Override
                        public void onFailure(CommonProtocol result) {
                            ProgressUtil.dismiss();
                        }
                    });
                }
            }
        });

        dialog.show();
    }
}
