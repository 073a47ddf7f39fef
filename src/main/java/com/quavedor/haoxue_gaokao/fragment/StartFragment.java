/*
 * Entry screen offering account login, registration and social platform sign-in. The account
 * buttons swap in LoginFragment or RegisterFragment. The social buttons run snsAuth, a chain of
 * nested callbacks that authorizes with the platform, fetches the platform profile, then logs in
 * to the server with both. Each failure or cancel along the chain goes through abortSnsAuth, which
 * tells AuthenticationActivity the sign-in ended, dismisses progress and shows a toast. After a
 * successful server login the user is either finished, when the stored mobile has 11 characters,
 * or sent to BindingFragment.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.AuthenticationActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class StartFragment extends Fragment implements View.OnClickListener
{
    private View rootView;

    public StartFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_start, null);
        rootView.findViewById(R.id.login).setOnClickListener(this);
        rootView.findViewById(R.id.register).setOnClickListener(this);
        rootView.findViewById(R.id.qq_login).setOnClickListener(this);
        rootView.findViewById(R.id.weixin_login).setOnClickListener(this);
        rootView.findViewById(R.id.weibo_login).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.register:
                RegisterFragment.show(getActivity());
                break;
            case R.id.login:
                LoginFragment.show(getActivity());
                break;
            case R.id.qq_login:
                snsAuth(SHARE_MEDIA.QQ);
                break;
            case R.id.weixin_login:
                snsAuth(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.weibo_login:
                snsAuth(SHARE_MEDIA.SINA);
                break;
        }
    }

    /**
     * Common exit for every failed or cancelled social sign-in; it pairs with notifyInSnsAuth in
     * snsAuth so the activity learns the sign-in is over.
     */
    private void abortSnsAuth(String toast)
    {
        AuthenticationActivity.notifySnsAuthFinished(getActivity());
        ProgressUtil.dismiss();
        ToastUtil.show(toast);
    }

    /**
     * notifyInSnsAuth is called before authorizing; each failure path later closes it with
     * abortSnsAuth.
     */
    private void snsAuth(final SHARE_MEDIA platform)
    {
        AuthenticationActivity.notifyInSnsAuth(getActivity());
        SnsUtil.authorize(getActivity(), platform, new SocializeListeners.UMAuthListener()
        {
            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform)
            {
                abortSnsAuth("授权失败");
            }

            @Override
            public void onComplete(final Bundle value, final SHARE_MEDIA platform)
            {

                // Authorization counts as failed when the result Bundle is missing or has no
                // "uid".
                if (value == null || TextUtils.isEmpty(value.getString("uid")))
                {
                    abortSnsAuth("授权失败");
                } else
                {
                    SnsUtil.getUserInfo(getActivity(), platform, new SocializeListeners.UMDataListener()
                    {

                        @Override
                        public void onStart()
                        {

                        }

                        @Override
                        public void onComplete(int status, final Map<String, Object> info)
                        {
                            // The profile fetch succeeds only with status 200 and a non-null info
                            // map; anything else aborts.
                            if (status == 200 && info != null)
                            {
                                // Both the authorization Bundle and the profile map are sent, so
                                // the server receives the platform credentials and the profile
                                // together.
                                NetApi.snsLogin(platform, value, info, new HttpClient.HttpCallback()
                                {
                                    @Override
                                    public void onSuccess(CommonProtocol result)
                                    {
                                        // Log only the keys; the values carry auth tokens and user data
                                        MLog.d("SNS auth", "value keys: " + value.keySet() + " | Info keys: " + info.keySet());
                                        ProgressUtil.dismiss();
                                        // UserInfo is built here before verifyMobile, which reads
                                        // the mobile from the freshly built instance.
                                        UserInfo.build(result.info);
                                        if (verifyMobile())
                                        {
                                            AuthenticationActivity.notifyLoginReady(getActivity());
                                        } else
                                        {
                                            // Without a valid mobile on record, the user is sent
                                            // to bind one instead of finishing login.
                                            BindingFragment.show(getActivity());
                                        }
                                    }

                                    @Override
                                    public void onFailure(CommonProtocol result)
                                    {
                                        abortSnsAuth(result.message);
                                    }
                                });

                            } else
                            {
                                abortSnsAuth("授权失败");
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform)
            {
                // A cancel aborts like a failure but with its own toast text.
                abortSnsAuth("授权取消");
            }

            @Override
            public void onStart(SHARE_MEDIA platform)
            {
            }
        });
    }

    /**
     * Uses the same 11-character rule as registration on the current UserInfo, so a user with no
     * mobile or a wrong-length one returns false.
     */
    private boolean verifyMobile()
    {
        return checkMobileLocally(UserInfo.getInstance().mobile);
    }

    private boolean checkMobileLocally(String mobileNumber)
    {
        return !TextUtils.isEmpty(mobileNumber) && mobileNumber.length() == 11;
    }
}
