/*
 * Draws a drawable under a matrix built in two layers. fitImage rebuilds the base fit whenever the
 * drawable, the view size or the rotate setting changes, while gestures and setZoom change only
 * zoomMatrix and zoom. Every change goes through apply, which combines the layers, shifts the
 * result so the image stays over the view, and folds that shift back into zoomMatrix. A pinch,
 * double tap, setZoom or reset ends with a listener callback; drags pan only while zoomed.
 */
package com.dalverex.nebesht.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image in the centre and lets the user zoom it (pinch or double tap)
 * between 1 and maxZoom, and pan it by dragging while zoomed.
 * The image matrix is the fit matrix (base) followed by the user's zoom and pan (zoomMatrix).
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Called after the zoom has changed; flag says what changed it ("pinch", "doubleTap", "zoom" or "reset").
     */
    public interface ScaleChangedListener {
        /**
         * scaleFactor is the total zoom after the change, not the step that caused it.
         */
        void onScaleChanged(float scaleFactor, String flag);
    }

    /**
     * Called (posted to the main thread) when drawing the image throws, e.g. with a recycled bitmap.
     */
    public interface DrawFailedListener {
        void onDrawFailed(Exception e);
    }

    /**
     * Rebuilt by fitImage; it includes the optional 90 degree turn.
     */
    private final Matrix base = new Matrix();
    /**
     * Identity when zoom is 1; it holds the scale and the clamped pan.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Scratch result handed to setImageMatrix, reused on each apply.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * Kept within 1..maxZoom by zoomBy, and equal to the scale held in zoomMatrix.
     */
    private float zoom = 1f;
    private float maxZoom = 3f;
    private float doubleTapScale = 2f;
    private boolean rotateImageToFitScreen = false;
    private ScaleChangedListener scaleChangedListener;
    private DrawFailedListener drawFailedListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes the view draw with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the previous event, so successive calls
                // multiply into zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                notifyScale("pinch");
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below doubleTapScale it zooms about the tap up to that scale, e.g. zoom 1.5 with
                // scale 2 gives a factor of 1.333; at or above it, zoomMatrix is reset and only
                // apply runs, so the base fit is kept.
                if (zoom < doubleTapScale) {
                    zoomBy(doubleTapScale / zoom, e.getX(), e.getY());
                } else {
                    zoomMatrix.reset();
                    zoom = 1f;
                    apply();
                }
                notifyScale("doubleTap");
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No pan at fit size or during a pinch; scroll distances are previous minus
                // current, hence the negation.
                if (zoom <= 1f || scaleDetector.isInProgress()) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only a single tap not followed by a second one is sent on as a click.
                return performClick();
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        // If the current zoom exceeds the new cap it is pulled down, which also fires a "zoom"
        // callback.
        this.maxZoom = Math.max(1f, maxZoom);
        if (zoom > this.maxZoom) setZoom(this.maxZoom);
    }

    public void setDoubleTapScale(float doubleTapScale) {
        // Not clamped here; zoomBy still limits the resulting zoom to 1..maxZoom.
        this.doubleTapScale = doubleTapScale;
    }

    public void setRotateImageToFitScreen(boolean rotateImageToFitScreen) {
        this.rotateImageToFitScreen = rotateImageToFitScreen;
        fitImage();
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /** Zooms about the view's centre to the given scale, kept within 1..maxZoom. */
    public void setZoom(float scale) {
        // The factor is the clamped target over the current zoom, e.g. target 2.5 at zoom 2 gives
        // 1.25 about the centre.
        zoomBy(Math.max(1f, Math.min(maxZoom, scale)) / zoom, getWidth() / 2f, getHeight() / 2f);
        notifyScale("zoom");
    }

    public void resetZoom() {
        zoomMatrix.reset();
        zoom = 1f;
        // Unlike the double-tap reset, this also rebuilds the base fit.
        fitImage();
        notifyScale("reset");
    }

    public void setScaleChangedListener(ScaleChangedListener listener) {
        scaleChangedListener = listener;
    }

    public void setDrawFailedListener(DrawFailedListener listener) {
        drawFailedListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from the super constructor, before the fields are set.
        if (zoomMatrix != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fit; zoomMatrix keeps its scale and pan, which apply then clamps.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, the parent is told not to intercept, so dragging pans the image instead of
        // the parent.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // An exception from drawing is swallowed; the listener is posted so it runs after this
            // draw returns.
            super.onDraw(canvas);
        } catch (Exception e) {
            if (drawFailedListener != null) post(() -> drawFailedListener.onDrawFailed(e));
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: zoom 2.5, maxZoom 3, factor 1.5: newZoom clamps to 3 and the matrix scales by
        // 3/2.5 = 1.2 about the focus.
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        apply();
    }

    /** Sets the base matrix that fits the drawable in the centre of the view (turned 90° when asked and useful). */
    private void fitImage() {
        Drawable d = getDrawable();
        int dw = d == null ? 0 : d.getIntrinsicWidth(), dh = d == null ? 0 : d.getIntrinsicHeight();
        base.reset();
        // With no drawable or before layout, base stays identity and apply still runs.
        if (dw > 0 && dh > 0 && getWidth() > 0 && getHeight() > 0) {
            // The turn is used only when enabled, for a landscape image in a portrait view.
            if (rotateImageToFitScreen && dw > dh && getHeight() > getWidth()) base.setRotate(90);
            rect.set(0, 0, dw, dh);
            // mapRect gives the rotated bounds, which may lie at negative x; setRectToRect then
            // scales and moves them into the view, centred.
            base.mapRect(rect);
            Matrix fit = new Matrix();
            fit.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            base.postConcat(fit);
        }
        apply();
    }

    /** Keeps the zoomed image over the view (centred where it is smaller) and sets the image matrix. */
    private void apply() {
        Drawable d = getDrawable();
        drawMatrix.set(base);
        drawMatrix.postConcat(zoomMatrix);
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = clampShift(rect.left, rect.right, getWidth());
            float dy = clampShift(rect.top, rect.bottom, getHeight());
            // The shift also goes into zoomMatrix, so the next gesture starts from the clamped
            // pan.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    private static float clampShift(float start, float end, int size) {
        // If the image fits, it is centred: start 10, end 90, size 200 gives (200-10-90)/2 = 50,
        // moving it to 60..140. If larger, a gap at the start or end is closed; otherwise nothing
        // moves.
        if (end - start <= size) return (size - start - end) / 2f;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    private void notifyScale(String flag) {
        if (scaleChangedListener != null) scaleChangedListener.onScaleChanged(zoom, flag);
    }
}
