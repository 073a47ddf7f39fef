/*
 * Shows one invitation as a header row followed by a paged list of its replies, with pull-down to
 * reload and pull-up to load more. The static show methods put the invitation into the fragment
 * arguments, or first fetch it by id, and then replace the container with this fragment. A Fetcher
 * loads reply pages by the invitation's asking_id and hands them to the adapter, which keeps the
 * header at index 0. Each row's view holder plays reply audio and opens pictures, teacher pages
 * and courses. It also lets the user adopt a reply to an open question, updating that row once the
 * server accepts.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.CourseDetailActivity;
import com.quavedor.haoxue_gaokao.activity.ReplyActivity;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Invitation;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.MLog;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

/**
 * 约课回复详情
 */
public class InvitationDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Serves as the fragment tag, the back-stack name and the log tag in the view holder.
     */
    private final static String TAG = InvitationDetailFragment.class.getSimpleName();
    private final static String ARGS_KEY_INVITATION = "invitation";
    /**
     * Identifies the reply screen's result; onActivityResult reloads the replies when it comes
     * back OK.
     */
    private final static int REQUEST_CODE_REPLY = 1111;

    /**
     * Pull-to-refresh wrapper; replyListView below is the RecyclerView inside it.
     */
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView replyListView;
    private InvitationAdapter adapter;
    private Invitation invitation;
    /**
     * Set directly by show, so it is not kept in the arguments; onCreateView falls back to the
     * activity when it is null.
     */
    private OnFragmentChangeCallback onFragmentChangeCallback;
    private View rootView;

    /**
     * Both callbacks dismiss the progress dialog and end the refresh animation, so neither a
     * success nor a failure leaves them showing.
     */
    private Fetcher replyFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int offset, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            // Offset 0 means a first page, so the adapter rebuilds the list from the header; other
            // offsets append. The returned count is the number of replies parsed, and 0 when the
            // body does not parse.
            Invitation[] replies = JsonUtil.json2Bean(result.info, Invitation[].class);
            if (replies != null) {
                adapter.updateReplies(replies, offset == 0);
                return replies.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int offset, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int fetchSize, HttpClient.HttpCallback httpCallback) {
            // Each page request shows a progress dialog, which the callbacks above dismiss.
            // invitation must already be set, since its asking_id selects the replies.
            ProgressUtil.show(getActivity(), "");
            NetApi.getInvitationReplyList(invitation.asking_id, offset, fetchSize, httpCallback);
        }
    };

    public static void show(FragmentActivity activity, OnFragmentChangeCallback onFragmentChangeCallback, Invitation invitation) {
        // Same as the four-argument form with addToBackStack set to true.
        show(activity, onFragmentChangeCallback, invitation, true);
    }

    public static void show(FragmentActivity activity, OnFragmentChangeCallback onFragmentChangeCallback, Invitation invitation, boolean addToBackStack) {
        InvitationDetailFragment fragment = new InvitationDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_KEY_INVITATION, invitation);
        fragment.setArguments(args);
        // The callback is kept on the instance, not in the Bundle, so it is lost if the system
        // rebuilds the fragment.
        fragment.onFragmentChangeCallback = onFragmentChangeCallback;

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // replace, not add, so the current fragment in the container is swapped out; with
        // addToBackStack the back button returns to it.
        fragmentTransaction.replace(R.id.fragment_container, fragment, TAG);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(TAG);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static void show(final FragmentActivity activity, final OnFragmentChangeCallback onFragmentChangeCallback,
             String invitationId, final boolean addToBackStack) {
        // Loads the invitation by id first. On success it parses the body and goes through the
        // Parcelable overload; on failure it finishes the whole activity.
        ProgressUtil.show(activity, "");
        NetApi.getInvitationDetail(invitationId, new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                InvitationDetailFragment.show(activity, onFragmentChangeCallback,
                        JsonUtil.json2Bean(result.info, Invitation.class), addToBackStack);
                ProgressUtil.dismiss();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
                activity.finish();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments invitation stays null, and both the header and the reply fetch
            // read it.
            invitation = args.getParcelable(ARGS_KEY_INVITATION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invitation_detail, null);

        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.recycler_view);
        replyListView = refreshRecyclerView.getRefreshableView();
        replyListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new InvitationAdapter();
        replyListView.setAdapter(adapter);

        // A fragment the system rebuilt has no callback: its activity is the one.
        if (onFragmentChangeCallback == null) {
            onFragmentChangeCallback = (OnFragmentChangeCallback) getActivity();
        }
        // Sets the host's title for this screen.
        onFragmentChangeCallback.onFragmentChanged("约讲详情");

        rootView.findViewById(R.id.reply_button).setOnClickListener(this);

        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                replyFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                replyFetcher.fetchMore();
            }
        });

        // The header goes in before the first fetch, so the invitation shows while the replies
        // load.
        adapter.insertHeader();
        replyFetcher.fetch();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the reply request is consumed, by reloading from offset 0 so the
        // new reply appears. Any other result goes to the superclass.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REPLY:
                    replyFetcher.fetch();
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the reply audio that a row plays each time the screen leaves the foreground.
        for (int i = 0; i < replyListView.getChildCount(); i++) {
            // Every child is cast to the holder type, which the adapter uses for both header and
            // reply rows.
            InvitationItemViewHolder holder = (InvitationItemViewHolder) replyListView.getChildViewHolder(replyListView.getChildAt(i));
            if (holder.mPlayer != null) holder.stopPlaying();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reply_button:
                // Started for a result on this fragment, so onActivityResult here receives
                // REQUEST_CODE_REPLY.
                ReplyActivity.show(null, this, REQUEST_CODE_REPLY, invitation);
                break;
        }
    }

    /**
     * Row types returned by getItemViewType; the header is the only row of type 0 and sits at
     * index 0.
     */
    private static final int VIEW_TYPE_INVITATION_HEADER = 0;
    private static final int VIEW_TYPE_REPLY_CONTENT = 1;

    /**
     * One adapter row: data is the invitation shown in the row. parent is set only for replies and
     * is the invitation they answer, which the adopt logic needs.
     */
    static class InvitationItem {
        Invitation data;
        Invitation parent;
        int viewType;
    }

    class InvitationAdapter extends RecyclerView.Adapter<InvitationItemViewHolder> {
        /**
         * Scratch reference reused while building rows; the rows themselves live in
         * invitationItemList.
         */
        private InvitationItem invitationItem;
        List<InvitationItem> invitationItemList = new ArrayList<>();

        @Override
        public InvitationItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_INVITATION_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_detail_header, parent, false);
                    break;
                case VIEW_TYPE_REPLY_CONTENT:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_reply_list_item_layout, parent, false);
                    break;
            }
            // Each new holder gets the fragment's mPlayer field. A holder whose player is null
            // creates its own when audio is first played.
            return new InvitationItemViewHolder(view).setPlayer(mPlayer);
        }

        @Override
        public int getItemViewType(int position) {
            return invitationItemList.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(InvitationItemViewHolder holder, int position) {
            holder.bindData(invitationItemList.get(position));
        }

        @Override
        public int getItemCount() {
            return invitationItemList.size();
        }

        void insertHeader() {
            // Drops the element at index 0 on the rule that it is the old header, so repeated
            // calls keep exactly one header built from the current invitation.
            if (!invitationItemList.isEmpty()) {
                invitationItem = invitationItemList.get(0);
                invitationItemList.remove(invitationItem);
            }

            invitationItem = new InvitationItem();
            invitationItem.viewType = VIEW_TYPE_INVITATION_HEADER;
            invitationItem.data = invitation;
            invitationItemList.add(0, invitationItem);
            notifyDataSetChanged();
        }

        /**
         * fromHeader is true for offset 0. The list is then cleared and rebuilt as header plus
         * this page; otherwise the page is appended. For example, a first page of 10 gives 11
         * rows, and a next page of 5 at offset 10 gives 16.
         */
        void updateReplies(Invitation[] replies, boolean fromHeader) {
            if (fromHeader) {
                invitationItemList.clear();
                insertHeader();
            }

            for (Invitation replyItem : replies) {
                invitationItem = new InvitationItem();
                invitationItem.viewType = VIEW_TYPE_REPLY_CONTENT;
                invitationItem.data = replyItem;
                // The parent link lets bindAdoptStatus check whether the question is open and lets
                // the adopt request name the question's asking_id.
                invitationItem.parent = invitation;
                invitationItemList.add(invitationItem);
            }

            notifyDataSetChanged();
        }
    }

    private MediaPlayer mPlayer = null;

    static class InvitationItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MediaPlayer.OnCompletionListener, HttpClient.HttpCallback {
        /**
         * audioRecordState holds only these two states, starting as FINISHED, which shows the
         * static play icon.
         */
        private static final int RECORD_STATE_FINISHED = 2;
        private static final int RECORD_STATE_PLAYING = 3;
        private int audioRecordState = RECORD_STATE_FINISHED;
        private TextView timeLabel;
        private TextView description;
        private SimpleDraweeView picture;
        private GifTextView audioButton;
        private GifDrawable audioPlayingGif;
        private SimpleDraweeView userAvatar;
        private TextView nickname;
        private View coursePanel;
        private SimpleDraweeView coursePicture;
        private TextView courseLabel;
        private TextView courseDuration;
        private TextView courseCost;
        private TextView adoptButton;
        private ImageView stampAdopted;
        private InvitationItem invitationItem;
        /**
         * This holder's own player, created on first play and released and nulled by stopPlaying.
         */
        private MediaPlayer mPlayer;

        public InvitationItemViewHolder(View itemView) {
            super(itemView);

            //发表的时间
            timeLabel = (TextView) itemView.findViewById(R.id.time_label);
            //文字描述
            description = (TextView) itemView.findViewById(R.id.description);
            //照片
            picture = (SimpleDraweeView) itemView.findViewById(R.id.record_picture);
            //音频
            audioButton = (GifTextView) itemView.findViewById(R.id.audio_button);
            try {
                audioPlayingGif = new GifDrawable(itemView.getResources(), R.drawable.icon_audio_playing);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //用户头像
            userAvatar = (SimpleDraweeView) itemView.findViewById(R.id.user_avatar);
            //用户昵称
            nickname = (TextView) itemView.findViewById(R.id.user_name);

            //课程信息
            coursePanel = itemView.findViewById(R.id.course_reply);
            coursePicture = (SimpleDraweeView) itemView.findViewById(R.id.course_picture);
            courseLabel = (TextView) itemView.findViewById(R.id.course_label);
            courseDuration = (TextView) itemView.findViewById(R.id.course_duration);
            courseCost = (TextView) itemView.findViewById(R.id.course_cost);

            //采纳
            adoptButton = (TextView) itemView.findViewById(R.id.adopt_button);
            //采纳印章
            stampAdopted = (ImageView) itemView.findViewById(R.id.stamp_adopted);

            // picture and audioButton are wired in both layouts. The null checks below let the
            // same holder serve a layout that lacks the course panel, adopt button or avatar.
            picture.setOnClickListener(this);
            audioButton.setOnClickListener(this);
            if (coursePanel != null) {
                coursePanel.setOnClickListener(this);
            }
            if (adoptButton != null) {
                adoptButton.setOnClickListener(this);
            }
            if (userAvatar != null) {
                userAvatar.setOnClickListener(this);
            }
        }

        InvitationItemViewHolder setPlayer(MediaPlayer mediaPlayer) {
            this.mPlayer = mediaPlayer;
            return this;
        }

        private String buildDescription(InvitationItem invitationItem) {
            StringBuilder descriptionBuilder = new StringBuilder();
            Invitation data = invitationItem.data;
            // The header is labelled with its asking type, looked up by data.type as an index into
            // AskingType.values(). Replies are labelled 答复. The label is set darker than the text,
            // which Html.fromHtml renders in bindData.
            String label = (invitationItem.viewType == VIEW_TYPE_INVITATION_HEADER) ? InvitationHistoryFragment.AskingType.values()[data.type].label() : "答复";
            descriptionBuilder.append("<font color=#333333>[ ").append(label).append(" ]</font>")
                    .append("<font color=#999999> ").append(data.text).append("</font>");
            return descriptionBuilder.toString();
        }

        private void updateAudioButtonState(int state) {
            audioRecordState = state;
            switch (audioRecordState) {
                case RECORD_STATE_FINISHED:
                    // FINISHED stops the animation and puts the static play icon back on the
                    // button's left side.
                    audioPlayingGif.stop();
                    audioButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_audio_play, 0, 0, 0);
                    break;
                case RECORD_STATE_PLAYING:
                    // PLAYING shows the animated GIF on the left and starts it.
                    audioButton.setCompoundDrawablesWithIntrinsicBounds(audioPlayingGif, null, null, null);
                    audioPlayingGif.start();
                    break;
            }
        }

        private void startPlaying(String filePath) {
            // An existing player is reset, so a second tap restarts playback from the new source
            // instead of stacking players. A new one registers the completion listener once.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(this);
            } else {
                mPlayer.reset();
            }
            try {
                mPlayer.setDataSource(filePath);
                // prepare() is synchronous, so start() only runs once the source is ready. Any
                // failure in these three calls releases the player and resets the button through
                // stopPlaying.
                mPlayer.prepare();
                mPlayer.start();
                updateAudioButtonState(RECORD_STATE_PLAYING);
            } catch (Exception e) {
                MLog.w(TAG, "prepare() failed");
                stopPlaying();
            }
        }

        private void stopPlaying() {
            if (mPlayer != null) {
                mPlayer.release();
            }
            // Nulling the field makes the next play build a fresh player, since a released
            // MediaPlayer cannot be reused.
            mPlayer = null;
            // The button is reset even when there was no player, so the idle icon can always be
            // restored.
            updateAudioButtonState(RECORD_STATE_FINISHED);
        }

        void bindData(InvitationItem invitationItem) {
            this.invitationItem = invitationItem;
            Invitation invitation = invitationItem.data;

            //发表的时间
            timeLabel.setText(invitation.create_time);
            //文字描述
            if (TextUtils.isEmpty(invitation.text)) {
                // Every branch sets visibility both ways because holders are recycled between
                // rows.
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(Html.fromHtml(buildDescription(invitationItem)));
            }
            //照片
            if (TextUtils.isEmpty(invitation.picture)) {
                picture.setVisibility(View.GONE);
            } else {
                picture.setVisibility(View.VISIBLE);
                ImageLoader.loadImageAsync(picture, invitation.picture);
            }
            //音频
            Invitation.Audio audio = invitation.audio;
            if (audio != null && !TextUtils.isEmpty(audio.url)) {
                audioButton.setVisibility(View.VISIBLE);
                audioButton.setText(audio.duration);
                // Binding stops any playback this recycled holder had from its previous row and
                // shows the idle icon.
                stopPlaying();
            } else {
                audioButton.setVisibility(View.GONE);
            }

            // Avatar, course panel and adopt button exist only in the reply layout, so they are
            // bound only for reply rows.
            if (VIEW_TYPE_REPLY_CONTENT == invitationItem.viewType) {
                //用户头像
                Invitation.User user = invitation.user;
                if (user != null) {
                    ImageLoader.loadImageAsync(userAvatar, user.avatar);
                    nickname.setText(user.nickname);
                }
                //课程信息(answered.course.course_id不为空)
                Invitation.Course course = invitation.course;
                if (course != null && !TextUtils.isEmpty(course.course_id)) {
                    coursePanel.setVisibility(View.VISIBLE);
                    courseLabel.setText(course.name);
                    courseDuration.setText(course.duration);
                    boolean isFree = course.isFree();
                    // Free courses show only the free icon with empty text; paid ones show the
                    // price string with no icon.
                    courseCost.setCompoundDrawablesWithIntrinsicBounds(isFree ? R.drawable.icon_cost_free : 0, 0, 0, 0);
                    courseCost.setText(isFree ? "" : course.getPriceString());
                } else {
                    coursePanel.setVisibility(View.GONE);
                }

                //采纳按钮
                bindAdoptStatus();
            }
        }

        private void bindAdoptStatus() {
            // Needs a parent, which only reply rows have, so it is called only for them. The stamp
            // shows whenever the reply is adopted, even on a question that is not open.
            boolean adopted = invitationItem.data.adopted();
            stampAdopted.setVisibility(adopted ? View.VISIBLE : View.GONE);

            // On an open question the button stays visible in both states, grey and checked once
            // adopted, blue before.
            if (invitationItem.parent.isOpen()) {//开放提问
                adoptButton.setVisibility(View.VISIBLE);
                Resources resources = adoptButton.getResources();
                adoptButton.setTextColor(adopted ? resources.getColor(R.color.font_color_gray) : resources.getColor(R.color.font_color_blue));
                adoptButton.setText(adopted ? "已采纳" : "采纳");
                adoptButton.setCompoundDrawablesWithIntrinsicBounds(adopted ? R.drawable.icon_check_gray : R.drawable.icon_check_blue, 0, 0, 0);
            } else {
                adoptButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.record_picture: {
                    viewPictureInGallery(v.getContext(), invitationItem.data.picture);
                    break;
                }
                case R.id.audio_button: {
                    // Reached only when the row shows the button, which bindData does only for
                    // non-empty audio URLs.
                    startPlaying(invitationItem.data.audio.url);
                    break;
                }
                case R.id.user_avatar: {
                    Invitation.User user = invitationItem.data.user;
                    // Only teachers have a home page to open; a tap on another user's avatar does
                    // nothing.
                    if (user != null && user.isTeacher()) {
                        TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), user.user_id);
                    }
                    break;
                }
                case R.id.course_reply: {
                    Invitation.Course course = invitationItem.data.course;
                    CourseDetailActivity.show((Activity) v.getContext(), course.course_id, course.name);
                    break;
                }
                case R.id.adopt_button: {
                    // Repeated taps on an adopted reply send no request; the holder itself
                    // receives the result.
                    if(!invitationItem.data.adopted()) {
                        ProgressUtil.show(v.getContext(), "");
                        NetApi.adoptInvitationReply(invitationItem.parent.asking_id,
                                invitationItem.data.id, InvitationItemViewHolder.this);
                    }
                    break;
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlaying();
        }

        @Override
        public void onSuccess(CommonProtocol result) {
            // Marks the reply adopted locally and redraws this row only, without reloading the
            // list.
            invitationItem.data.setAdopted();
            bindAdoptStatus();
            ProgressUtil.dismiss();
        }

        @Override
        public void onFailure(CommonProtocol result) {
            ProgressUtil.dismiss();
        }
    }

    //在图库中查看
    private static void viewPictureInGallery(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hands the picture path as a URI with an image MIME type, so the system picks an app that
        // can view images.
        intent.setDataAndType(Uri.parse(path), "image/*");
        context.startActivity(intent);
    }
}
