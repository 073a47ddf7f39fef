/*
 * Base class for row holders; the list adapter calls bindData with each row's model, position and
 * view type.
 */
package com.quavedor.haoxue_gaokao.delegate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DataBindingViewHolder<M extends TypedViewModel> extends RecyclerView.ViewHolder {
    public DataBindingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(M model, int position, int viewType);
}
