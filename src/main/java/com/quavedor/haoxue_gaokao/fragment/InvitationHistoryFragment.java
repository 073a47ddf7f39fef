/*
 * Shows the user's past asking requests as a pull-to-refresh list of records. A paging Fetcher
 * asks NetApi.getAskingHistory for a page and parses the reply into Invitation beans. It hands
 * them to the adapter, which replaces its list when the offset is 0 and appends otherwise. The
 * view holder binds each row: it picks an avatar or a subject cover, shows or hides the picture
 * and audio parts, and sends taps to the teacher page or to the record's detail fragment. The host
 * activity must implement OnFragmentChangeCallback, because both the fragment and the row clicks
 * cast to it.
 */
package com.quavedor.haoxue_gaokao.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.activity.TeacherHomeActivity;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.NetApi;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.http.bean.Invitation;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ImageLoader;
import com.quavedor.haoxue_gaokao.util.JsonUtil;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InvitationHistoryFragment extends Fragment {

    private static final String TAG = InvitationHistoryFragment.class.getSimpleName();

    private View rootView;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView invitationListView;

    /**
     * Labels shown in brackets before each record's text. invitation.type is used directly as the
     * ordinal, so 1 gives LECTURE, 2 gives ANSWER and 3 gives DIRECTION, while DEFAULT keeps the
     * base label(), which returns null.
     */
    public enum AskingType {
        DEFAULT, LECTURE {
            @Override
            public String label() {
                return "约讲题";
            }
        }, ANSWER {
            @Override
            public String label() {
                return "约答疑";
            }
        }, DIRECTION {
            @Override
            public String label() {
                return "约学习方法指导";
            }
        };
        public String label() {
            return null;
        };
    }

    /**
     * Holds one record row. Being static, it reaches the outside only through its views, the
     * Invitation stored by bindData, and the view's context, which it treats as the host activity.
     */
    static class InvitationRecordItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView timeLabel;
        private SimpleDraweeView targetPicture;
        private View mediaPanel;
        private SimpleDraweeView picture;
        private ImageView audio;
        private TextView audioDuration;
        private TextView description;
        private TextView updatePrompt;

        private Invitation invitation;
        private String targetPictureUrl;

        public InvitationRecordItemViewHolder(View itemView) {
            super(itemView);
            timeLabel = (TextView) itemView.findViewById(R.id.time_label);
            targetPicture = (SimpleDraweeView) itemView.findViewById(R.id.record_target);
            mediaPanel = itemView.findViewById(R.id.record_media);
            picture = (SimpleDraweeView) itemView.findViewById(R.id.record_picture);
            audio = (ImageView) itemView.findViewById(R.id.audio);
            audioDuration = (TextView) itemView.findViewById(R.id.audio_duration);
            description = (TextView) itemView.findViewById(R.id.description);
            updatePrompt = (TextView) itemView.findViewById(R.id.record_update_prompt);
            // Both the avatar and the whole row report to the same onClick, which tells them apart
            // by view id.
            targetPicture.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Fills every view and sets each visibility both ways on every call, because a recycled
         * holder still carries the state of the record it showed before.
         */
        void bindData(Invitation invitation) {
            this.invitation = invitation;
            timeLabel.setText(invitation.update_time);

            // the holder is recycled, so drop the previous record's picture
            targetPictureUrl = null;
            if (invitation.teacher != null) {
                targetPictureUrl = invitation.teacher.avatar;
            }
            // The teacher's avatar wins. The subject cover is used only when there is no teacher
            // or the avatar is empty.
            if (TextUtils.isEmpty(targetPictureUrl) && invitation.subject != null) {
                targetPictureUrl = invitation.subject.subject_cover;
            }
            ImageLoader.loadImageAsync(targetPicture, targetPictureUrl);

            // The media panel is hidden only when there is neither a picture nor an audio object.
            // An audio object with an empty url still opens the panel, but the checks below keep
            // its icon and duration hidden.
            if (TextUtils.isEmpty(invitation.picture) && invitation.audio == null) {
                mediaPanel.setVisibility(View.GONE);
            } else {
                mediaPanel.setVisibility(View.VISIBLE);
                // picture
                if (!TextUtils.isEmpty(invitation.picture)) {
                    picture.setVisibility(View.VISIBLE);
                    ImageLoader.loadImageAsync(picture, invitation.picture);
                } else {
                    picture.setVisibility(View.GONE);
                }
                // audio
                if (invitation.audio != null && !TextUtils.isEmpty(invitation.audio.url)) {
                    audio.setVisibility(View.VISIBLE);
                    audioDuration.setVisibility(View.VISIBLE);
                    audioDuration.setText(invitation.audio.duration);
                } else {
                    audio.setVisibility(View.GONE);
                    audioDuration.setVisibility(View.GONE);
                }
            }
            // For example, type 2 with text "x" gives "[ 约答疑 ] x". A null or empty text leaves
            // just the bracketed label and a trailing space.
            description.setText("[ " + AskingType.values()[invitation.type].label() + " ] "
                    + (TextUtils.isEmpty(invitation.text) ? "" : invitation.text));
        }

        @Override
        public void onClick(View v) {
            // A tap on the avatar opens the teacher page only when the record has a teacher. Any
            // other tap opens the detail fragment. Both casts require the host to be a
            // FragmentActivity that implements OnFragmentChangeCallback.
            switch (v.getId()) {
                case R.id.record_target:
                    if (invitation.teacher != null) {
                        TeacherHomeActivity.showTeacherPage((Activity) v.getContext(), invitation.teacher.teacher_id);
                    }
                    break;
                default:
                    InvitationDetailFragment.show((FragmentActivity) v.getContext(),
                            (OnFragmentChangeCallback) v.getContext(), invitation);
            }
        }
    }

    /**
     * Inner rather than static so it can inflate rows with the fragment's activity. It owns the
     * list that backs the rows.
     */
    class InvitationRecordAdapter extends RecyclerView.Adapter<InvitationRecordItemViewHolder> {
        private List<Invitation> invitationList = new ArrayList<>();

        @Override
        public InvitationRecordItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InvitationRecordItemViewHolder(LayoutInflater.from(getActivity()).inflate(
                    R.layout.invitation_record_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(InvitationRecordItemViewHolder holder, int position) {
            holder.bindData(invitationList.get(position));
        }

        @Override
        public int getItemCount() {
            return invitationList.size();
        }

        /**
         * fromHead clears the list first, so a refresh replaces the records and a load-more
         * appends them. notifyDataSetChanged then rebinds every row in either case.
         */
        void update(Invitation[] invitations, boolean fromHead) {
            if (fromHead) {
                invitationList.clear();
            }
            invitationList.addAll(Arrays.asList(invitations));
            notifyDataSetChanged();
        }
    }

    InvitationRecordAdapter adapter;

    /**
     * Both callbacks close the progress dialog opened by fetchData and end the refresh indicator.
     * The count they return goes back to the Fetcher: the number of parsed records, or 0 on
     * failure.
     */
    private Fetcher recordFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int offset, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            int recordCount = 0;
            // A null parse result leaves the list untouched and reports 0 records.
            Invitation[] invitations = JsonUtil.json2Bean(result.info, Invitation[].class);
            if (null != invitations) {
                adapter.update(invitations, offset == 0);
                recordCount = invitations.length;
            }
            return recordCount;
        }

        @Override
        public int onFailure(int offset, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int offset, int size, HttpClient.HttpCallback httpCallback) {
            ProgressUtil.show(getActivity(), "");
            NetApi.getAskingHistory(offset, size, httpCallback);
        }
    };

    private OnFragmentChangeCallback onFragmentChangeCallback;

    /**
     * Replaces whatever is in fragment_container. The callback is kept only in a field, so a
     * fragment the system recreates does not have it, and onCreateView falls back to the activity.
     */
    public static void show(FragmentActivity activity, OnFragmentChangeCallback onFragmentChangeCallback) {
        InvitationHistoryFragment fragment = new InvitationHistoryFragment();
        fragment.onFragmentChangeCallback = onFragmentChangeCallback;
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, TAG)
                .commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is itself the pull-to-refresh view, so the inflated view is cast
        // straight to it and the RecyclerView is taken from inside it.
        rootView = inflater.inflate(R.layout.recycler_view, null);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView;
        invitationListView = refreshRecyclerView.getRefreshableView();
        invitationListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter must exist before the first fetch below, since onSuccess calls it.
        adapter = new InvitationRecordAdapter();
        invitationListView.setAdapter(adapter);
        // A fragment the system rebuilt has no callback: its activity is the one.
        if (onFragmentChangeCallback == null) {
            onFragmentChangeCallback = (OnFragmentChangeCallback) getActivity();
        }
        // Tells the host which page is now shown, passing this page's name string.
        onFragmentChangeCallback.onFragmentChanged("约讲记录");
        // Pull-down calls fetch and pull-up calls fetchMore. The offset the Fetcher then reports
        // decides whether the adapter replaces or appends.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                recordFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                recordFetcher.fetchMore();
            }
        });

        // Loads the first page as soon as the view exists.
        recordFetcher.fetch();
        return rootView;
    }

}
