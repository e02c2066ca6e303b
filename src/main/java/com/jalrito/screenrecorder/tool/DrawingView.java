/*
 * Records freehand finger strokes as paths and draws them through an offscreen bitmap, with undo
 * and redo over an ordered stroke list. Touch events grow the path of a single current stroke. On
 * lift or cancel that stroke is copied into the list and its path is reset. Each redraw clears the
 * bitmap created in onSizeChanged, replays every stored stroke and then the current one onto it,
 * and copies it to the screen. Erase strokes use a clearing transfer mode, so they remove earlier
 * paint only within that bitmap. The setdraw and setEraser setters choose the type, color and
 * width that later strokes inherit.
 */
package com.jalrito.screenrecorder.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawingView extends View {
    /**
     * A path together with the mode, color and width it is drawn with. The copy constructor gives
     * a stored stroke its own path, so resetting the current stroke's path leaves stored strokes
     * intact.
     */
    private static class Stroke {
        public final Path path = new Path();
        public StrokeType type;
        public int color;
        public int width;
        public void clear() {
            path.reset();
        }
        public enum StrokeType {
            PAINT,
            ERASE
        }
        public Stroke(Stroke stroke) {
            path.set(stroke.path);
            type = stroke.type;
            color = stroke.color;
            width = stroke.width;
        }
        public Stroke() {
        }
    }
    private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);






    private final Matrix shapeMatrix = new Matrix();
    private final Canvas drawCanvas = new Canvas();
    private Bitmap bitmap;
    private Bitmap shapeBitmap;
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    private final Stroke currentStroke = new Stroke();
    private final ArrayList<Stroke> undoneStrokes = new ArrayList<>();
    public DrawingView(Context context) {
        this(context, null, 0);
    }
    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The eraser inherits the stroke paint's style, round join and round cap. CLEAR then wipes
        // the pixels under the path, and the blur softens the erased edge. The blur radius is 4 dp
        // in pixels, e.g. 8 px at density 2.
        eraserPaint.set(strokePaint);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setMaskFilter(new BlurMaskFilter(4 * getResources().getDisplayMetrics().density, BlurMaskFilter.Blur.NORMAL));
    }


    /**
     * Only the shape mask is kept. The centring translation for it is computed in onSizeChanged,
     * not here.
     */
    public void setShape(Bitmap fillMask, Bitmap shapeMask) {
        shapeBitmap = shapeMask;
        requestLayout();
        invalidate();
    }
    public void setShape(int fillMaskRes, int shapeMaskRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ALPHA_8 stores one alpha byte per pixel, which is all a mask needs.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        Bitmap fillMask = BitmapFactory.decodeResource(getResources(), fillMaskRes, options);
        Bitmap shapeMask = BitmapFactory.decodeResource(getResources(), shapeMaskRes, options);
        setShape(fillMask, shapeMask);
    }
    /**
     * The stroke and eraser paints are shared by all strokes, so their width (and color, for
     * paint) is set from each stroke before it is drawn onto drawCanvas.
     */
    private void drawStroke(Canvas canvas, Stroke stroke) {
        // Skips the current stroke between gestures, when its path has been reset.
        if (stroke.path.isEmpty()) {return;}
        Paint paint;
        if (stroke.type == Stroke.StrokeType.PAINT) {
            paint = strokePaint;
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
        } else {
            paint = eraserPaint;
            paint.setStrokeWidth(stroke.width);
        }
        drawCanvas.drawPath(stroke.path, paint);
    }
    /**
     * Empties both histories, so neither undo nor redo can bring strokes back afterwards.
     */
    public void clear() {
        strokes.clear();
        undoneStrokes.clear();
        currentStroke.clear();
        invalidate();
    }
    /**
     * Both checks read the current stroke's mode. Before any setter runs, the type is null and
     * both return false.
     */
    public boolean isErasing() {
        return Stroke.StrokeType.ERASE.equals(currentStroke.type);
    }

    public boolean isPainting() {
        return Stroke.StrokeType.PAINT.equals(currentStroke.type);
    }
    /**
     * Moves the newest undone stroke back onto the drawn list. Does nothing when there is nothing
     * to redo.
     */
    public void redo() {
        if (undoneStrokes.size() > 0) {
            Stroke last = undoneStrokes.remove(undoneStrokes.size() - 1);
            strokes.add(last);
            invalidate();
        }
    }

    /**
     * Moves the newest finished stroke to the redo list. Does nothing when there are no strokes.
     */
    public void undo() {
        if (strokes.size() > 0) {
            Stroke last = strokes.remove(strokes.size() - 1);
            undoneStrokes.add(last);
            invalidate();
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        // The bitmap persists between frames, so it must be wiped first. Otherwise undone strokes
        // would stay visible.
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        for (Stroke stroke : strokes) {
            drawStroke(drawCanvas, stroke);
        }
        // The in-progress stroke is drawn last, so it appears over finished ones and can erase
        // them live.
        drawStroke(drawCanvas, currentStroke);

        canvas.drawBitmap(bitmap, 0, 0, null);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new bitmap on every size change loses the old pixels. Nothing is lost, though, because
        // strokes are kept as paths and replayed on the next onDraw.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas.setBitmap(bitmap);
        if (shapeBitmap != null) {
            // Centres the mask, e.g. a view 1080 wide with a 600-wide mask gives xPad 240. A mask
            // larger than the view gives a negative offset.
            int xPad = (w - shapeBitmap.getWidth()) / 2;
            int yPad = (h - shapeBitmap.getHeight()) / 2;
            shapeMatrix.setTranslate(xPad, yPad);
        }
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        // getAction is compared unmasked, so events from extra fingers match no case and only
        // trigger the redraw below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a new stroke drops the redo history, as in a typical undo stack.
                undoneStrokes.clear();
                currentStroke.path.moveTo(eventX, eventY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Adding the batched historical points keeps fast strokes curved instead of one
                // straight chord per event.
                for (int i = 0; i < event.getHistorySize(); ++i) {
                    currentStroke.path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                currentStroke.path.lineTo(eventX, eventY);
                invalidate();
                // Returns early because invalidate was already called.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentStroke.path.lineTo(eventX, eventY);
                // The copy takes the current type, color and width. Only the path is reset after
                // it, so the next stroke keeps the same settings.
                strokes.add(new Stroke(currentStroke));
                currentStroke.path.reset();
                break;
        }
        invalidate();
        return true;
    }
    /**
     * Each setter resets the current path, so changing mode mid-stroke drops its unfinished part.
     * setdrawColor keeps the previous width and setdrawStroke the previous color. A width never
     * set stays 0, which Paint draws as a hairline.
     */
    public void setdraw(int color, int size) {
        currentStroke.clear();
        currentStroke.type = Stroke.StrokeType.PAINT;
        currentStroke.color = color;
        currentStroke.width = size;
    }
    public void setdrawColor(int color) {
        currentStroke.clear();
        currentStroke.type = Stroke.StrokeType.PAINT;
        currentStroke.color = color;
    }
    public void setdrawStroke(int size) {
        currentStroke.clear();
        currentStroke.type = Stroke.StrokeType.PAINT;
        currentStroke.width = size;
    }
    /**
     * The previous color is kept but ignored, since erase strokes use the eraser paint without a
     * color.
     */
    public void setEraser(int size) {
        currentStroke.clear();
        currentStroke.type = Stroke.StrokeType.ERASE;
        currentStroke.width = size;
    }


}
