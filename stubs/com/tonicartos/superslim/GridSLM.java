/* Stand-in for the sectioned layout library com.tonicartos.superslim, which no registry serves:
 * written from this app's calls only. The grid section manager and the layout params that put a
 * view in a section. */
package com.tonicartos.superslim;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class GridSLM {
    public static final int ID = 2;

    public static class LayoutParams extends RecyclerView.LayoutParams {
        /**
         * Whether the view heads its section: the layout manager sets it from the section's first
         * position.
         */
        public boolean isHeader;
        private int slm = ID, numColumns = 1, firstPosition;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) source;
                isHeader = params.isHeader;
                slm = params.slm;
                numColumns = params.numColumns;
                firstPosition = params.firstPosition;
            }
        }

        public static LayoutParams from(ViewGroup.LayoutParams source) {
            return source instanceof LayoutParams ? (LayoutParams) source : new LayoutParams(source);
        }

        public void setSlm(int slm) {
            this.slm = slm;
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = Math.max(1, numColumns);
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        int getNumColumns() {
            return numColumns;
        }

        int getFirstPosition() {
            return firstPosition;
        }
    }
}
