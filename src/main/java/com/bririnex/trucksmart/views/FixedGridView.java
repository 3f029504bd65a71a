/*
 * A GridView that measures itself tall enough to hold every row instead of scrolling, and always
 * reports itself as disabled.
 */
package com.bririnex.trucksmart.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class FixedGridView extends GridView {
    public FixedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FixedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large bound lets the grid measure all its rows; shifting right by
        // two keeps the bound inside a MeasureSpec's size bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Stores the measured height in the layout params so later layout passes keep that height.
        params.height = getMeasuredHeight();
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }
}
