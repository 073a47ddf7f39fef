/*
 * Serves files from a folder on external storage over HTTP on localhost and answers HLS key
 * requests. initServer builds and starts the server on a worker thread, then passes it, or null on
 * failure, to a callback on the main thread. In serve, any path containing the check word gets a
 * 16-character key from getHlsKey, and all other paths fall through to the parent's static file
 * handling.
 */
package com.quavedor.haoxue_gaokao.video.hls.server;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavedor.haoxue_gaokao.MicroLessonApplication;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.Md5Util;
import com.quavedor.haoxue_gaokao.util.StorageManager;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.util.List;

/**
 * 拦截播放链接
 */
public class HlsServer extends SimpleWebServer {

    /**
     * Matched anywhere in the request path, not only as a whole segment.
     */
    public static final String HLS_CHECK_ACTION = "hlscheck";
    public static final String LOCAL_HOST = "http://localhost:" + HlsServer.PORT;

    private static final String TAG = HlsServer.class.getSimpleName();
    private static final int PORT = 8899;

    public HlsServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port, wwwroot, quiet);
    }

    public HlsServer(String host, int port, List<File> wwwroots, boolean quiet) {
        super(host, port, wwwroots, quiet);
    }

    @Override
    public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
        String uri = session.getUri();
        if (!TextUtils.isEmpty(uri) && uri.contains(HLS_CHECK_ACTION)) { // 解析uri
            // 返回 HLS 密钥
            return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain",
                    getHlsKey(uri));
        }
        return super.serve(session);
    }

    private static String getHlsKey(String uri) {
        // Uses the text after the last slash: "/hlscheck/42" gives "42", and since split drops
        // trailing empty strings, "/hlscheck/" gives "hlscheck".
        String[] split = uri.split("/");
        String courseSystemId = split[split.length - 1];
        // substring(8, 24) keeps 16 characters of the digest.
        String hlsKey = Md5Util.md5(courseSystemId + "HLS_KEY_SALT_PLACEHOLDER").substring(8, 24);
        MLog.d(TAG, "HLS key: " + hlsKey);
        return hlsKey;
    }

    public static void initServer(final OnServerCallback onServerCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NanoHTTPD server = null;
                try {
                    // getRootDirectory may return null, and that value is passed on as is.
                    server = new HlsServer("localhost", PORT, getRootDirectory(), true);
                    server.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    server = null;
                }
                final NanoHTTPD finalServer = server;
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                onServerCallback.onCreated(finalServer);
                            }
                        });
            }
        }).start();
    }

    /**
     * Returns the "haoxue" folder under external storage, creating it if missing, or null if the
     * storage path is empty or the folder can't be made.
     */
    private static File getRootDirectory() {
        File rootDir = null;
        String curExternalDir = StorageManager.getInstance(MicroLessonApplication.getAppContext())
                .getExternalStorageDirectory();
        if (!TextUtils.isEmpty(curExternalDir)) {
            String rootPath = curExternalDir + "/haoxue/";
            File nativeRoot = new File(rootPath);
            if (nativeRoot.exists() || nativeRoot.mkdirs()) {
                rootDir = new File(rootPath);
            }
        }
        return rootDir;
    }

    public interface OnServerCallback {
        void onCreated(NanoHTTPD server);
    }

}
