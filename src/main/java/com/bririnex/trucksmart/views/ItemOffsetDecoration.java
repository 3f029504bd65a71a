/*
 * Gives every RecyclerView item the same spacing, with one value for the top and bottom and
 * another for the left and right, taken either as pixels or from dimension resources.
 */
package com.bririnex.trucksmart.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    private int mItemOffset;
    private int mItemOffset2;

    public ItemOffsetDecoration(int itemOffset, int itemOffset2) {
        mItemOffset = itemOffset;
        mItemOffset2 = itemOffset2;
    }

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffset, @DimenRes int itemOffset2) {
        // Dimension resources are converted to whole pixels for the current display.
        this(context.getResources().getDimensionPixelSize(itemOffset), context.getResources().getDimensionPixelSize(itemOffset2));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The order is left, top, right, bottom, so with itemOffset 4 and itemOffset2 8 an item
        // gets 8 px left and right and 4 px top and bottom.
        outRect.set(mItemOffset2, mItemOffset, mItemOffset2, mItemOffset);
    }
}
