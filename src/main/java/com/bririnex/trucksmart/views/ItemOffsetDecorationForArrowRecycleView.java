/*
 * Adds one equal gap on all four sides of every RecyclerView item, given either in pixels or as a
 * dimension resource.
 */
package com.bririnex.trucksmart.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

public class ItemOffsetDecorationForArrowRecycleView extends RecyclerView.ItemDecoration {
    private int mItemOffset;

    public ItemOffsetDecorationForArrowRecycleView(int itemOffset) {
        mItemOffset = itemOffset;
    }

    public ItemOffsetDecorationForArrowRecycleView(Context context, @DimenRes int itemOffsetId) {
        // The resource is converted to whole pixels for the current display.
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items each add this offset, so a 6 px offset leaves 12 px between two
        // items.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
