/*
 * Lets the user edit their profile: nickname, introduction, email, mobile, sex, a four-step
 * identity group, location, study tags and avatar. onCreate fills the views from the UserInfo
 * singleton and from saved preferences. It builds the tag panels once the candidate-tag request
 * answers, and onClick routes taps to the avatar, location, tag and sex handlers. An avatar change
 * takes one of two paths: camera capture then the system crop action, or gallery pick then the
 * Crop library. Both paths end in uploadAvatar, whose callback stores and shows the returned
 * avatar URL, and the title bar action saves all edits locally and uploads them.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;
import com.quavedor.haoxue_gaokao.util.ActionSheetUtil;
import com.quavedor.haoxue_gaokao.util.CameraUtil;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.SharedPreferencesUtil;
import com.quavedor.haoxue_gaokao.util.StorageManager;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.TitleBar;
import com.roc.actionsheet.ActionSheet;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Folder created under the external storage root by getAlbumStorageDir; it holds both the
     * camera capture and the re-encoded cropped avatar.
     */
    private static final String ROOT_DIR = "haoxue";

    /**
     * Prefix and suffix handed to File.createTempFile, which places random characters between
     * them.
     */
    private static final String AVATAR_IMAGE_FILE_NAME = "avatar";
    /**
     * Fixed name of the file that uploadAvatar overwrites with each JPEG it sends.
     */
    private static final String AVATAR_CROPPED_FILE_NAME = "avatar_cropped";
    private static final String AVATAR_IMAGE_TYPE = "jpg";
    /**
     * Output size in pixels requested from the system crop action in startPhotoZoom, together with
     * a 1:1 aspect.
     */
    private static final int AVATAR_WIDTH = 160;
    private static final int AVATAR_HEIGHT = 160;

    /**
     * Request codes shared with Crop.REQUEST_CROP and Crop.REQUEST_PICK in the onActivityResult
     * switch, so their values must all differ or the switch labels clash.
     */
    private static final int REQUEST_CODE_AREA = 2;
    private static final int REQUEST_CROP_FINISH = 3;
    private static final int REQUEST_TAKE_PHOTO = 4;

    private UserInfo userInfo;
    /**
     * Path of the file the camera was told to write to; set just before capture starts and read
     * back when REQUEST_TAKE_PHOTO returns.
     */
    private String captureAvatarPath;
    private EditText nicknameInput;
    private EditText introductionInput;
    private EditText emailInput;
    private EditText mobileInput;
    private TextView location;
    private ViewGroup tagsPanel;
    private ViewGroup candidateTagsPanel;
    private SimpleDraweeView userAvatar;
    private ImageView iconBoySelected;
    private ImageView iconGirlSelected;
    private ImageView iconBoyUnSelected;
    private ImageView iconGirlUnSelected;
    private SeekBar identitySetting;
    private TextView middleStudent;
    private TextView highStudent;
    private TextView whiteCollarWorker;
    private TextView others;

    /**
     * Chosen tags and offered-but-unchosen tags; the click listeners move a tag between these
     * lists and configTags redraws both panels from them.
     */
    private List<String> userTagList = new ArrayList<>();
    private List<String> candidateTagList = new ArrayList<>();
    /**
     * 0 means unset, 1 and 2 follow the two sex icons; saveProfileEditorInfo copies it into
     * UserInfo only when it is non-zero.
     */
    private int sex;
    /**
     * Identity group 1 to 4, matching the four labels under the seek bar.
     */
    private int groups;
    /**
     * Set when the chosen group differs from UserInfo's; written under two preference keys after a
     * successful upload.
     */
    boolean identityChanged;

    private static final String PARAMS_KEY_USER_INFO = "user_info";

    /**
     * Starts this screen with no extras; everything shown is read from UserInfo and preferences in
     * onCreate.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ProfileActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        userInfo = UserInfo.getInstance();
        userAvatar = (SimpleDraweeView) findViewById(R.id.user_avatar);
        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        introductionInput = (EditText) findViewById(R.id.introduction_input);
        tagsPanel = (ViewGroup) findViewById(R.id.tags_panel);
        candidateTagsPanel = (ViewGroup) findViewById(R.id.candidate_tags_panel);
        location = (TextView) findViewById(R.id.location);
        iconBoySelected = (ImageView) findViewById(R.id.profile_boy_icon);
        iconGirlSelected = (ImageView) findViewById(R.id.profile_girl_icon);
        iconBoyUnSelected = (ImageView) findViewById(R.id.no_profile_boy_icon);
        iconGirlUnSelected = (ImageView) findViewById(R.id.no_profile_girl_icon);
        // A stored value of 0 leaves the four sex icons as the layout defines them; only 1 or 2
        // runs switchSex.
        sex = SharedPreferencesUtil.getInt("sex", 0);
        if (sex == 1) {//男性
            switchSex(true, false);
        } else if (sex == 2) {//女性
            switchSex(false, true);
        }
        iconBoySelected.setOnClickListener(this);
        iconGirlSelected.setOnClickListener(this);
        iconBoyUnSelected.setOnClickListener(this);
        iconGirlUnSelected.setOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.email_input);
        mobileInput = (EditText) findViewById(R.id.mobile_input);

        identitySetting = (SeekBar) findViewById(R.id.identity_setting);

        middleStudent = (TextView) findViewById(R.id.students);
        highStudent = (TextView) findViewById(R.id.college_students);
        whiteCollarWorker = (TextView) findViewById(R.id.staff);
        others = (TextView) findViewById(R.id.others);
        // Restores the identity slider: group 1 to 4 maps to progress 2, 34, 66 or 98 and
        // highlights the matching label. A stored value outside 1 to 4 leaves the slider and label
        // colors untouched.
        groups = SharedPreferencesUtil.getInt("groups", 1);
        if (1 == groups) {
            setIdentity(2, middleStudent);
        } else if (2 == groups) {
            setIdentity(34, highStudent);
        } else if (3 == groups) {
            setIdentity(66, whiteCollarWorker);
        } else if (4 == groups) {
            setIdentity(98, others);
        }

        identitySetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps the released thumb to a label position and records the group. For example,
                // releasing at 40 falls in 17 to 49, so the bar jumps to 34, the second label
                // turns blue and groups becomes 2.
                int seekProgress = identitySetting.getProgress();
                if (seekProgress < 17) {
                    setIdentity(2, middleStudent);
                    groups = 1;
                } else if (seekProgress >= 17 && seekProgress < 50) {
                    setIdentity(34, highStudent);
                    groups = 2;
                } else if (seekProgress >= 50 && seekProgress < 82) {
                    setIdentity(66, whiteCollarWorker);
                    groups = 3;
                } else if (seekProgress >= 82 && seekProgress <= 100) {
                    setIdentity(98, others);
                    groups = 4;
                }

            }
        });

        ImageLoader.loadImageAsync(userAvatar, userInfo.avatar);
        nicknameInput.setText(userInfo.nickname);
        introductionInput.setText(userInfo.introduce);
        emailInput.setText(userInfo.email);
        mobileInput.setText(userInfo.mobile);

        // An email or mobile number that serves as the account name is shown but cannot be edited.
        emailInput.setEnabled(!userInfo.useEmailAsAccountName());
        mobileInput.setEnabled(!userInfo.useMobileAsAccountName());

        showArea();

        userAvatar.setOnClickListener(this);
        findViewById(R.id.location_item).setOnClickListener(this);
        ((TitleBar) findViewById(R.id.profile_title)).setTitleBarOnClickListener(null, this);

        // Seeds the chosen list from the stored tags before the network reply arrives, so the
        // first configTags call includes them.
        String[] userTags = userInfo.tags;
        if (userTags != null && userTags.length > 0) {
            userTagList.addAll(Arrays.asList(userTags));
        }

        // Tag panels are built when this request answers; on failure without candidates.
        NetApi.getStudyCandidateTags(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // The reply's info field is parsed as a JSON string array; a null or empty result
                // leaves the candidate list empty, but the panels are still built.
                String[] tags = JsonUtil.json2Bean(result.info, String[].class);
                if (tags != null && tags.length > 0) {
                    candidateTagList.addAll(Arrays.asList(tags));
                }
                configTags();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                configTags();
            }
        });

    }

    /**
     * Moves the thumb to progress and resets all four labels to dark gray before coloring the
     * given one blue, so one label is highlighted after each call.
     */
    private void setIdentity(int progress, TextView view) {
        identitySetting.setProgress(progress);
        middleStudent.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        highStudent.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        whiteCollarWorker.setTextColor(getResources().getColor(R.color.font_color_darkgray));
        others.setTextColor(getResources().getColor(R.color.font_color_darkgray));

        view.setTextColor(getResources().getColor(R.color.background_color_blue));
    }

    /**
     * Tapping a chosen tag moves it back into the candidates; the tag text comes from the view tag
     * that configTags sets.
     */
    private View.OnClickListener onTagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            userTagList.remove(tag);
            candidateTagList.add(tag);

            configTags();
        }
    };

    /**
     * Tapping a candidate moves it into the chosen list, using the view tag set in configTags.
     */
    private View.OnClickListener onCandidateTagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            candidateTagList.remove(tag);
            userTagList.add(tag);

            configTags();
        }
    };

    /**
     * Rebuilds both panels from scratch on every change: chosen tags first, then a trailing add
     * button, then candidates labeled through the adding_tag string. Each view is inflated without
     * attaching and then added explicitly.
     */
    private void configTags() {
        tagsPanel.removeAllViews();
        for (String tag : userTagList) {
            TextView tagView = (TextView) LayoutInflater.from(this).inflate(R.layout.course_tag_view, tagsPanel, false);
            tagsPanel.addView(tagView);

            tagView.setText(tag);
            tagView.setTag(tag);
            tagView.setOnClickListener(onTagClickListener);
        }

        // The add button reuses the candidate layout but carries a fixed id and no tag, so its
        // click reaches onClick and opens showTagInputDialog rather than a tag listener.
        TextView tagView = (TextView) LayoutInflater.from(this).inflate(R.layout.course_candidate_tag_view, tagsPanel, false);
        tagView.setId(R.id.add_tag_button_id);
        tagView.setText(getString(R.string.add));
        tagView.setOnClickListener(this);
        tagsPanel.addView(tagView);

        candidateTagsPanel.removeAllViews();
        for (String tag : candidateTagList) {
            TextView candidateTagView = (TextView) LayoutInflater.from(this).inflate(R.layout.course_candidate_tag_view, candidateTagsPanel, false);
            candidateTagsPanel.addView(candidateTagView);

            candidateTagView.setText(getString(R.string.adding_tag, tag));
            candidateTagView.setTag(tag);
            candidateTagView.setOnClickListener(onCandidateTagClickListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Refreshes the location label from UserInfo after the picker returns.
                case REQUEST_CODE_AREA:
                    showArea();
                    break;
                case Crop.REQUEST_CROP:
                    handleCrop(resultCode, data);
                    break;
                // Gallery path: the picked image URI goes to the Crop library, whose result comes
                // back under Crop.REQUEST_CROP.
                case Crop.REQUEST_PICK:
                    beginCrop(data.getData());
                    break;
                // Camera path, second step: the bitmap arrives in the data extra because
                // startPhotoZoom asked for return-data.
                case REQUEST_CROP_FINISH: {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap photo = extras.getParcelable("data");

                            if (photo != null) {
                                uploadAvatar(photo);
                            }
                        }
                    }
                    break;
                }

                // Camera path, first step: the capture was written to captureAvatarPath and is now
                // sent to cropping.
                case REQUEST_TAKE_PHOTO: {
                    if (!TextUtils.isEmpty(captureAvatarPath)) {
                        File photoFile = new File(captureAvatarPath);
                        startPhotoZoom(Uri.fromFile(photoFile));
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }

    }

    /**
     * Shows the default_setting string when UserInfo has no displayable location.
     */
    private void showArea() {
        String locationText = UserInfo.getInstance().getLocationForDisplay();
        location.setText(TextUtils.isEmpty(locationText) ? getString(R.string.default_setting) : locationText);
    }

    /**
     * Launches the platform crop action on the captured file with a 1:1 aspect and 160 by 160
     * output. If no app handles the action, the exception is printed and the avatar flow ends
     * there.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_WIDTH);
        intent.putExtra("outputY", AVATAR_HEIGHT);
        intent.putExtra("return-data", true);
        try {
            startActivityForResult(intent, REQUEST_CROP_FINISH);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 95 into the fixed avatar_cropped file under the
     * album folder, then uploads that file; avatarUploadCallback handles the reply.
     */
    private void uploadAvatar(Bitmap avatarBitmap) {
        File croppedFile = new File(getAlbumStorageDir(), AVATAR_CROPPED_FILE_NAME);
        OutputStream fileOutStream;
        if (avatarBitmap != null) {
            try {
                fileOutStream = new FileOutputStream(croppedFile);
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutStream);
                fileOutStream.flush();
                fileOutStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        NetApi.uploadAvatar(croppedFile, avatarUploadCallback);
    }

    /**
     * Requires both a usable camera, as reported by CameraUtil, and the granted permission; if
     * either fails, dispatchTakePictureIntent shows a toast and stops.
     */
    private boolean verifyPermission(String permission) {
        return CameraUtil.isCameraEnable() && checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the target file first and passes its URI as EXTRA_OUTPUT, so the camera writes the
     * full image there; the path is kept for onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        if (!verifyPermission(Manifest.permission.CAMERA)) {
            ToastUtil.show("摄像头打开失败，请检查设备并开放权限");
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = createImageFile();
        if (photoFile == null) {
            return;
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        captureAvatarPath = photoFile.getPath();
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Returns null when the temp file cannot be created, and the caller then stops without
     * launching the camera.
     */
    private File createImageFile() {

        File image = null;
        try {
            image = File.createTempFile(AVATAR_IMAGE_FILE_NAME, AVATAR_IMAGE_TYPE, getAlbumStorageDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Builds the external storage path plus the haoxue folder, creating it if needed. Returns null
     * when StorageManager reports no path or the directory cannot be made.
     */
    public File getAlbumStorageDir() {
        File resultDir = null;
        String sdCard = StorageManager.getInstance(this).getExternalStorageDirectory();
        if (!TextUtils.isEmpty(sdCard)) {
            String dirName = sdCard + "/" + ROOT_DIR + "/";
            File dir = new File(dirName);
            if (dir.exists() || dir.mkdirs()) {
                resultDir = new File(dirName);
            }
        }
        return resultDir;
    }

    /**
     * Crop output goes to a file named cropped in the app cache, with a square aspect; handleCrop
     * reads it back through Crop.getOutput.
     */
    private void beginCrop(Uri source) {
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    /**
     * Loads the crop output as a bitmap through the content resolver. Any exception is printed and
     * ends in the failure toast instead of an upload.
     */
    private void handleCrop(int resultCode, Intent result) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(result));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            uploadAvatar(bitmap);
        } else {
            ToastUtil.show("头像上传失败!");
        }
    }

    /**
     * On success, reads the avatar field from the reply's JSON info, saves it into UserInfo and
     * reloads the image view. An empty field or unparsable JSON leaves the old avatar in place,
     * and failures are ignored.
     */
    private HttpClient.HttpCallback avatarUploadCallback = new HttpClient.HttpCallback() {
        @Override
        public void onSuccess(CommonProtocol result) {
            try {
                JSONObject jo = new JSONObject(result.info);
                String avatar = jo.optString("avatar");
                if (!TextUtils.isEmpty(avatar)) {
                    userInfo.avatar = avatar;
                    UserInfo.save();
                    ImageLoader.loadImageAsync(userAvatar, userInfo.avatar);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(CommonProtocol result) {

        }
    };

    /**
     * Shared click handler for the avatar, title bar action, location row, add-tag button and
     * unselected sex icons. The selected sex icons are registered too but fall to default, so
     * tapping them changes nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar: {
                ActionSheetUtil.show(this, new ActionSheet.MenuItemClickListener() {
                    @Override
                    public void onItemClick(int itemPosition) {
                        switch (itemPosition) {
                            case 0:
                                ProfileActivity.this.dispatchTakePictureIntent();
                                break;
                            case 1:
                                Crop.pickImage(ProfileActivity.this);
                                break;
                            default:
                                break;
                        }
                    }
                }, getString(R.string.take_picture), getString(R.string.pick_from_gallery));
                break;
            }
            case R.id.title_bar_action_button: {
                saveProfileEditorInfo();
                break;
            }
            case R.id.location_item: {
                // The picker's result returns under REQUEST_CODE_AREA, which refreshes the
                // location label.
                Intent area = new Intent(ProfileActivity.this, LocationPickerActivity.class);
                startActivityForResult(area, REQUEST_CODE_AREA);
                break;
            }
            case R.id.add_tag_button_id: {
                showTagInputDialog();
                break;
            }

            case R.id.no_profile_boy_icon: {//男
                switchSex(true, false);
                break;
            }
            case R.id.no_profile_girl_icon: {//女
                switchSex(false, true);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Records sex 1 or 2 and shows one selected and one unselected icon; for a boy, these are the
     * selected boy icon and the unselected girl icon. With both arguments false, sex is unchanged
     * but the girl pair is shown.
     */
    private void switchSex(boolean boy, boolean girl) {
        // Hides all four icons first; the branch below then reveals two of them.
        iconBoySelected.setVisibility(View.GONE);
        iconGirlUnSelected.setVisibility(View.GONE);

        iconBoyUnSelected.setVisibility(View.GONE);
        iconGirlSelected.setVisibility(View.GONE);

        if (boy) {
            sex = 1;
        } else if (girl) {
            sex = 2;
        }

        if (boy) {
            iconBoySelected.setVisibility(View.VISIBLE);
            iconGirlUnSelected.setVisibility(View.VISIBLE);

            iconBoyUnSelected.setVisibility(View.GONE);
            iconGirlSelected.setVisibility(View.GONE);
        } else {
            iconBoySelected.setVisibility(View.GONE);
            iconGirlUnSelected.setVisibility(View.GONE);

            iconBoyUnSelected.setVisibility(View.VISIBLE);
            iconGirlSelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only non-empty text fields overwrite UserInfo, so a cleared field keeps its previous value;
     * the nickname is trimmed but the other fields are not. Tags are always replaced, so removing
     * every tag saves an empty array.
     */
    private void saveProfileEditorInfo() {
        ProgressUtil.show(this, "");
        String nickname = nicknameInput.getText().toString().trim();
        String introduce = introductionInput.getText().toString();
        String email = emailInput.getText().toString();
        String mobile = mobileInput.getText().toString();

        UserInfo userInfo = UserInfo.getInstance();
        if (!TextUtils.isEmpty(nickname)) {
            userInfo.nickname = nickname;
        }

        if (sex != 0) {
            userInfo.sex = sex;
        }

        // identityChanged is set only here; after a successful upload it is stored under both
        // preference keys.
        if (groups != userInfo.groups) {
            userInfo.groups = groups;
            identityChanged = true;
        }

        if (!TextUtils.isEmpty(introduce)) {
            userInfo.introduce = introduce;
        }

        if (!TextUtils.isEmpty(email)) {
            userInfo.email = email;
        }

        if (!TextUtils.isEmpty(mobile)) {
            userInfo.mobile = mobile;
        }

        if (userTagList != null) {
            String[] userTags = new String[userTagList.size()];
            userInfo.tags = userTagList.toArray(userTags);
        }

        // Saved locally before the upload, so a failed upload still leaves the edits in UserInfo.
        UserInfo.save();

        // The progress dialog opened at the start is dismissed on either outcome; only success
        // shows the toast and closes the screen.
        NetApi.uploadUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                SharedPreferencesUtil.saveBoolean("identity_changedfeatured", identityChanged);
                SharedPreferencesUtil.saveBoolean("identity_changeddiscovery", identityChanged);
                ProgressUtil.dismiss();
                ToastUtil.show("保存成功！");
                finish();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Non-cancelable dialog. Confirming trims the input, removes it from the candidates if
     * present, adds it to the chosen list unless already there, and redraws both panels.
     */
    protected void showTagInputDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        final EditText tagInput = (EditText) promptView.findViewById(R.id.input_box);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Hides the keyboard before the dialog closes.
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                                String tag = tagInput.getText().toString().trim();
                                if (candidateTagList.contains(tag)) {
                                    candidateTagList.remove(tag);
                                }

                                if (!userTagList.contains(tag)) {
                                    userTagList.add(tag);
                                }
                                configTags();
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
}
