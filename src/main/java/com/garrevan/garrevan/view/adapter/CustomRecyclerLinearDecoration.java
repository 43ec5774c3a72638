/*
 * Adds a fixed left gap to every item except the one at adapter position 0, so n items get n − 1
 * gaps.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap of the given pixels before every item of a horizontal list but the first.
 */
public class CustomRecyclerLinearDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public CustomRecyclerLinearDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // getChildAdapterPosition returns -1 (NO_POSITION) for a view that is being removed, so
        // such a view also gets no gap.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = space;
        }
    }
}
