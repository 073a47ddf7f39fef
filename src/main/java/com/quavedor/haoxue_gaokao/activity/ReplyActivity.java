/*
 * Collects a reply to an invitation (typed text, an optional picture and an optional voice clip)
 * and sends it to the server. The picture comes from the camera or gallery through
 * ImageChooserManager. It is compressed, and its path is kept in imagePathToUpload. The voice clip
 * is recorded while the mic button is held down, saved as an AMR file, and played back by tapping
 * the button. On submit, each attachment gets a key built from the stored uid and is uploaded with
 * a token from NetApi; the keys, clip length and text then go to NetApi.replyInvitation.
 * audioRecordState and the two path fields are shared by the touch handlers, lifecycle callbacks
 * and upload code, and an empty path means no attachment.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Invitation;
import com.quavedor.haoxue_gaokao.util.ActionSheetUtil;
import com.quavedor.haoxue_gaokao.util.FileUtil;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.ImageUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.util.StorageManager;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.imagechooser.api.ChosenImage;
import com.quavedor.haoxue_gaokao.widget.imagechooser.api.ImageChooserListener;
import com.quavedor.haoxue_gaokao.widget.imagechooser.api.ImageChooserManager;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.roc.actionsheet.ActionSheet;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ReplyActivity extends BaseActivity implements View.OnClickListener, ImageChooserListener,MediaPlayer.OnCompletionListener{
	/**
	 * Key under which show() stores the Invitation and onCreate reads it back.
	 */
	private static final String PARAM_KEY_INVITATION = "invitation";
	private static final String TAG = ReplyActivity.class.getSimpleName();
	private static final String STUDENT_VOICE_FILE_NAME = "user_reply_voice";
	private static final String VOICE_TYPE = "amr";
	private static final String ROOT_DIR = "haoxue";
	
	private EditText description;
	private GifImageView audioButton;
	private SimpleDraweeView pictureButton;
	private TextView deleteAudio;
	private TextView deletePicture;
	
	/**
	 * True only between a long press that starts recording and the next ACTION_UP, so a plain
	 * tap's release never calls stopRecording on a recorder that was not started.
	 */
	boolean isMicLongPressed = false;
	/**
	 * Non-null only from startRecording until stopRecording or onPause releases it.
	 */
	private MediaRecorder mRecorder = null;
	private View micRecordingView;
	private MediaPlayer mPlayer = null;
	
	private static final String UPLOAD_FILE_AUDIO_SUFFIX = "_student_reply_voice";
	private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_student_reply_image";
	/**
	 * Null or empty means no picture is attached; a path is set only after compression completes.
	 */
	private String imagePathToUpload;
	private String audioPathToUpload;
	/**
	 * Generated lazily and then reused, so repeated submits in one session send the same key.
	 */
	private String imageResourceKey;
	private String audioResourceKey;
	private Invitation invitation;
	
	/**
	 * These states steer taps on the audio button in onClick: FINISHED starts playback, PLAYING
	 * stops it, and IDLE or RECORDING do nothing.
	 */
	private static final int RECORD_STATE_IDLE = 0;
	private static final int RECORD_STATE_RECORDING = 1;
	private static final int RECORD_STATE_FINISHED = 2;
	private static final int RECORD_STATE_PLAYING = 3;
	private int audioRecordState = RECORD_STATE_IDLE;

	private GifDrawable audioPlayingGif;
	
	private void setTextUnderlined(TextView text,String content){
		SpannableString contentUnderline = new SpannableString(content); 
		UnderlineSpan underlineSpan = new UnderlineSpan(); 
		// The span runs from index 0 to the full length, so the whole label is underlined.
		contentUnderline.setSpan(underlineSpan, 0,contentUnderline.length(), 0); 
		text.setText(contentUnderline); 
	}
	
	/**
	 * A non-null fragment takes precedence, and its onActivityResult then receives the result;
	 * otherwise the activity starts this screen and gets the result.
	 */
	public static void show(Activity activity,Fragment fragment,int request,Invitation invitation){
		Intent intent = new Intent();
		intent.putExtra(PARAM_KEY_INVITATION, invitation);
		if(fragment != null){
			intent.setClass(fragment.getActivity(), ReplyActivity.class);
			fragment.startActivityForResult(intent, request);
		}else{
			intent.setClass(activity, ReplyActivity.class);
			activity.startActivityForResult(intent, request);
		}
	}
	
	private void configMicTouchEvent(){
		micRecordingView = findViewById(R.id.mic_recording_view);
		audioButton = (GifImageView) findViewById(R.id.audio_button);
		audioButton.setOnClickListener(this);
		audioButton.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						isMicLongPressed = true;
						startRecording();
						return true;
					}
				});
		// Only ACTION_UP is examined here; every event is still passed on, so the button's own
		// click and long-click detection keeps working.
		audioButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if(isMicLongPressed){
								isMicLongPressed = false;
								stopRecording();
							}
						}
						return onTouchEvent(event);
					}
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		pictureButton = (SimpleDraweeView) findViewById(R.id.record_picture);
		pictureButton.setOnClickListener(this);
		configMicTouchEvent();
		
		try {
			// Loaded once and reused by every playback in updateAudioButtonState.
			audioPlayingGif = new GifDrawable(getResources(),R.drawable.icon_audio_playing);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Must run after configMicTouchEvent, because it uses micRecordingView and audioButton.
		updateAudioButtonState(RECORD_STATE_IDLE);
		deletePicture = (TextView) findViewById(R.id.delete_picture);
		setTextUnderlined(deletePicture, "删除");
		deleteAudio = (TextView) findViewById(R.id.delete_audio);
		setTextUnderlined(deleteAudio, "删除");
		
		deletePicture.setOnClickListener(this);
		deleteAudio.setOnClickListener(this);
		// With both paths still null, these calls hide the delete links and show the default
		// picture icon.
		configPictureStatus();
		configAudioStatus();
		description = (EditText) findViewById(R.id.asking_description);
		findViewById(R.id.submit_button).setOnClickListener(this);
		Intent intent = getIntent();
		if(intent != null){
			// Stays null when no extra was passed; reply reads asking_id from it.
			invitation = intent.getParcelableExtra(PARAM_KEY_INVITATION);
		}
	}

	/**
	 * Runs in two steps: fetch an upload token, then hand the file and key to the upload manager
	 * with result.info as the token. The progress dialog closes as soon as the token arrives,
	 * before the upload ends, and the completion callback only logs, so no upload result reaches
	 * the caller.
	 */
	private void uploadResourceToCdn(final String filePath,final String resourceKey){
		ProgressUtil.show(this, "");
		NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
			
			@Override
			public void onSuccess(CommonProtocol result) {
				ProgressUtil.dismiss();
				UploadManager uploadManager = new UploadManager();
				uploadManager.put(filePath, resourceKey, result.info,new UpCompletionHandler() {
					
							@Override
							public void complete(String key, ResponseInfo info,JSONObject response) {
								//info是返回值信息
								MLog.d("TAG", "QiNiu upload info: "+ key+ " | "+response+" | "+info.toString());
							}
					},null);
			}
			
			@Override
			public void onFailure(CommonProtocol result) {
				ProgressUtil.dismiss();
			}
		});
	}
	
	/**
	 * chooserType and filePath are kept so reinitializeImageChooser can rebuild the manager if it
	 * is gone when the camera or gallery returns.
	 */
	int chooserType;
	ImageChooserManager imageChooserManager;
	String filePath;
	String originalFilePath;
	String thumbnailFilePath;
	private void chooseImage() {
		chooserType = ImageChooserManager.CHOOSE_IMAGE;
		imageChooserManager = new ImageChooserManager(this,
				ImageChooserManager.CHOOSE_IMAGE, true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.clearOldFiles();
		try {
			// choose() starts the picker; its result comes back through onActivityResult, then
			// onImageChosen or onError.
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void takePicture(){
		chooserType = ImageChooserManager.TAKE_PICTURE;
		imageChooserManager = new ImageChooserManager(this,ImageChooserManager.TAKE_PICTURE, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.submit_button:reply();break;
			case R.id.record_picture:
				ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
					@Override
					public void onItemClick(int itemPosition) {
						switch (itemPosition) {
						// Positions follow the order of the labels passed below: 0 is take
						// picture, 1 is the gallery.
						case 0:takePicture();break;
						case 1:chooseImage();break;
						default:
							break;
						}
					}
				}
				, getString(R.string.take_picture),getString(R.string.pick_from_gallery));
				break;
			// An empty path hides the delete link and restores the default icon through
			// configPictureStatus.
			case R.id.delete_picture:imagePathToUpload = "";configPictureStatus();break;
			case R.id.audio_button:
				if(RECORD_STATE_FINISHED == audioRecordState){
					startPlaying();
				}else if(RECORD_STATE_PLAYING == audioRecordState){
					stopPlaying();
				}
				break;
			// configAudioStatus sees the empty path and returns the button to IDLE.
			case R.id.delete_audio:audioPathToUpload = "";configAudioStatus();break;
		}
	}

	/**
	 * Only the empty case resets the image; otherwise the thumbnail set in onImageChosen stays
	 * shown.
	 */
	private void configPictureStatus() {
		if(TextUtils.isEmpty(imagePathToUpload)){
			pictureButton.setImageResource(R.drawable.icon_picture);
			deletePicture.setVisibility(View.GONE);
		}else{
			deletePicture.setVisibility(View.VISIBLE);
		}
	}
	
	private void configAudioStatus() {
		if(TextUtils.isEmpty(audioPathToUpload)){
			updateAudioButtonState(RECORD_STATE_IDLE);
			deleteAudio.setVisibility(View.GONE);
		}else{
			deleteAudio.setVisibility(View.VISIBLE);
		}
	}
	
	private String getImageResourceKey(){
		if(TextUtils.isEmpty(imageResourceKey)){
			// The name is built from the uid preference plus a suffix; a missing uid falls back to
			// the empty default.
			imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "")+UPLOAD_FILE_IMAGE_SUFFIX,"jpg");
		}
		return imageResourceKey;
	}
	
	private String getAudioResourceKey(){
		if(TextUtils.isEmpty(audioResourceKey)){
			audioResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "")+UPLOAD_FILE_AUDIO_SUFFIX,VOICE_TYPE);
		}
		return audioResourceKey;
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// The chooser may call back off the main thread, so the view work is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MLog.d(TAG, "Chosen Image: O - " + image.getFilePathOriginal());
				MLog.d(TAG, "Chosen Image: T - " + image.getFileThumbnail());
				MLog.d(TAG, "Chosen Image: Ts - " + image.getFileThumbnailSmall());
				originalFilePath = image.getFilePathOriginal();
				thumbnailFilePath = image.getFileThumbnail();
				if (image != null) {
					MLog.d(TAG, "Chosen Image: Is not null");
					ImageLoader.loadImageAsync(pictureButton, Uri.fromFile(new File(thumbnailFilePath)));
					// The preview uses the thumbnail right away, while the upload path is set only
					// when compression finishes.
					compressImageToUpload(originalFilePath);
				} else {
					MLog.d(TAG, "Chosen Image: Is null");
				}
			}
		});
	}

	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MLog.d(TAG, "OnError: " + reason);
				ToastUtil.show("图片获取失败！");
			}
		});
	}

	private void reinitializeImageChooser() {
		// Rebuilds the manager from the saved chooserType and filePath, so submit in
		// onActivityResult has a manager to use.
		imageChooserManager = new ImageChooserManager(this, chooserType, true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}
	
	private void compressImageToUpload(String originalFilePath){
		File originalFile = new File(originalFilePath);
		// Every dot in the file name gains the marker, so /x/photo.jpg becomes
		// /x/photo_compressed.jpg and a.b.jpg becomes a_compressed.b_compressed.jpg.
		File destinationFile = new File(originalFile.getParent()+ File.separator + originalFile.getName().replace(".", "_compressed."));
		ImageUtil.compress(originalFilePath, destinationFile.getAbsolutePath(), new ImageUtil.OnImageCompression() {
			
			@Override
			public void onCompressionCompleted(String imagePath) {
				imagePathToUpload = imagePath;
				configPictureStatus();
			}
		});
	}
	
	private long getAudioDuration(String audioPath){
		// A short-lived player reads the length in milliseconds and is released at once. The value
		// is truncated to whole seconds, so 2900 ms becomes 2.
		MediaPlayer mp = MediaPlayer.create(this,Uri.parse(audioPath));
		int duration = mp.getDuration();
		mp.release();
		return TimeUnit.MILLISECONDS.toSeconds(duration);
	}
	
	/**
	 * Each key stays empty unless its path is set, so the check below counts an attachment only
	 * when a file exists.
	 */
	private void reply(){
		String imageKey = "";
		String audioKey = "";
		long audioDuration = 0;
		if(!TextUtils.isEmpty(imagePathToUpload)){
			imageKey = getImageResourceKey();
			uploadResourceToCdn(imagePathToUpload, imageKey);
		}
		if(!TextUtils.isEmpty(audioPathToUpload)){
			audioKey = getAudioResourceKey();
			uploadResourceToCdn(audioPathToUpload, audioKey);
			audioDuration = getAudioDuration(audioPathToUpload);
		}
		String descriptionInput = description.getText().toString();
		// If there is no picture, no audio and no text, a toast is shown and no request is sent.
		if(TextUtils.isEmpty(imageKey) && TextUtils.isEmpty(audioKey) && TextUtils.isEmpty(descriptionInput)){
			ToastUtil.show("什么都不说，肿么约？");
		}else{
			ProgressUtil.show(this, null);
			// Only the resource keys go to the server; the files travel separately through
			// uploadResourceToCdn.
			NetApi.replyInvitation(invitation.asking_id, imageKey, audioKey, audioDuration, descriptionInput, new HttpClient.HttpCallback() {
				
				@Override
				public void onSuccess(CommonProtocol result) {
					ProgressUtil.dismiss();
					ToastUtil.show(result.message);
					// RESULT_OK tells the screen that called show() that a reply was posted.
					setResult(Activity.RESULT_OK);
					finish();
				}
				
				@Override
				public void onFailure(CommonProtocol result) {
					ProgressUtil.dismiss();
				}
			});
			if(!TextUtils.isEmpty(imagePathToUpload)){
				uploadResourceToCdn(imagePathToUpload, imageKey);
			}
			if(!TextUtils.isEmpty(audioPathToUpload)){
				uploadResourceToCdn(audioPathToUpload, audioKey);
			}
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepted chooser requests are handled here; cancelled ones and all other codes go
		// to super.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == ImageChooserManager.CHOOSE_IMAGE || requestCode == ImageChooserManager.TAKE_PICTURE)) {
			if (imageChooserManager == null) {
				reinitializeImageChooser();
			}
			imageChooserManager.submit(requestCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The recorder and player are released whenever the screen leaves the foreground. Nulling
		// them makes the next record or play create fresh instances; playing goes back to finished.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
			// An unfinished recording is dropped, and the finger's release no longer stops it.
			isMicLongPressed = false;
			audioPathToUpload = "";
			configAudioStatus();
		}

		if (mPlayer != null) {
			stopPlaying();
		}
	}
	
	private void startPlaying() {
		// The player is reused through reset() when it still exists; prepare() is synchronous, so
		// start() follows it directly.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(this);
		} else {
			mPlayer.reset();
		}
		try {
			mPlayer.setDataSource(audioPathToUpload);
			mPlayer.prepare();
			mPlayer.start();
			updateAudioButtonState(RECORD_STATE_PLAYING);
		} catch (Exception e) {
			MLog.w(TAG, "prepare() failed");
			// Any failure releases the player and returns the button to FINISHED, so the user can
			// tap to try again.
			stopPlaying();
		}
	}

	/**
	 * Expects mPlayer to be non-null; it is reached from a tap in the PLAYING state, from onPause
	 * behind a null check, from onCompletion, and after a failed start.
	 */
	private void stopPlaying() {
		mPlayer.release();
		mPlayer = null;
		updateAudioButtonState(RECORD_STATE_FINISHED);
	}

	private void startRecording() {
		if(mRecorder == null){
			mRecorder = new MediaRecorder();
		}
		File audioFile = createVoiceFile();
		// Without a file there is nothing to record into; clearing the flag keeps the finger's
		// release from calling stopRecording.
		if(audioFile == null){
			isMicLongPressed = false;
			return;
		}
		audioPathToUpload = audioFile.getAbsolutePath();
		// MediaRecorder needs the source, then the output format, then the encoder, then the
		// output file, all before prepare(); any other order throws IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(audioPathToUpload);
		audioRecordState = RECORD_STATE_RECORDING;
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			MLog.e(TAG, "prepare() failed");
			isMicLongPressed = false;
			// On a failed prepare the path is cleared, so nothing half-made is offered for upload
			// or playback.
			audioPathToUpload = "";
			updateAudioButtonState(RECORD_STATE_IDLE);
			return;
		}
		mRecorder.start();
		updateAudioButtonState(RECORD_STATE_RECORDING);
	}

	private void stopRecording() {
		// Releasing and nulling the recorder here keeps onPause from treating the clip as
		// unfinished and discarding it.
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		updateAudioButtonState(RECORD_STATE_FINISHED);
		// The path is now set, so this shows the delete link and leaves the FINISHED state in
		// place.
		configAudioStatus();
	}
	
	private void updateAudioButtonState(int state) {
		audioRecordState = state;
		// Every call first resets the visuals to the base icon, then applies only what the new
		// state needs.
		micRecordingView.setVisibility(View.GONE);
		audioButton.setBackgroundResource(R.drawable.icon_audio);
		audioButton.setImageDrawable(null);
		switch (state) {
		case RECORD_STATE_IDLE:break;
		case RECORD_STATE_RECORDING:micRecordingView.setVisibility(View.VISIBLE);break;
		case RECORD_STATE_PLAYING:
			audioButton.setBackgroundDrawable(null);
			audioButton.setImageDrawable(audioPlayingGif);
			audioPlayingGif.start();
			break;
		case RECORD_STATE_FINISHED:
			// Stops the animation left over from playback before the static play icon replaces it.
			audioPlayingGif.stop();
			audioButton.setBackgroundResource(R.drawable.icon_audio_play);
			audioButton.setImageDrawable(null);
			break;
		}
	}
	
	private File createVoiceFile()  {
	    File voiceFile = null;
		try {
			// The time in milliseconds keeps each prefix distinct. When the storage directory is
			// null, createTempFile uses the default temporary directory; an IOException yields
			// null.
			voiceFile = File.createTempFile(STUDENT_VOICE_FILE_NAME+System.currentTimeMillis(),VOICE_TYPE,getVoiceStorageDir());
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return voiceFile;
	}
	
	/**
	 * Returns null when no external storage path is reported or the folder cannot be created;
	 * otherwise returns the folder, creating it first if needed.
	 */
	public File getVoiceStorageDir() {
		File dir = null;
		String sdcardPath = StorageManager.getInstance(this).getExternalStorageDirectory();
		if (!TextUtils.isEmpty(sdcardPath)) {
			String voiceDirPath = sdcardPath+"/"+ROOT_DIR+"/";
			File rootFile = new File(voiceDirPath);
			if (!rootFile.exists()) {
				boolean success = rootFile.mkdirs();
				if (!success) {
					return null;
				} else {
					dir = new File(voiceDirPath);
				}
			} else {
				dir = new File(voiceDirPath);
			}
		}
		return dir;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When a clip plays to its end, the player is released and the button goes back to the
		// play icon.
		stopPlaying();
	}
}
