/*
 * Plays one course video with ijkplayer in landscape and, after playback, offers download, like,
 * favorite, share, comment and replay actions. The course arrives as a parcelable extra.
 * initVideoView reads it, sets up the player and opens its URL, and a URL on the local HLS server
 * first starts that server through HlsServer.initServer. A throw while setting up or opening the
 * player, or an unknown-error info event, falls back to turnToPlayOnline, which fetches a web URL
 * and finishes with it as the result. Lifecycle methods pause, release and reopen the player, and
 * onDestroy reports the viewing session and stops the local server.
 */
package com.quavedor.haoxue_gaokao.video.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.FeedbackActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Course;
import com.quavedor.haoxue_gaokao.http.bean.Video;
import com.quavedor.haoxue_gaokao.umeng.SnsUtil;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.NetworkUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.video.DownloadManager;
import com.quavedor.haoxue_gaokao.video.DownloadingMonitor;
import com.quavedor.haoxue_gaokao.video.hls.VideoDownloadTask;
import com.quavedor.haoxue_gaokao.video.hls.server.HlsServer;
import com.quavedor.haoxue_gaokao.video.player.widget.media.AndroidMediaController;
import com.quavedor.haoxue_gaokao.video.player.widget.media.IjkVideoView;
import com.umeng.socialize.sso.UMSsoHandler;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener,
    IMediaPlayer.OnPreparedListener,
    IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener {

    private final static String PARAM_KEY_COURSE = "course";

    private static final String TAG = "FFmpeg_VideoPlayerActivity";

    /**
     * Both values are in Unix seconds. startTime is set in onCreate, and endTime is set when
     * onDestroy sends the report.
     */
    private long startTime;
    private long endTime;

    private IjkVideoView mVideoView;
    private View resultView;
    private View downloadButton;
    private View favoriteButton;
    private View likeButton;

    /**
     * Set only by onBackPressed. It makes onStop release the player even when background play is
     * enabled.
     */
    private boolean mBackPressed;

    /**
     * Updated only in onPause, as getCurrentPosition divided by 1000, and sent with the play
     * report.
     */
    private long currentPosition; // 播放到第xx秒

    private Course course;
    /**
     * Kept so that onRestart and the server callback can reopen the same source.
     */
    private String videoUrl;

    private String mVideoPath;

    private AndroidMediaController mMediaController;
    /**
     * Non-null only after HlsServer.initServer succeeded. While it is set, setVideoSource doesn't
     * start a second server, and onDestroy stops it.
     */
    private NanoHTTPD server;

    /**
     * Gives FeedbackActivity its title and posts the entered text as a comment on this course. The
     * feedback screen closes only when the post succeeds, and blank input only shows a toast.
     */
    FeedbackActivity.FeedbackDelegate discussDelegate = new FeedbackActivity.FeedbackDelegate() {

        @Override public String title() {
            return VideoPlayerActivity.this.getString(R.string.comments_label);
        }

        @Override public String hint() {
            return null;
        }

        @Override public Spanned foot() {
            return null;
        }

        @Override public void onSubmit(final Activity activity, String content) {
            if(!TextUtils.isEmpty(content)){
                NetApi.postComment(course.course_id, content, new HttpClient.HttpCallback() {
                    @Override public void onSuccess(CommonProtocol result) {
                        activity.finish();
                    }

                    @Override public void onFailure(CommonProtocol result) {
                    }
                });
            }else{
                ToastUtil.show(getString(R.string.invalid_submit_content));
            }
        }
    };

    /**
     * Passes request code -1, so startActivityForResult returns no result to the caller.
     */
    public static void show(Activity activity, Course course) {
        show(activity, course, -1);
    }

    public static void show(Activity activity, Course course, int requestCode) {
        activity.startActivityForResult(buildVideoPlayIntent(activity, course), requestCode);
    }

    /**
     * CLEAR_TOP removes activities above an existing instance of this player. NEW_TASK is added
     * for a context that is not an Activity, because such a context can't start an activity
     * without it.
     */
    public static Intent buildVideoPlayIntent(Context context, Course course) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(PARAM_KEY_COURSE, course);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_new);
        initVideoView();
        startTime = System.currentTimeMillis() / 1000;
    }


    /**
     * Order matters: the result view's buttons are found first, course is read before any
     * fallback, and the buttons are marked only after a source was chosen.
     */
    private void initVideoView(){
        initResultView();
        // Read first: the fallback below plays the course online.
        Intent intent = getIntent();
        if (intent != null) {
            course = intent.getParcelableExtra(PARAM_KEY_COURSE);
        }
        try{
            // A throw here returns before the source is set and before the buttons are marked,
            // leaving the online fallback to end the screen.
            setUpVideoPlayer();
        }catch (Exception e){
            e.printStackTrace();
            turnToPlayOnline();
            return;
        }

        if (intent != null) {
            videoUrl = course.video_url;
            setVideoSource(videoUrl);
        }

        downloadButton.setSelected(DownloadManager.hadBeenDownloaded(course));
        // Only a value of 1 marks a button selected; any other value leaves it unselected.
        favoriteButton.setSelected(course.is_collect == 1);
        likeButton.setSelected(course.is_praise == 1);
    }

    private void initResultView() {
        resultView = findViewById(R.id.play_result_view);
        resultView.setVisibility(View.GONE);

        downloadButton = findViewById(R.id.download_button);
        favoriteButton = findViewById(R.id.favorite_button);
        likeButton = findViewById(R.id.like_button);

        downloadButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.replay_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);
        findViewById(R.id.comment_button).setOnClickListener(this);
    }

    /**
     * Loads the player libraries and sets up the video view and its listeners.
     */
    private void setUpVideoPlayer() {
        // Init IjkMediaPlayer
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Paired with native_profileEnd in onStop.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        // Init IjkVideoView
        mVideoView = (IjkVideoView) findViewById(R.id.video_view);
        mMediaController = new AndroidMediaController(this);
        mVideoView.setMediaController(mMediaController);
        mMediaController.setMediaPlayer(mVideoView);

        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnInfoListener(this);
        mVideoView.requestFocus();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Empty URLs are ignored. A local HLS URL needs the server running, so the first such call
     * starts it and opens the path from the callback. Later calls and remote URLs open the path at
     * once. The callback reads the videoUrl field, not this parameter, and a null server finishes
     * the activity.
     */
    private void setVideoSource(String videoUrl) {
        if(!TextUtils.isEmpty(videoUrl)){
            ProgressUtil.show(this, "视频加载中...");
            if (server == null && videoUrl.contains(HlsServer.LOCAL_HOST)){
                // Replaces the loading message shown just above with one for reading local files.
                ProgressUtil.show(this, "读取本地文件...");
                HlsServer.initServer(new HlsServer.OnServerCallback() {
                    @Override public void onCreated(NanoHTTPD server) {
                        ProgressUtil.dismiss();
                        if(null == server){
                            ToastUtil.show("视频解析错误...");
                            VideoPlayerActivity.this.finish();
                        }else {
                            VideoPlayerActivity.this.server = server;
                            VideoPlayerActivity.this.setVideoPath(VideoPlayerActivity.this.videoUrl);
                        }
                    }
                });
            } else {
                setVideoPath(videoUrl);
            }
        }
    }

    private void setVideoPath(String videoUrl) {
        // A throw while opening the path, such as from an unreadable local file, sends playback to
        // the online fallback.
        try { // load local file errors.
            mVideoView.setVideoPath(videoUrl);
        } catch (Exception e) {
            e.printStackTrace();
            turnToPlayOnline();
        }
    }

    /**
     * Sends course id, session start and end in seconds, and the last position saved by onPause.
     * Nothing is sent when course is null.
     */
    private void sendPlayInfo(){
        endTime = System.currentTimeMillis() / 1000;
        if(null != course){
            NetApi.sendPlayInfo(course.course_id, startTime, endTime, currentPosition, null);
        }
    }

    @Override public void onBackPressed() {
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // course and videoUrl are not read again from the new intent. The player is set up again
        // and sought to 0, so the current video restarts.
        setIntent(intent);
        resultView.setVisibility(View.GONE);
        setUpVideoPlayer();
        mVideoView.seekTo(0);
    }

    @Override protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            this.currentPosition = mVideoView.getCurrentPosition() / 1000;
            mVideoView.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        startPlayer();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // onStop released the player: open the video again, onResume starts it.
        if (mVideoView != null && !mVideoView.isBackgroundPlayEnabled()) {
            setVideoSource(videoUrl);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Leaving with back, or with background play off, fully releases the player, and onRestart
        // reopens it. Otherwise the view enters background mode and keeps its player.
        if (mBackPressed || !mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        } else {
            mVideoView.enterBackground();
        }
        IjkMediaPlayer.native_profileEnd();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if(null != mVideoView){
            mVideoView.stopPlayback();
        }
        // Sent after playback stops, so endTime covers the whole stay. The server is then stopped
        // and the field cleared.
        this.sendPlayInfo();
        if(server != null){
            server.stop();
            server = null;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from share sign-in screens to the SSO handler registered for this
        // request code, when there is one.
        UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.share_button:
                SnsUtil.postShare(this, SnsUtil.ShareScene.WATCH_END, null,
                    course.course_id);
                break;
            case R.id.download_button:
                // When downloadable returns false, only a log line is written.
                if(!DownloadManager.downloadable(course)){
                    MLog.d(TAG, "Course " + course.course_id + " should not be downloaded repeatedly...");
                    break;
                }
                // Continues only if allowMobileDownloading returns true for this setting key.
                if (NetworkUtil.allowMobileDownloading(this,
                    "enable_mobile_downloading")) {
                    ProgressUtil.show(this, "");
                    NetApi.getVideoDownloadInfo(this, course.course_id, new HttpClient.HttpCallback() {
                        @Override public void onSuccess(CommonProtocol result) {
                            if(NetworkUtil.isMobileNetworkConnected(VideoPlayerActivity.this)){
                                ToastUtil.show(getResources().getString(R.string.mobile_download));
                            }
                            // If result.info doesn't map to a Video, nothing starts, but the
                            // progress dialog is still dismissed below.
                            Video video = JsonUtil.json2Bean(result.info, Video.class);
                            if(video != null){
                                ToastUtil.show("下载开始...");
                                VideoDownloadTask.newTask(video, course)
                                    .download(new DownloadingMonitor.VideoDownloadProgressCallback() {
                                        @Override public void onProgressUpdate(int progress,
                                            Course curriculum) {
                                            MLog.d(TAG, "Course " + curriculum.course_id + " | had been downloaded " + progress);
                                            // v is the download button. It turns selected only
                                            // when progress reaches exactly 100.
                                            if(100 == progress) v.setSelected(true);
                                        }
                                    });
                            }
                            ProgressUtil.dismiss();
                        }

                        @Override public void onFailure(CommonProtocol result) {
                            ProgressUtil.dismiss();
                        }
                    });
                }
                break;
            case R.id.like_button:
                // Sends the current praise flag. On success both the local flag and the button
                // flip, for example 0 becomes 1 and the button becomes selected. A failure leaves
                // both unchanged.
                NetApi.like(course.course_id, course.is_praise,
                    new HttpClient.HttpCallback() {
                        @Override public void onSuccess(CommonProtocol result) {
                            if (course.is_praise == 0) {
                                course.is_praise = 1;
                                v.setSelected(true);
                            } else {
                                course.is_praise = 0;
                                v.setSelected(false);
                            }
                        }

                        @Override public void onFailure(CommonProtocol result) {
                        }
                    });
                break;
            case R.id.favorite_button:
                // Same toggle as like, using is_collect: the current value is sent, and only
                // success flips the flag and the button.
                NetApi.favorite(course.course_id, course.is_collect,
                    new HttpClient.HttpCallback() {
                        @Override public void onSuccess(CommonProtocol result) {
                            if (course.is_collect == 0) {
                                course.is_collect = 1;
                                v.setSelected(true);
                            } else {
                                course.is_collect = 0;
                                v.setSelected(false);
                            }
                        }

                        @Override public void onFailure(CommonProtocol result) {
                        }
                    });
                break;
            case R.id.comment_button:
                FeedbackActivity.show(this, discussDelegate);
                // The player finishes right after the feedback screen opens, which ends the
                // session and leads to onDestroy's report.
                finish();
                break;
            case R.id.replay_button:
                // Starts this activity again with the same course and request code -1.
                show(this, course);
                break;
            default:
                break;
        }
    }

    @Override public void onPrepared(IMediaPlayer mp) {
    }

    @Override public void onCompletion(IMediaPlayer mp) {
        // An unpaid course that isn't free ends as a trial, and the activity finishes with the
        // test-over code. Paid or free courses show the result view with its actions instead.
        if(this.course.is_pay == 0 && !this.course.isFree()){
            exitPlaying(CourseDetailActivity.PLAY_RESULT_CODE_TEST_OVER, null);
        }else {
            showResultView();
        }
    }

    @Override public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // Buffering start pauses a playing video and shows the loading dialog. Buffering end or
        // the first rendered frame starts playback and dismisses it. Every code returns true, so
        // each is reported as handled.
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (isPlaying()) {
                    stopPlayer();
                }
                ProgressUtil.show(this, "视频加载中...");
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                startPlayer();
                ProgressUtil.dismiss();
                break;
            // MEDIA_ERROR_UNKNOWN is compared here as an info code and triggers the online
            // fallback.
            case IMediaPlayer.MEDIA_ERROR_UNKNOWN:
                MLog.d(TAG, "Unknown error happened in playing...try to play it online. ");
                turnToPlayOnline();
                break;
            default:
                MLog.d(TAG, "what: " + what + " | extra: " + extra);
                break;
        }
        return true;
    }

    /**
     * Returns RESULT_OK with the play code and the redirect URL in the extras, then closes. The
     * URL is null for a finished trial.
     */
    private void exitPlaying(int playCode, String redirectUrl){
        Intent data = new Intent();
        data.putExtra("play_result_code", playCode);
        data.putExtra("redirect_url", redirectUrl);
        setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    /**
     * On success, finishes with the cannot-play code and the "course_url" value, which optString
     * gives as "" when absent. Unparsable JSON or a failed request only dismisses the dialog and
     * leaves the activity open.
     */
    private void turnToPlayOnline(){
        ProgressUtil.show(this, "获取视频信息...");
        NetApi.getCourseUrl(this.course.course_id, new HttpClient.HttpCallback() {
            @Override public void onSuccess(CommonProtocol result) {
                try {
                    JSONObject jsonObject = new JSONObject(result.info);
                    String redirectUrl = jsonObject.optString("course_url");
                    exitPlaying(CourseDetailActivity.PLAY_RESULT_CODE_CANNOT_PLAY, redirectUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ProgressUtil.dismiss();
            }

            @Override public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    private void showResultView(){
        resultView.setVisibility(View.VISIBLE);
    }

    private void stopPlayer() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    private void startPlayer() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    private boolean isPlaying(){
        return mVideoView != null && mVideoView.isPlaying();
    }
}
