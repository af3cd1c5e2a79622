package com.ixrivan.library.qevlar.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

@SuppressLint("ClickableViewAccessibility")
public class CaseImageView extends ImageView {

    /**
     * Holds the fitted matrix from the last refit; the double-tap reset animates back to it.
     */
    public float[] mInitialMatrixValues = new float[9]; // [0 = scaleX, 1 = skewX, 2 = transX; 3 = skewY, 4 = scaleY, 5 = transY; 6-8 = perspective]
    protected float MIN_ZOOM = 0.1f;  // Max 10 times smaller
    protected float MAX_ZOOM = 10f;  // Max 10 times zoom

    protected Integer mCanvasWidth = null; // The width of the canvas
    protected Integer mCanvasHeight = null; // The height of the canvas

    protected boolean mIsZoomed = false; // Will be set to true when the user is zooming the image using pinch-to-zoom, or double tap
    protected boolean mMustReset = true; // Set to true to reset the image to its initial state
    protected float mMinZoom = MIN_ZOOM; // Will be updated according to initial transform matrix
    protected float mMaxZoom = MAX_ZOOM; // Will be updated according to initial transform matrix
    protected float mCurrentZoom = 1f; // The current zoom level
    protected Matrix mTransformMatrix = new Matrix(); // Define the initial matrix to either fit with the width ot the height of the view
    protected RectF mDrawableRect = new RectF(); // Initial drawable rectangle for the image to display
    protected RectF mCanvasRect = new RectF(); // Final canvas rectangle
    protected RectF mViewRect = new RectF(); // Initial view rectangle for the image to display
    protected Matrix mCanvasTransformMatrix = new Matrix(); // Matrix that transforms an image to fit inside the canvas
    protected float[] mCanvasInitialMatrixValues = new float[9]; // Values for canvas initial transform
    protected GestureDetector.SimpleOnGestureListener mGestureListener; // Gesture listener sent by developer
    protected boolean mIsScrollingWhileNotZoomed = false; // When the user is scrolling over an image that is not zoomed
    protected Matrix mTempMatrix = new Matrix(); // Temporary matrix
    protected float[] mNewValues = new float[9]; // New values for the transform

    // Pinch to zoom
    protected ScaleGestureDetector mScaleDetector;

    protected GestureDetector mInternalGestureDetector;

    /**
     * The last size seen by onDraw, used to detect resizes.
     */
    protected int priviousWidth =0;
    protected int priviousHeight = 0;


    protected enum MODE { NONE, DRAG, ZOOM }

    public CaseImageView(Context context) {
        this(context, null, 0);
    }

