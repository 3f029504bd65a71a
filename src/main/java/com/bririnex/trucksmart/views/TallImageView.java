package com.bririnex.trucksmart.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that shows a drawable as its background and takes the full
 * available width, with a height that keeps the drawable's aspect ratio.
 */
public class TallImageView extends View {
    private Drawable myImage;

    public TallImageView(Context context) {
        super(context);
    }

    public TallImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TallImageView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the background to a given Drawable.
     *
     * @param drawable the Drawable to use as the background
     */
    public void setImageDrawable(Drawable drawable) {
        myImage = drawable;
        setBackgroundDrawable(myImage);
    }

    /**
     * Uses the available width and a height matching the drawable's
     * aspect ratio; measures as empty when no drawable is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int height = 0;
        int width = 0;
        if (myImage != null) {
            // The spec's mode is ignored; its size is taken as the width in every mode.
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplying before dividing keeps integer precision: a 400x800 drawable at width 300
            // measures 300x600.
            height =
                    myImage.getIntrinsicHeight() * width / myImage.getIntrinsicWidth();
        }
        setMeasuredDimension(width, height);
    }
}
