/*
 * Lets a user compose a request to a teacher: choose the answer or direction type, optionally a
 * subject, attach one picture from the camera or gallery and one voice clip recorded by holding
 * the mic button, add text, and submit. The fields imagePathToUpload and audioPathToUpload hold
 * the attachments; an empty or null value means nothing is attached, and the config methods read
 * them to decide which previews and delete links to show. audioRecordState moves from idle to
 * recording to finished and between finished and playing, and updateAudioButtonState draws the
 * button for each state. On submit, each attached file gets a lazily generated CDN key and is
 * uploaded with a token from NetApi. The invitation is then posted with those keys, and on success
 * the screen either opens LaunchingGameActivity or shows the server message before finishing.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Subject;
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

/**
 * Acts as the click listener for every tappable view, as the receiver of image chooser results,
 * and as the completion listener of the playback MediaPlayer.
 */
public class AskingActivity extends BaseActivity implements View.OnClickListener, ImageChooserListener, MediaPlayer
        .OnCompletionListener {

    private static final String TAG = AskingActivity.class.getSimpleName();

    /**
     * Folder created under the external storage root by getVoiceStorageDir to hold recorded voice
     * files.
     */
    private static final String ROOT_DIR = "haoxue";

    /**
     * Used both as the temp-file suffix, appended with no dot, and as the extension of the audio
     * CDN key.
     */
    private static final String VOICE_TYPE = "amr";
    private static final String STUDENT_VOICE_FILE_NAME = "user_voice";

    /**
     * Intent extra keys, written by show and read back in onCreate.
     */
    private static final String PARAM_KEY_TEACHER_ID = "teacher_id";
    private static final String PARAM_KEY_SHOW_CATEGORY = "show_category";

    /**
     * Appended to the stored uid to build the CDN file names for the image and the voice clip.
     */
    private static final String UPLOAD_FILE_IMAGE_SUFFIX = "_student_asking_image";
    private static final String UPLOAD_FILE_AUDIO_SUFFIX = "_student_asking_voice";

    /**
     * Request code for SubjectSelectionActivity, matched in onActivityResult.
     */
    private static final int REQUEST_SUBJECT_SELECTION = 101;

    /**
     * Sent to the server as the request type; the answer type also switches the layout to the
     * large question capture panel.
     */
    private static final int TYPE_ANSWER = 2;
    private static final int TYPE_DIRECTION = 3;

    /**
     * When true, the subject picker is visible and submission is refused until a subject is
     * chosen.
     */
    private boolean showCategory;
    /**
     * Empty or null means no teacher was chosen; onCreate can set null when the extra is missing,
     * and TextUtils.isEmpty treats both the same.
     */
    private String teacherId = "";

    private View divider1, divider2;
    private TextView categoryLabel;
    private View categoryIndicator;
    private View typeAnswer;
    private View typeDirection;

    private SimpleDraweeView pictureButton;
    private TextView deletePicture;
    private GifImageView audioButton;
    private TextView deleteAudio;
    private EditText description;

    private View questionCapturePanel;
    private SimpleDraweeView questionPicture;
    private ImageView questionCaptureButton;
    private TextView deleteQuestionPicture;

    private View micRecordingView;

    /**
     * Stays null until SubjectSelectionActivity returns a subject.
     */
    private Subject category;

    private int selectedType = TYPE_ANSWER;

    /**
     * Each key is generated on first use and then reused for every later upload from this screen
     * instance.
     */
    private String audioResourceKey;
    /**
     * Local file paths of the current attachments; an empty string means nothing is attached.
     */
    private String audioPathToUpload;
    private String imageResourceKey;
    private String imagePathToUpload;
    private GifDrawable audioPlayingGif;

    /**
     * An empty or null teacherId submits without a chosen teacher, which on success opens
     * LaunchingGameActivity instead of showing the server message.
     */
    public static void show(Activity activity, boolean showCategory, String teacherId) {
        Intent intent = new Intent();
        intent.setClass(activity, AskingActivity.class);
        intent.putExtra(PARAM_KEY_SHOW_CATEGORY, showCategory);
        intent.putExtra(PARAM_KEY_TEACHER_ID, teacherId);
        activity.startActivity(intent);
    }

    private void setTextUnderlined(TextView textView, String text) {
        SpannableString content = new SpannableString(text);
        // The span covers the whole text, from 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);
    }

    /**
     * Set only by a long press, so that lifting the finger stops a recording started by that
     * press; each path that abandons a recording clears it.
     */
    boolean isMicLongPressed = false;
    /**
     * Hold-to-record is wired here, while a plain tap reaches onClick, which plays or stops the
     * finished clip.
     */
    private void configMicTouchEvent() {
        micRecordingView = findViewById(R.id.mic_recording_view);

        audioButton = (GifImageView)findViewById(R.id.audio_button);
        audioButton.setOnClickListener(this);
        audioButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isMicLongPressed = true;
                startRecording();
                // Returning true consumes the long press, so no click is delivered when the finger
                // lifts.
                return true;
            }
        });

        audioButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the lift after a long press ends recording; a lift after a plain tap leaves
                // the flag false and does nothing here.
                if (MotionEvent.ACTION_UP == event.getAction() && isMicLongPressed) {
                    isMicLongPressed = false;
                    stopRecording();
                }
                // The result of the activity's onTouchEvent is returned; when it is false, the
                // button's own click and long-click detection still runs.
                return onTouchEvent(event);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asking);

        pictureButton = (SimpleDraweeView) findViewById(R.id.record_picture);
        pictureButton.setOnClickListener(this);

        // Must run before updateAudioButtonState, which uses micRecordingView and audioButton
        // found in it.
        configMicTouchEvent();
        try {
            audioPlayingGif = new GifDrawable(getResources(), R.drawable.icon_audio_playing);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Starts the mic button in its idle look.
        updateAudioButtonState(RECORD_STATE_IDLE);

        deletePicture = (TextView) findViewById(R.id.delete_picture);
        setTextUnderlined(deletePicture, "删除");

        deleteAudio = (TextView) findViewById(R.id.delete_audio);
        setTextUnderlined(deleteAudio, "删除");

        deletePicture.setOnClickListener(this);
        deleteAudio.setOnClickListener(this);

        // The paths are still null here, and TextUtils.isEmpty counts null as empty, so both
        // delete links start hidden.
        configPictureStatus();
        configAudioStatus();

        findViewById(R.id.submit_button).setOnClickListener(this);

        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        categoryLabel = (TextView) findViewById(R.id.asking_category);
        categoryIndicator = findViewById(R.id.category_indicator_arrow);
        categoryLabel.setOnClickListener(this);

        typeAnswer = findViewById(R.id.type_selector_answer);
        typeDirection = findViewById(R.id.type_selector_direction);

        typeAnswer.setOnClickListener(this);
        typeDirection.setOnClickListener(this);

        description = (EditText) findViewById(R.id.asking_description);

        questionCapturePanel = findViewById(R.id.question_capture_panel);
        questionPicture = (SimpleDraweeView) findViewById(R.id.question_picture);
        questionCaptureButton = (ImageView) findViewById(R.id.question_capture_button);
        deleteQuestionPicture = (TextView) findViewById(R.id.delete_question_picture);
        questionCaptureButton.setOnClickListener(this);
        questionPicture.setOnClickListener(this);
        deleteQuestionPicture.setOnClickListener(this);
        setTextUnderlined(deleteQuestionPicture, "删除");

        // With no picture yet, this shows the capture button and hides the preview and its delete
        // link.
        configQuestionCapturePanel();

        Intent intent = getIntent();
        if (null != intent) {
            showCategory = intent.getBooleanExtra(PARAM_KEY_SHOW_CATEGORY, false);
            teacherId = intent.getStringExtra(PARAM_KEY_TEACHER_ID);
        }

        // Runs after the intent is read, because showCategory decides whether the subject row is
        // visible.
        configCategory();

        // The views used by selectType are all bound above, so it can safely run last.
        selectType(TYPE_ANSWER);
    }

    /**
     * Switching type drops any picked picture or recording by clearing both paths and their
     * previews. The answer type
     * uses the large question capture panel, while the direction type uses the small picture
     * button and a taller description box.
     */
    private void selectType(int type) {
        selectedType = type;
        imagePathToUpload = "";
        audioPathToUpload = "";
        configQuestionCapturePanel();
        configPictureStatus();
        configAudioStatus();

        boolean forCapturingQuestion = TYPE_ANSWER == type;

        typeAnswer.setSelected(forCapturingQuestion);
        typeDirection.setSelected(TYPE_DIRECTION == type);

        questionCapturePanel.setVisibility(forCapturingQuestion ? View.VISIBLE : View.GONE);

        pictureButton.setVisibility(forCapturingQuestion ? View.GONE : View.VISIBLE);
        // The delete link belongs to the small picture button, which is hidden in this mode; in
        // direction mode configPictureStatus has already set its visibility.
        if (forCapturingQuestion) {
            deletePicture.setVisibility(View.GONE);
        }
        // Answer mode keeps the text box short below the capture panel; direction mode makes it
        // the main input at 10 lines.
        description.setMinLines(forCapturingQuestion ? 2 : 10);
        description.setHint(forCapturingQuestion ? "补充说明" : getString(R.string.FAQ_direction_invitation));

    }

    /**
     * Dividers, label and arrow appear or hide together; the label text changes only after a
     * subject is picked, so until then it keeps its layout text.
     */
    private void configCategory() {
        int visibility = showCategory ? View.VISIBLE : View.GONE;
        divider1.setVisibility(visibility);
        divider2.setVisibility(visibility);

        categoryLabel.setVisibility(visibility);
        categoryIndicator.setVisibility(visibility);

        if (showCategory) {
            if (null != category) {
                categoryLabel.setText(category.name);
            }
        }
    }

    /**
     * The progress dialog covers only the token request; result.info is passed to the Qiniu
     * UploadManager as the upload token. The upload runs in the background, and its completion
     * handler only logs the key, response and info, so the caller never learns the outcome.
     */
    private void uploadResourceToCdn(final String filePath, final String resourceKey) {
        ProgressUtil.show(this, "");
        NetApi.getResourceUploadToken(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();

                UploadManager uploadManager = new UploadManager();
                uploadManager.put(filePath, resourceKey, result.info,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                MLog.d("TAG", "QiNiu upload info: " + key + " | " + response + " | "
                                        + info.toString());
                            }
                        }, null);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Old chooser files are cleared before picking from the gallery; the path returned by choose
     * is kept in filePath so reinitializeImageChooser can rebuild the manager.
     */
    private void chooseImage() {
        chooserType = ImageChooserManager.CHOOSE_IMAGE;
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.clearOldFiles();
        try
        {
            filePath = imageChooserManager.choose();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as chooseImage but opens the camera, and old files are not cleared.
     */
    private void takePicture() {
        chooserType = ImageChooserManager.TAKE_PICTURE;
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        try
        {
            filePath = imageChooserManager.choose();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The request carries CDN keys rather than file data, so it can be sent without waiting for
     * the uploads started here.
     */
    private void submitTeacherInvitation() {
        String picCdnPath = "";
        String audioCdnPath = "";
        // In whole seconds, filled by getAudioDuration only when a clip is attached.
        long audioDuration = 0;

        if (!TextUtils.isEmpty(imagePathToUpload)) {
            picCdnPath = getImageResourceKey();
            uploadResourceToCdn(imagePathToUpload, picCdnPath);
        }

        if (!TextUtils.isEmpty(audioPathToUpload)) {
            audioCdnPath = getAudioResourceKey();
            uploadResourceToCdn(audioPathToUpload, audioCdnPath);

            audioDuration = getAudioDuration(audioPathToUpload);
        }

        String strDescription = description.getText().toString();
        // The subject check comes first; only then must at least one of picture, voice or text be
        // present. Example: direction type with only typed text and no subject required passes
        // both checks.
        if (showCategory && null == category) {
            // 若是显示 Category 选择，但未选择，提示用户
            ToastUtil.show("请选择学科！");
        } else if (TextUtils.isEmpty(picCdnPath) && TextUtils.isEmpty(audioCdnPath) && TextUtils.isEmpty(strDescription)) {
            ToastUtil.show("什么都不说，肿么约？");
        } else {
            final boolean noSelectedTeacher = TextUtils.isEmpty(teacherId);
            ProgressUtil.show(this, "");

            // The server gets an empty string for a missing teacher or subject.
            NetApi.submitTeacherInvitation(noSelectedTeacher ? "" : teacherId,
                    null != category ? category.id : "",
                    selectedType, picCdnPath, audioCdnPath, audioDuration, strDescription, new
                            HttpClient.HttpCallback() {
                                @Override
                                public void onSuccess(CommonProtocol result) {
                                    ProgressUtil.dismiss();

                                    // Either way the screen closes after a successful submit.
                                    if (noSelectedTeacher) {
                                        startActivity(new Intent(AskingActivity.this, LaunchingGameActivity.class));
                                    } else {
                                        ToastUtil.show(result.message);
                                    }
                                    finish();
                                }

                                @Override
                                public void onFailure(CommonProtocol result) {
                                    // On failure only the dialog is dismissed, so the screen keeps
                                    // its attachments and text for another try.
                                    ProgressUtil.dismiss();
                                }
                            });

            if (!TextUtils.isEmpty(imagePathToUpload))
                uploadResourceToCdn(imagePathToUpload, picCdnPath);

            if (!TextUtils.isEmpty(audioPathToUpload))
                uploadResourceToCdn(audioPathToUpload, audioCdnPath);
        }
    }

    private void promptToGetPicture() {
        ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
            @Override
            public void onItemClick(int itemPosition) {
                // Positions follow the order of the labels passed below: 0 takes a photo and 1
                // picks from the gallery.
                switch (itemPosition) {
                    case 0:
                        takePicture();
                        break;

                    case 1:
                        chooseImage();
                        break;

                    default:
                        break;
                }
            }
        }, getString(R.string.take_picture), getString(R.string.pick_from_gallery));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:
                submitTeacherInvitation();
                break;

            case R.id.asking_category:
                SubjectSelectionActivity.show(this, REQUEST_SUBJECT_SELECTION);
                break;

            case R.id.type_selector_answer:
                selectType(TYPE_ANSWER);
                break;

            case R.id.type_selector_direction:
                selectType(TYPE_DIRECTION);
                break;

            case R.id.question_picture:
            case R.id.question_capture_button:
                promptToGetPicture();
                break;

            // Clearing the path is enough; configQuestionCapturePanel then hides the preview and
            // shows the capture button again.
            case R.id.delete_question_picture:
                imagePathToUpload = "";
                configQuestionCapturePanel();
                break;

            case R.id.record_picture:
                promptToGetPicture();
                break;

            case R.id.delete_picture:
                imagePathToUpload = "";
                configPictureStatus();
                break;

            // Taps do nothing while idle or recording; a recording ends only when the finger lifts
            // after the long press.
            case R.id.audio_button:
                if (RECORD_STATE_FINISHED == audioRecordState) {
                    startPlaying();
                } else if (RECORD_STATE_PLAYING == audioRecordState) {
                    stopPlaying();
                }

                break;

            case R.id.delete_audio:
                audioPathToUpload = "";
                configAudioStatus();
                break;

            default:
                break;
        }
    }

    private void configQuestionCapturePanel() {
        boolean pictureReadyToUpload = !TextUtils.isEmpty(imagePathToUpload);
        // The preview uses INVISIBLE so it keeps its space in the panel, while the capture button
        // and delete link use GONE.
        questionPicture.setVisibility(pictureReadyToUpload ? View.VISIBLE : View.INVISIBLE);
        questionCaptureButton.setVisibility(pictureReadyToUpload ? View.GONE : View.VISIBLE);
        deleteQuestionPicture.setVisibility(pictureReadyToUpload ? View.VISIBLE : View.GONE);
    }

    /**
     * With no picture the button goes back to the default icon; when a picture is set its preview
     * was already loaded by onImageChosen.
     */
    private void configPictureStatus() {
        if (TextUtils.isEmpty(imagePathToUpload)) {
            pictureButton.setImageResource(R.drawable.icon_picture);
            deletePicture.setVisibility(View.GONE);
        } else {
            deletePicture.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the clip returns the button to idle; with a clip attached, the recording state is
     * left as it is.
     */
    private void configAudioStatus() {
        if (TextUtils.isEmpty(audioPathToUpload)) {
            updateAudioButtonState(RECORD_STATE_IDLE);
            deleteAudio.setVisibility(View.GONE);
        } else {
            deleteAudio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooser state kept between the choose call and the returned result.
     */
    int chooserType;
    ImageChooserManager imageChooserManager;
    String filePath;
    @Override
    public void onImageChosen(final ChosenImage image) {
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

                    boolean forQuestionCapture = TYPE_ANSWER == selectedType;
                    ImageLoader.loadImageAsync(forQuestionCapture ? questionPicture : pictureButton,
                            Uri.fromFile(new File(forQuestionCapture ? originalFilePath : thumbnailFilePath)));

                    compressImageToUpload(originalFilePath);

                } else {
                    MLog.d(TAG, "Chosen Image: Is null");
                }
            }
        });
    }

    /**
     * Built from the uid in shared preferences, or an empty prefix if none is stored, plus the
     * image suffix and jpg; a replaced picture reuses the same key.
     */
    private String getImageResourceKey() {
        if (TextUtils.isEmpty(imageResourceKey)) {
            imageResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "") +
                            UPLOAD_FILE_IMAGE_SUFFIX,
                    "jpg");
        }

        return imageResourceKey;
    }

    /**
     * Same as getImageResourceKey but with the audio suffix and the amr extension.
     */
    private String getAudioResourceKey() {
        if (TextUtils.isEmpty(audioResourceKey)) {
            audioResourceKey = FileUtil.generateCdnFileName(SharedPreferencesUtil.getString("uid", "") +
                            UPLOAD_FILE_AUDIO_SUFFIX,
                    VOICE_TYPE);
        }

        return audioResourceKey;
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

    /**
     * Used when a chooser result arrives but no manager is held; rebuilds it from the last
     * chooserType and filePath.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }

    String originalFilePath;
    String thumbnailFilePath;
    private void compressImageToUpload(String originalFilePath) {
        File file = new File(originalFilePath);
        // The copy is written next to the original; replace changes every dot, so IMG.jpg becomes
        // IMG_compressed.jpg and a.b.jpg becomes a_compressed.b_compressed.jpg.
        File compressedFile = new File(file.getParent() + File.separator + file.getName().replace(".", "_compressed."));
        ImageUtil.compress(originalFilePath, compressedFile.getAbsolutePath(), new ImageUtil.OnImageCompression() {
            @Override
            public void onCompressionCompleted(String imagePath) {
                // The compressed file, not the original, becomes the upload path, and only the
                // view group for the current type is refreshed.
                imagePathToUpload = imagePath;
                if (TYPE_ANSWER == selectedType) {
                   configQuestionCapturePanel();
                } else {
                    configPictureStatus();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results skip both branches and go straight to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImageChooserManager.CHOOSE_IMAGE || requestCode == ImageChooserManager.TAKE_PICTURE) {
                if (imageChooserManager == null)
                {
                    reinitializeImageChooser();
                }
                // Chooser results are passed to the manager, which answers through onImageChosen
                // or onError, and return without calling super.
                imageChooserManager.submit(requestCode, data);
                return;
            } else if (REQUEST_SUBJECT_SELECTION == requestCode) {
                // The returned subject replaces any earlier choice and is shown at once through
                // configCategory.
                category = data.getParcelableExtra(SubjectSelectionActivity.PARAM_KEY_SUBJECT);
                configCategory();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Idle moves to recording in startRecording, recording moves to finished in stopRecording, and
     * finished and playing switch through startPlaying and stopPlaying; configAudioStatus goes
     * back to idle when the clip is cleared.
     */
    private static final int RECORD_STATE_IDLE = 0;
    private static final int RECORD_STATE_RECORDING = 1;
    private static final int RECORD_STATE_FINISHED = 2;
    private static final int RECORD_STATE_PLAYING = 3;

    /**
     * Created in startRecording, then released and set to null by stopRecording or onPause.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Non-null from startPlaying until stopPlaying releases it.
     */
    private MediaPlayer mPlayer = null;

    private int audioRecordState = RECORD_STATE_IDLE;

    /**
     * Native recorder and player resources are released whenever the screen leaves the foreground.
     * A playing recording goes back to finished, so the next tap plays it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (null != mRecorder) {
            mRecorder.release();
            mRecorder = null;
            // An unfinished recording is dropped, and the finger's release no longer stops it.
            isMicLongPressed = false;
            audioPathToUpload = "";
            configAudioStatus();
        }

        if (null != mPlayer) {
            stopPlaying();
        }
    }

    private void startPlaying() {
        // A player left from an earlier run is reset so it can take a new data source.
        if (null == mPlayer) {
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

            // On any setup failure the player is released and the button goes back to the finished
            // look.
            stopPlaying();
        }
    }

    /**
     * Expects a live player; it is called from onClick in the playing state, from onPause, from
     * onCompletion and from startPlaying's failure path.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
        updateAudioButtonState(RECORD_STATE_FINISHED);
    }

    /**
     * A temporary player reads the length in milliseconds, and toSeconds truncates it, so 4800 ms
     * becomes 4.
     */
    private long getAudioDuration(String audioPath) {
        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(audioPath));
        int duration = mp.getDuration();
        mp.release();

        return TimeUnit.MILLISECONDS.toSeconds(duration);
    }

    private void startRecording() {
        if (null == mRecorder) {
            mRecorder = new MediaRecorder();
        }

        File audioFile = createVoiceFile();
        // Without a file there is nothing to record into, so the long-press flag is cleared and
        // the finger lift won't try to stop this recorder.
        if (null == audioFile) {
            isMicLongPressed = false;
            return;
        }
        audioPathToUpload = audioFile.getAbsolutePath();
        // MediaRecorder requires this order: source, output format, encoder and output file, all
        // before prepare. AMR-NB matches the amr type used for the file and the CDN key.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(audioPathToUpload);

        // The state is set before prepare; if prepare fails, the attempt is undone and the button
        // goes back to idle.
        audioRecordState = RECORD_STATE_RECORDING;

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            MLog.e(TAG, "prepare() failed");
            isMicLongPressed = false;
            audioPathToUpload = "";
            updateAudioButtonState(RECORD_STATE_IDLE);
            return;
        }

        mRecorder.start();
        updateAudioButtonState(RECORD_STATE_RECORDING);
    }

    /**
     * Reached only from the finger lift after a long press; with the path now set,
     * configAudioStatus shows the delete link.
     */
    private void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        updateAudioButtonState(RECORD_STATE_FINISHED);
        configAudioStatus();
    }

    /**
     * The parameter shadows the field and is stored first; the view is then reset to the default
     * icon with no GIF, and only the state's own changes are applied on top.
     */
    private void updateAudioButtonState(int audioRecordState) {
        this.audioRecordState = audioRecordState;
        micRecordingView.setVisibility(View.GONE);
        audioButton.setBackgroundResource(R.drawable.icon_audio);
        audioButton.setImageDrawable(null);

        switch (audioRecordState) {
            case RECORD_STATE_IDLE:
                break;

            case RECORD_STATE_RECORDING:
                micRecordingView.setVisibility(View.VISIBLE);
                break;

            case RECORD_STATE_FINISHED:
                // Stops the playing animation when playback ends or is stopped.
                audioPlayingGif.stop();
                audioButton.setBackgroundResource(R.drawable.icon_audio_play);
                audioButton.setImageDrawable(null);
                break;

            case RECORD_STATE_PLAYING:
                audioButton.setBackgroundDrawable(null);
                audioButton.setImageDrawable(audioPlayingGif);
                audioPlayingGif.start();
                break;

            default:
                break;
        }
    }

    private File createVoiceFile() {
        File voiceFile = null;

        try {
            // The current time in milliseconds goes into the prefix; the result is null if
            // creating the file throws.
            voiceFile = File.createTempFile(STUDENT_VOICE_FILE_NAME + System.currentTimeMillis(), VOICE_TYPE, getVoiceStorageDir());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return voiceFile;
    }

    /**
     * Returns the haoxue folder under the external storage root, creating it if needed; null when
     * no root is reported or the folder can't be made.
     */
    public File getVoiceStorageDir() {
        File directory = null;

        String rootDir = StorageManager.getInstance(this).getExternalStorageDirectory();
        if (!TextUtils.isEmpty(rootDir)) {
            rootDir += ("/" + ROOT_DIR + "/");
            File rootFile = new File(rootDir);

            if (rootFile.exists() || rootFile.mkdirs()) {
                directory = new File(rootDir);
            }
        }
        return directory;
    }

    /**
     * When playback ends, the player is released and the button returns to the finished look, so
     * the next tap plays the clip again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
    }
}