    public CaseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // MATRIX scale type is required for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mInternalGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        // Plain gestures are skipped during a pinch so that scrolling does not move the image at
        // the same time. The flag is cleared so that lifting the fingers does not trigger a redraw
        // for a scroll that the listener handled.
        if (!mScaleDetector.isInProgress()) {
            mInternalGestureDetector.onTouchEvent(ev);
        } else {
            mIsScrollingWhileNotZoomed = false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a scroll handled by the listener, the current matrix is applied again on
                // release. At that point mMustReset is normally false, so the image is not
                // refitted.
                if (mIsScrollingWhileNotZoomed) {
                    mIsScrollingWhileNotZoomed = false;
                    updateImage();
                }
                break;
            default:
                break;
        }
        // Always consuming the event keeps the whole gesture stream coming to this view.
        return true;
    }


    protected void onDraw(Canvas canvas){
        int currentWidth = this.getWidth();
        int currentHeight = this.getHeight();

        // A size change forces a refit on this draw. The refit is done before super.onDraw so the
        // new matrix is used in the same frame.
        if(priviousWidth!=currentWidth || priviousHeight != currentHeight){
            mMustReset=true;
            priviousWidth=currentWidth;
            priviousHeight=currentHeight;

        }

       if(mMustReset){
           updateImage();
       }

        super.onDraw(canvas);
    }

    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Call again in order that the viewport constraints to be recalculated
        resetImage();
    }


    /**
     * This takes effect only on the next refit, and only when both values are non-null; otherwise
     * the image is fitted to the view.
     */
    public void setCanvasSize(Integer canvasWidth, Integer canvasHeight) {
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;
    }

    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Once a pinch starts, later scrolls pan the image instead of reaching the listener.
            mIsZoomed = true;
            return true;
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // The detector only delivers later events of a gesture if onDown returns true, so true
            // is the default when no listener is set.
            return (mGestureListener != null) ? mGestureListener.onDown(event) : true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (mGestureListener != null) mGestureListener.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Single-finger scrolls go to the listener only while not zoomed. Otherwise, or when
            // no listener is set, they pan the image.
            if (!mIsZoomed && mGestureListener != null) {
                // Let the user handle scrolling while the image is not zoomed
                mIsScrollingWhileNotZoomed = true;
                return mGestureListener.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // Scolling using two fingers or while zoomed
                mTransformMatrix.getValues(mNewValues);
                float previousTransX = mNewValues[2]; float previousTransY = mNewValues[5]; // Store the current translation so that it can be compared after applying a new transform matrix
                float newTransX = previousTransX - distanceX; float newTransY = previousTransY - distanceY; // Calculate the new translation values
                float minMargin = 50 * getResources().getDisplayMetrics().density;

                Drawable d = getDrawable();
                // Without an image there is nothing to pan.
                if (d == null) return true;
                // The clamp keeps at least minMargin of the scaled image inside the view on each
                // side. At density 2 the margin is 100 px, so a 1000 px wide drawable at zoom 1.5
                // allows transX from -1400 up to the view width minus 100.
                float minLimitX = -d.getIntrinsicWidth() * mCurrentZoom + minMargin;
                float minLimitY = -d.getIntrinsicHeight() * mCurrentZoom + minMargin;
                float maxLimitX = getWidth() - minMargin;
                float maxLimitY = getHeight() - minMargin;
                newTransX = Math.max(Math.min(newTransX, maxLimitX), minLimitX);
                newTransY = Math.max(Math.min(newTransY, maxLimitY), minLimitY);

                // Apply the new transform only if the translation changed
                if (previousTransX != newTransX || previousTransY != newTransY) {
                    mNewValues[2] = newTransX;
                    mNewValues[5] = newTransY;
                    mTransformMatrix.setValues(mNewValues);
                    updateImage();
                }
                return true;
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return (mGestureListener != null) ? mGestureListener.onSingleTapConfirmed(e) : true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mGestureListener != null) mGestureListener.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return (mGestureListener != null) ? mGestureListener.onSingleTapUp(e) : true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Fling only handled if not zoomed
            return (!mIsZoomed && mGestureListener != null) ? mGestureListener.onFling(event1, event2, velocityX, velocityY) : true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // If the user wants to performs this action its own way
            if (!mIsZoomed && mGestureListener != null && mGestureListener.onDoubleTap(e)) {
                return true;
            } else {
                // Either reset or zoom
                if (!mIsZoomed) {
                    // Zoom
                    mIsZoomed = true;

                    final float focusX = e.getX(); // Note the original x and y values in case they get updated during the double tap events
                    final float focusY = e.getY();
                    // The target is three times the current zoom, and setImageZoom clamps every
                    // frame to mMaxZoom.
                    ValueAnimator animation = ValueAnimator.ofFloat(mCurrentZoom, mCurrentZoom * 3);
                    animation.setDuration(500);
                    ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Apply the animated zoom
                            float value = (float) animation.getAnimatedValue();
                            setImageZoom(value, focusX, focusY);
                        }
                    };
                    animation.addUpdateListener(listener);
                    animation.start();
                } else {
                    // Reset
                    ValueAnimator animation = ValueAnimator.ofFloat(0f, 100f);
                    animation.setDuration(500);
                    // Two arrays are needed because the start values must stay fixed while the
                    // current values are overwritten each frame. Only entries 0, 2, 4 and 5 are
                    // animated; the others keep their start values.
                    final float[] startMatrixValues = new float[9]; // Matrix values before the animation
                    final float[] currentMatrixValues = new float[9]; // Matrix values during the animation
                    mTransformMatrix.getValues(startMatrixValues);
                    mTransformMatrix.getValues(currentMatrixValues);
                    // The animator runs from 0 to 100, so each step is one hundredth of the
                    // distance to the fitted matrix, and value 100 lands exactly on it. For
                    // example, transX 300 going back to 20 gives a step of -2.8, and transX is 160
                    // at value 50.
                    final float transXStep = (mInitialMatrixValues[2] - startMatrixValues[2]) / 100;
                    final float transYStep = (mInitialMatrixValues[5] - startMatrixValues[5]) / 100;
                    final float scaleXStep = (mInitialMatrixValues[0] - startMatrixValues[0]) / 100;
                    final float scaleYStep = (mInitialMatrixValues[4] - startMatrixValues[4]) / 100;
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Apply the animated zoom
                            float value = (float) animation.getAnimatedValue();
                            currentMatrixValues[2] = startMatrixValues[2] + transXStep * value;
                            currentMatrixValues[5] = startMatrixValues[5] + transYStep * value;
                            currentMatrixValues[0] = startMatrixValues[0] + scaleXStep * value;
                            currentMatrixValues[4] = startMatrixValues[4] + scaleYStep * value;
                            mTransformMatrix.setValues(currentMatrixValues);
                            updateImage();
                        }
                    });
                    animation.addListener(new ValueAnimator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        @Override
                        public void onAnimationCancel(Animator animation) {}
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Recalculate fit image in every case (for x and for y)
                            resetImage();
                        }
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    animation.start();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Let the user perform this action its own way only if the image is not zoomed
            return (!mIsZoomed && mGestureListener != null) ? mGestureListener.onDoubleTapEvent(e) : true;
        }
    }

    public boolean isScrollingWhileNotZoomed() {
        return mIsScrollingWhileNotZoomed;
    }

    public boolean isZoomed() {
        return mIsZoomed;
    }

    public boolean isZooming() {
        return mScaleDetector.isInProgress();
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener gestureListener) {
        mGestureListener = gestureListener;
    }

    public void resetImage() {
        // The flag must be set first, because updateImage only refits when it is true.
        mMustReset = true;
        updateImage();
    }

    public void scaleImage(float zoomChange, float scaleX, float scaleY) {
        // Multiplicative scale using the change in zoom
        mTempMatrix.set(mTransformMatrix);
        mTempMatrix.postScale(zoomChange, zoomChange, scaleX, scaleY);

        // Apply the transform only if it has successfully scaled (apply zoom limits)
        mTempMatrix.getValues(mNewValues);
        float newZoom = Math.abs(mNewValues[0]);
        // A scale step that would leave the limits is dropped whole, not clamped, so a pinch past
        // a limit stops at the last accepted zoom.
        if (newZoom != mCurrentZoom && newZoom >= mMinZoom && newZoom <= mMaxZoom) {
            mTransformMatrix.set(mTempMatrix);
            mCurrentZoom = newZoom;
            updateImage();
        }
    }

    // This will perform an absolute zoom to the new value that has been calculated
    public void setImageZoom(float newZoom, float scaleX, float scaleY) {
        newZoom = Math.max(mMinZoom, Math.min(newZoom, mMaxZoom)); // Apply the max and min zoom values
        if (newZoom != mCurrentZoom) {
            // The absolute target is turned into a relative factor around the focus. For example,
            // going from 1.5 to 2.0 post-scales by about 1.333.
            float scale = newZoom / mCurrentZoom;
            mTransformMatrix.postScale(scale, scale, scaleX, scaleY);
            mCurrentZoom = newZoom;
            updateImage();
        }
    }

    public void updateImage() {

            Drawable drawable = getDrawable();

                // Get the drawable (could also get the bitmap behind the drawable and getWidth/getHeight)
                float viewWidth = this.getWidth(); float viewHeight = this.getHeight();
                // Before layout the view size is 0, so nothing is applied and mMustReset stays
                // true. The fit then runs on the first draw that has a real size.
                if (drawable != null && drawable.getIntrinsicWidth() != 0 && drawable.getIntrinsicHeight() != 0 && viewWidth != 0 && viewHeight != 0) {

                    if (mMustReset) {
                        int bWidth = drawable.getIntrinsicWidth();
                        int bHeight = drawable.getIntrinsicHeight();
                        // Reset to the original image, centered and fit to the longest side
                        mDrawableRect.set(0, 0, bWidth, bHeight);
                        mViewRect.set(0, 0, viewWidth, viewHeight);

                        // Calculate the fit into view
                        if (mCanvasWidth != null && mCanvasHeight != null) {
                            // Calculate the canvas scale
                            mCanvasRect.set(0, 0, mCanvasWidth, mCanvasHeight);
                            // In canvas mode the image is fitted in two stages, drawable to canvas
                            // and then canvas to view. For example, a 200x100 drawable in a
                            // 400x400 canvas gives canvas scale 2 and translate (0,100). An
                            // 800x800 view then adds scale 2, so x maps to 4x and y to 4y+200.
                            mCanvasTransformMatrix.setRectToRect(mDrawableRect, mCanvasRect, Matrix.ScaleToFit.CENTER); // Translate the image to fit the canvas

                            // Calculate the fit into view scale and apply it to the canvas transform
                            mCanvasTransformMatrix.getValues(mCanvasInitialMatrixValues); // The canvas rect then the view rect
                            mTransformMatrix.setRectToRect(mCanvasRect, mViewRect, Matrix.ScaleToFit.CENTER); // Translate the image to fit the view
                            // The pre-calls put the canvas translate and scale before the view
                            // fit, so each point is scaled first, then shifted inside the canvas,
                            // then fitted to the view. Swapping the two pre-calls would change the
                            // result.
                            mTransformMatrix.preTranslate(mCanvasInitialMatrixValues[2], mCanvasInitialMatrixValues[5]); // This forces fit
                            mTransformMatrix.preScale(mCanvasInitialMatrixValues[0], mCanvasInitialMatrixValues[4]);
                        } else {
                            mTransformMatrix.setRectToRect(mDrawableRect, mViewRect, Matrix.ScaleToFit.CENTER); // Translate the image to fit the view
                        }

                        mTransformMatrix.getValues(mInitialMatrixValues);
                        mCurrentZoom = Math.abs(mInitialMatrixValues[0]); // Use the x value
                        // The limits are widened to include the fitted zoom, so the initial state
                        // always lies within range. For example, a fit zoom of 12 raises the
                        // maximum to 12.
                        mMinZoom = Math.min(mCurrentZoom, MIN_ZOOM);
                        mMaxZoom = Math.max(mCurrentZoom, MAX_ZOOM);
                        mIsZoomed = false;
                        // Clearing the flag makes later calls only reapply the current matrix.
                        mMustReset = false;
                    }

                    // Set the matrix to our ImageView
                    setImageMatrix(mTransformMatrix);
                }

    }

}
