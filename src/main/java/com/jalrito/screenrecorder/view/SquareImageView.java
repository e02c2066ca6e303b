/*
 * An image view that always measures as a square, with a side equal to the width it is given.
 */
package com.jalrito.screenrecorder.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass runs first so that getMeasuredWidth reflects the width constraint;
        // for example, a 300px measured width gives a 300x300 view.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height follows the measured width so the view stays square
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
