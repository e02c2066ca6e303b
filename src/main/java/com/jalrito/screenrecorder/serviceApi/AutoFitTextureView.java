/*
 * A TextureView that, once setAspectRatio is given a ratio, measures itself to the largest size of
 * that ratio that fits the space its parent offers. While either ratio part is zero, it takes the
 * full offered size.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.jalrito.utilscommon.log.DebugLog;

public class AutoFitTextureView extends TextureView {
	private int ratioWidth = 0;
	private int ratioHeight = 0;

	public AutoFitTextureView(Context context) {
		this(context, null);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		DebugLog.verbose("com.jalrito.screenrecorder", "width" + width + " ---- height" + height);
		DebugLog.verbose("com.jalrito.screenrecorder", "mRatioWidth" + ratioWidth + " ---- mRatioHeight" + ratioHeight);
		if (0 == ratioWidth || 0 == ratioHeight) {
			setMeasuredDimension(width, height);
		} else {
			// Example: offered 1080x1920 with ratio 16:9, 1920*16/9 = 3413 exceeds 1080, so the
			// size becomes 1080 by 1080*9/16 = 607; integer division truncates.
			if (width < height * ratioWidth / ratioHeight) {
				setMeasuredDimension(width, width * ratioHeight / ratioWidth);
			} else {
				setMeasuredDimension(height * ratioWidth / ratioHeight, height);
			}
		}
	}

	public void setAspectRatio(int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}

		ratioWidth = width;
		ratioHeight = height;
		// requestLayout makes onMeasure run again so the new ratio takes effect.
		requestLayout();
	}
}
