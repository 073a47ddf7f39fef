/*
 * Downloads a chat file attachment to its local path while showing progress, then opens it with
 * the SDK's file opener and closes. On failure it deletes the partial file, shows a toast with the
 * error text and closes. The message body arrives as the "msgbody" parcelable extra. Each SDK
 * callback posts its work through runOnUiThread so that views are touched only on the UI thread.
 */
package com.quavedor.haoxue_gaokao.chat.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.FileMessageBody;
import com.easemob.util.FileUtils;
import com.quavedor.haoxue_gaokao.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShowNormalFileActivity extends EasymobActivity{

	
	private File file;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_file);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		FileMessageBody messageBody = getIntent().getParcelableExtra("msgbody");
		file = new File(messageBody.getLocalUrl());
		Map<String, String> headers = new HashMap<String, String>();
		// The share-secret header is added only when the body carries a non-empty secret;
		// otherwise an empty header map is sent.
		if (!TextUtils.isEmpty(messageBody.getSecret())) {
			headers.put("share-secret", messageBody.getSecret());
		}
		EMChatManager.getInstance().downloadFile(messageBody.getRemoteUrl(), messageBody.getLocalUrl(), headers,
				new EMCallBack() {
					
					@Override
					public void onSuccess() {
						runOnUiThread(new Runnable() {
							public void run() {
								FileUtils.openFile(file,ShowNormalFileActivity.this);
								finish();
							}
						});
					}
						
						@Override
						public void onProgress(final int progress, String status) {
							runOnUiThread(new Runnable() {
								public void run() {
									progressBar.setProgress(progress);
								}
							});
						}
						
						@Override
						public void onError(int code, final String message) {
							runOnUiThread(new Runnable() {
								public void run() {
									// Removes whatever the failed download wrote to the local
									// path, so no half-written file stays behind.
									if (file != null && file.exists() && file.isFile())
										file.delete();
									String failedMsg = getResources().getString(R.string.Failed_to_download_file);
									Toast.makeText(ShowNormalFileActivity.this, failedMsg + message, Toast.LENGTH_SHORT).show();
									finish();
								}
							});
						}
					});
	}

	
}
