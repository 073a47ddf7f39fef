/* Stand-in for the sectioned layout library com.tonicartos.superslim, which no registry serves:
 * written from this app's calls only. A vertical list of sections: the view at a section's first
 * position is its header, full width; the views after it fill rows of the section's number of
 * columns. All items are laid out at once, which suits the short lists it serves here. */
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class LayoutManager extends RecyclerView.LayoutManager {
    private int scrollOffset, contentHeight;

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof GridSLM.LayoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, android.util.AttributeSet attrs) {
        return new GridSLM.LayoutParams(new RecyclerView.LayoutParams(c, attrs));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop(), rowHeight = 0, column = 0;
        for (int position = 0; position < state.getItemCount(); position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());
            // This overwrites whatever the adapter set: in SuperSlim the adapter marks headers
            // itself through isHeader, but here a view is a header only when its position equals
            // its section's first position.
            lp.isHeader = lp.getFirstPosition() == position;
            // Every section is laid out as a grid, whatever setSlm chose, and headers always take
            // a full row that scrolls away. SuperSlim instead picks the section layout by its slm
            // id.
            int columns = lp.isHeader ? 1 : lp.getNumColumns();
            if (lp.isHeader || column == 0) {
                top += rowHeight;
                rowHeight = 0;
                column = 0;
            }
            int cellWidth = width / columns;
            int horizontalMargins = lp.leftMargin + lp.rightMargin;
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - horizontalMargins), View.MeasureSpec.EXACTLY),
                    getChildMeasureSpec(getHeight(), getHeightMode(), 0, lp.height, false));
            int left = getPaddingLeft() + column * cellWidth + lp.leftMargin;
            int viewTop = top + lp.topMargin - scrollOffset;
            layoutDecorated(view, left, viewTop, left + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            column = lp.isHeader ? 0 : (column + 1) % columns;
        }
        contentHeight = top + rowHeight + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(scrollOffset + dy, contentHeight - getHeight()));
        int scrolled = target - scrollOffset;
        scrollOffset = target;
        offsetChildrenVertical(-scrolled);
        return scrolled;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }
}
