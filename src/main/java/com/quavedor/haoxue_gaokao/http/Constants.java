/*
 * Builds signed request data for the backend: apiGet packs the app id, a seconds timestamp, a
 * signature, the URL-encoded params and the stored token into path segments of a GET URL, while
 * apiPost sends the same five values as form fields to SERVER_URL plus the path. Both sign through
 * generateSignature with a timestamp read once per call, so the ts that is sent and the one that
 * is signed always match.
 */
package com.quavedor.haoxue_gaokao.http;

import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Constants {

    /**
     * The backend's base URL; the system property "haoxue.server_url" points the app at another one.
     */
    private final static String SERVER_URL = System.getProperty("haoxue.server_url", "http://api.c.lessons.example/app/");
    private final static String API_FORMAT_POST = SERVER_URL;
    /**
     * Six slots, in order: api path, app id, timestamp, signature, params, token.
     */
    private final static String API_FORMAT_GET = SERVER_URL + "%s/appId/%s/ts/%s/sign/%s/params/%s/token/%s";
    private final static String APP_ID = "YOUR_APP_ID";
    private final static String ACCESS_KEY = "YOUR_ACCESS_KEY";

    /**
     * Bundles the target URL with its form fields, matching the url and RequestParams arguments
     * that HttpClient.post takes.
     */
    static class PostData {
        String url;
        RequestParams params;
    }

    static String apiGet(String apiPath, String paramsContent) {
        String url;
        String timestamp = getTimestampString();
        String signature = generateSignature(paramsContent, timestamp);
        try {
            url = String.format(API_FORMAT_GET, apiPath, APP_ID,
                    timestamp, signature, URLEncoder.encode(paramsContent, "UTF-8"),
                    SharedPreferencesUtil.getString("token", ""));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this null branch is not
            // expected to run.
            url = null;
        }
        return url;
    }

    static PostData apiPost(String apiPath, String paramsContent) {
        PostData postData = new PostData();
        postData.url = SERVER_URL + apiPath;

        String timestamp = getTimestampString();
        String signature = generateSignature(paramsContent, timestamp);

        RequestParams postParams = new RequestParams();
        postParams.put("appId", APP_ID);
        postParams.put("ts", timestamp);
        postParams.put("sign", signature);
        postParams.put("params", paramsContent);
        postParams.put("token", SharedPreferencesUtil.getString("token", ""));

        postData.params = postParams;

        return postData;
    }

    /**
     * The digest covers the raw params text, not the URL-encoded form placed in a GET URL, and it
     * leaves out the token.
     */
    private static String generateSignature(String paramContent, String timestamp) {
        String paramsMd5 = Md5Util.md5(paramContent);
        String signatureOrigin = APP_ID + ACCESS_KEY + timestamp + paramsMd5;
        return Md5Util.md5(signatureOrigin);
    }

    private static String getTimestampString() {
        // Whole seconds since the epoch, e.g. 1234567890123 ms becomes "1234567890".
        return Long.toString(System.currentTimeMillis() / 1000L);
    }
}
