/* Stand-in for the Easemob chat SDK, which no registry serves: written from this app's calls only. */
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
