/*
 * Sends GET and POST requests through one shared asynchronous client and turns each outcome into a
 * CommonProtocol for an HttpCallback. Both methods first check connectivity, and when offline they
 * show a toast and report failure without sending anything. A reply body is mapped to
 * CommonProtocol with its data field copied into info, and only code 1 reaches onSuccess. Other
 * codes, transport errors and unparseable bodies all reach onFailure, each with a toast, and the
 * callback may be null.
 */
package com.quavedor.haoxue_gaokao.http;

import android.content.Context;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.NetworkUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import org.json.JSONObject;

public class HttpClient {

    /**
     * Each request runs in a context of its own, so that one request can't read another's
     * connection from the context the client would share among them all.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // Wrapping the passed context makes a child that reads through to it for attributes it
            // lacks, while attributes the request sets stay in the child.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    private final static String TAG = HttpClient.class.getSimpleName();

    public final static String NETWORK_ERROR_MESSAGE = "网络连接异常！";

    /**
     * The only code value treated as success; any other, such as 0, routes to onFailure.
     */
    final static int API_CODE_SUCCESS = 1;

    /**
     * The url is requested as given, with no extra parameters.
     */
    public static void get(final String url, final HttpCallback callback) {
        if (!NetworkUtil.isNetworkConnected(MicroLessonApplication.getAppContext())) {
            ToastUtil.show(NETWORK_ERROR_MESSAGE);
            if (callback != null) {
                // The built protocol carries only the message, so code is 0 and info is null.
                callback.onFailure(CommonProtocol.build(NETWORK_ERROR_MESSAGE));
            }
            return;
        }

        MLog.d(TAG, "Request Start | " + url);
        client.get(url, null, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MLog.w("Request Failed: " + url, "Network error: " + responseString);
                ToastUtil.show(NETWORK_ERROR_MESSAGE);
                // Guards against an exception thrown by the caller's onFailure, which is logged
                // instead of leaving this handler.
                try {
                    if (callback != null) {
                        // An empty or null body becomes the message "Network error."; otherwise
                        // the raw body text is passed on.
                        callback.onFailure(CommonProtocol.build(TextUtils.isEmpty(responseString) ? "Network error." :
                                responseString));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.w(TAG, e.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MLog.d(TAG, "Request Finished | " + url + " : " + responseString);
                // An empty or null body reaches neither callback method.
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        CommonProtocol commonProtocol = JsonUtil.json2Bean(responseString, CommonProtocol.class);
                        // 把返回的data字段作为info
                        commonProtocol.info = new JSONObject(responseString).optString("data");
                        if (API_CODE_SUCCESS == commonProtocol.code) {
                            if (callback != null) {
                                callback.onSuccess(commonProtocol);
                            }
                        } else {
                            // Non-success codes show the server's message rather than the network
                            // error toast.
                            ToastUtil.show(commonProtocol.message);
                            if (callback != null) {
                                callback.onFailure(commonProtocol);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.w(TAG, e.toString());
                        // A body that fails to parse, or an exception from the callback's own
                        // onSuccess, is passed to this handler's onFailure with the raw body,
                        // which toasts and reports failure.
                        onFailure(statusCode, headers, responseString, null);
                    }
                }
            }
        });
    }

    /**
     * Same connectivity check, logging and reply handling as get, but postData is sent as the
     * request body.
     */
    public static void post(final String url, final RequestParams postData, final HttpCallback callback) {
        if (!NetworkUtil.isNetworkConnected(MicroLessonApplication.getAppContext())) {
            ToastUtil.show(NETWORK_ERROR_MESSAGE);
            if (callback != null) {
                callback.onFailure(CommonProtocol.build(NETWORK_ERROR_MESSAGE));
            }
            return;
        }

        MLog.d(TAG, "Post request Start: URL: " + url);
        client.post(url, postData, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MLog.w("Post Request Failed: " + url, "Network error: " + responseString);
                ToastUtil.show(NETWORK_ERROR_MESSAGE);
                try {
                    if (callback != null) {
                        callback.onFailure(CommonProtocol.build(TextUtils.isEmpty(responseString) ? "Network error." :
                                responseString));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.w(TAG, e.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                MLog.d(TAG, "Post Request Finished| " + url + " : " + responseString);
                if (!TextUtils.isEmpty(responseString)) {
                    try {
                        CommonProtocol commonProtocol = JsonUtil.json2Bean(responseString, CommonProtocol.class);
                        // 把返回的data字段作为info
                        commonProtocol.info = new JSONObject(responseString).optString("data");
                        if (API_CODE_SUCCESS == commonProtocol.code) {
                            if (callback != null) {
                                callback.onSuccess(commonProtocol);
                            }
                        } else {
                            ToastUtil.show(commonProtocol.message);
                            if (callback != null) {
                                callback.onFailure(commonProtocol);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.w(TAG, e.toString());
                        // As in get, parse errors and callback exceptions end here in onFailure.
                        onFailure(statusCode, headers, responseString, null);
                    }
                }
            }
        });
    }

    /**
     * onFailure receives both server replies with a non-success code, which carry their message
     * and info, and locally built protocols that carry only a message.
     */
    public interface HttpCallback {
        void onSuccess(CommonProtocol commonProtocol);
        void onFailure(CommonProtocol commonProtocol);
    }
}
