/*
 * Holds one picture cell of a recycler list: the constructor looks up the image view once, and
 * bindPicture has ImageLoader load a URL into it.
 */
package com.quavedor.haoxue_gaokao.timeline;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.util.ImageLoader;

public class PictureViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView picture;

    public PictureViewHolder(View itemView) {
        super(itemView);
        picture = (SimpleDraweeView) itemView.findViewById(R.id.timeline_picture);
    }

    void bindPicture(String pictureUrl) {
        ImageLoader.loadImageAsync(picture, pictureUrl);
    }
}
