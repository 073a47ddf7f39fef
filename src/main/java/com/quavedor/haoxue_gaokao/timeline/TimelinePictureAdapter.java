/*
 * Feeds one post's picture URLs into a grid of square cells and opens the gallery when any cell is
 * tapped. The constructor sizes cells from the display width with the same formula the timeline
 * fragment uses for its row heights, so the cells fill the grid height that fragment sets. update
 * swaps in a new URL list. The context must be an Activity, as it is cast to one for the display
 * and for the gallery.
 */
package com.quavedor.haoxue_gaokao.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxue_gaokao.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimelinePictureAdapter extends RecyclerView.Adapter<PictureViewHolder> implements View.OnClickListener {

    private Context context;
    String[] pictureUrls;

    List<String> pictureUrlList = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;
    private int itemWidth;
    private int itemHeight;

    public static final int PICTURE_SPAN_COUNT = 3;


    public TimelinePictureAdapter(Context context) {
        this.context = context;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        screenWidth = outSize.x;
        // 通过DisplayMetrics来获取屏幕的大小
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        Resources resources = context.getResources();
        // Same as pictureCellWidth in TimelineListFragment, e.g. (1080 - 2 * 15) / 3 = 350 px.
        // itemHeight copies it, so cells are square.
        itemWidth = (screenWidth - resources.getDimensionPixelSize(R.dimen.timeline_border_width) * 2) / PICTURE_SPAN_COUNT;
        itemHeight = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * A null array is ignored and keeps the current pictures. Otherwise both the array and the
     * list are replaced and the grid is redrawn.
     */
    void update(String[] urls) {
        if (urls != null) {
            this.pictureUrls = urls;
            pictureUrlList.clear();
            pictureUrlList.addAll(Arrays.asList(urls));
            notifyDataSetChanged();
        }
    }

    @Override public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(context).inflate(R.layout.timeline_picture_item_layout, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Both sides are set from itemWidth, making each cell square whatever the item layout
        // declares.
        layoutParams.width = itemWidth;
        layoutParams.height = itemWidth;
        // One listener serves every cell, so a tap opens the gallery with the whole pictureUrls
        // array; the tapped position is not passed.
        view.setOnClickListener(this);
        return new PictureViewHolder(view);
    }

    @Override public void onBindViewHolder(PictureViewHolder holder, int position) {
        holder.bindPicture(getItem(position));
    }

    private String getItem(int position) {
        return pictureUrlList.get(position);
    }

    @Override public int getItemCount() {
        return pictureUrlList.size();
    }

    @Override public void onClick(View v) {
        PictureGalleryActivity.show((Activity) context, pictureUrls);

    }
}
