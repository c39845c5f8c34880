package com.albeRen.tools.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger painting into a transparent bitmap the size of the view. A session runs from
 * setPaintEnable(true) until getPaintView tells whether its strokes are kept.
 */
public class CustomPaintView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /** Copy of the drawing taken when the session started; null if there was none yet. */
    private Bitmap sessionStart;
    private boolean paintEnable;
    private boolean eraser;
    private float lastX, lastY;

    public CustomPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bitmap == null) setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public boolean getEraser() {
        return eraser;
    }

    /** The eraser clears the pixels it passes over. */
    public void setEraser(boolean eraser) {
        this.eraser = eraser;
        paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    public void setWidth(float width) {
        paint.setStrokeWidth(width);
    }

    /**
     * Enabling starts a session with the brush, as a new paint panel shows it; while disabled,
     * touches pass to the views beneath.
     */
    public void setPaintEnable(boolean enable) {
        if (enable && !paintEnable) {
            sessionStart = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
            setEraser(false);
        }
        paintEnable = enable;
    }

    /**
     * Keeping returns null, as the drawing already holds the strokes; dropping returns the
     * drawing as it was when the session started (blank if there was none).
     */
    public Bitmap getPaintView(boolean isSave) {
        if (isSave) return null;
        return sessionStart != null ? sessionStart
                : Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** The bitmap must be mutable: later strokes are drawn into it. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapCanvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!paintEnable) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                bitmapCanvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                bitmapCanvas.drawLine(lastX, lastY, x, y, paint);
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
