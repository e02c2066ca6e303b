/*
 * Stand-in for org.florescu.android.rangeseekbar.RangeSeekBar: the served 0.3.0 lacks setCustomBar
 * and setFormatNumber(RangeSeekBar.b), which EditVideoFragment calls. A two-thumb range bar written
 * from that caller: it draws the range, the selection, the kept bars and the formatted thumb labels,
 * and reports thumb drags to its listener.
 */
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class RangeSeekBar<T extends Number> extends ImageView {

    /** Formats a value for the labels above the thumbs. */
    public interface b {
        String a(Number number);
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float barHeight;
    private T absoluteMinValue, absoluteMaxValue;
    private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
    private List<Integer[]> customBars = new ArrayList<>();
    private b formatNumber;
    private OnRangeSeekBarChangeListener<T> listener;
    /** 0: no thumb held, 1: the min thumb, 2: the max thumb. */
    private int pressedThumb;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        barHeight = 4 * density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        absoluteMinValue = (T) Integer.valueOf(0);
        absoluteMaxValue = (T) Integer.valueOf(100);
        setFocusable(true);
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(toNormalized(value), normalizedMaxValue)));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(toNormalized(value), normalizedMinValue)));
        invalidate();
    }

    /** Ranges {start, end} in the bar's units, drawn over the line as the parts kept. */
    public void setCustomBar(List<Integer[]> bars) {
        customBars = bars;
        invalidate();
    }

    public void setFormatNumber(b format) {
        formatNumber = format;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNormalized(Number value) {
        double min = absoluteMinValue.doubleValue(), max = absoluteMaxValue.doubleValue();
        return max == min ? 0d : (value.doubleValue() - min) / (max - min);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double v = absoluteMinValue.doubleValue()
                + normalized * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        }
        return (T) Double.valueOf(v);
    }

    private float toScreenX(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedX(float x) {
        double width = getWidth() - 2 * thumbRadius;
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    private String label(T value) {
        return formatNumber != null ? formatNumber.a(value) : String.valueOf(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = (int) (thumbRadius * 2 + paint.getTextSize() * 2);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() - thumbRadius;
        paint.setColor(Color.GRAY);
        canvas.drawRect(thumbRadius, centerY - barHeight / 2, getWidth() - thumbRadius, centerY + barHeight / 2, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawRect(toScreenX(normalizedMinValue), centerY - barHeight / 2,
                toScreenX(normalizedMaxValue), centerY + barHeight / 2, paint);
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        for (Integer[] bar : customBars) {
            canvas.drawRect(toScreenX(toNormalized(bar[0])), centerY - barHeight,
                    toScreenX(toNormalized(bar[1])), centerY + barHeight, paint);
        }
        paint.setColor(Color.DKGRAY);
        // Both thumbs are drawn as plain dark gray circles of the same color whether or not they
        // are held, whereas the library draws its thumbs from bitmap images and switches to a
        // separate pressed image while a thumb is being dragged.
        canvas.drawCircle(toScreenX(normalizedMinValue), centerY, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMaxValue), centerY, thumbRadius, paint);
        float textY = centerY - thumbRadius - paint.descent();
        canvas.drawText(label(toValue(normalizedMinValue)), toScreenX(normalizedMinValue), textY, paint);
        canvas.drawText(label(toValue(normalizedMaxValue)), toScreenX(normalizedMaxValue), textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(event.getX() - toScreenX(normalizedMinValue));
                float toMax = Math.abs(event.getX() - toScreenX(normalizedMaxValue));
                pressedThumb = Math.min(toMin, toMax) > thumbRadius * 2 ? 0 : (toMin < toMax ? 1 : 2);
                if (pressedThumb == 0) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (pressedThumb == 1) {
                    normalizedMinValue = Math.min(toNormalizedX(event.getX()), normalizedMaxValue);
                } else if (pressedThumb == 2) {
                    normalizedMaxValue = Math.max(toNormalizedX(event.getX()), normalizedMinValue);
                }
                if (pressedThumb != 0 && listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMinValue), toValue(normalizedMaxValue));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pressedThumb = 0;
                    setPressed(false);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
