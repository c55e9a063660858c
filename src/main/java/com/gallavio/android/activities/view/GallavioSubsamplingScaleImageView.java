/*
 * Extends the subsampling image view with a 4x zoom cap, EXIF orientation and tap handling: a
 * confirmed single tap calls an optional listener, and a double tap switches between the
 * fit-screen scale and twice that scale centred on the tapped point. On resize, a zoomed image
 * keeps its scale and an unzoomed one is refit to the new size.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {
  
  private static final String TAG_LOG = GallavioSubsamplingScaleImageView.class.getSimpleName();
  
  private GestureDetector doubleTapDetector;
  private OnSingleTapListener singleTapListener;

  public interface OnSingleTapListener {
    void onSingleTap();
  }
  
  public GallavioSubsamplingScaleImageView(Context context) {
    this(context, null);
  }

  public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
    super(context, attr);
    initialize();
    setMaxScale(4f);
    setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
  }
  
  public void setSingleTapListener(OnSingleTapListener singleTapListener) {
    this.singleTapListener = singleTapListener;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The first layout, from 0x0, goes straight to the base class with no refit.
    if (oldw == 0 && oldh == 0) {
      super.onSizeChanged(w, h, oldw, oldh);
    } else {
      
      // Fit scale for the old view size, computed before super changes the size. For example, a
      // 1080x1920 view showing a 2160x3840 image gives min(0.5, 0.5) = 0.5, so a scale of 0.5
      // counts as unzoomed and is refit. A zero source size makes this Infinity, which also counts
      // as unzoomed.
      float oldMinScale = Math.min((float)oldw/(float)getSWidth(), (float)oldh/(float)getSHeight());
      boolean isZoomed = getScale() > oldMinScale;
      
      super.onSizeChanged(w, h, oldw, oldh);
      
      if(!isZoomed) {
        resetImageScaleAndPosition();
      }
    }
  }
  
  /**
   * Anything above the current fit-screen scale counts as zoomed.
   */
  public boolean isZoomed()   {
    return (getScale() > getFitScreenScale());
  }

  public void setZoomable(boolean zoomable) {
    setZoomEnabled(zoomable);
  }

  /**
   * Uses the smaller of the width and height ratios so the whole image fits; a 1000x2000 view and
   * a 4000x2000 image give min(0.25, 1.0) = 0.25.
   */
  public float getFitScreenScale() {
    return Math.min((float)getWidth()/(float)getSWidth(), (float)getHeight()/(float)getSHeight());
  }

  /**
   * Keeps the current centre and changes only the scale.
   */
  public void resetImageScaleAndPosition() { 
    setScaleAndCenter(getFitScreenScale(), getCenter());
  }
  
  /**
   * Called from the constructor before any listener is set; the listener field is read at tap
   * time, so a later setSingleTapListener still takes effect.
   */
  protected void initialize() {  
    doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if(singleTapListener != null) {
          singleTapListener.onSingleTap();
        }
        return super.onSingleTapConfirmed(e);
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {

        if(isZoomed()) {
          resetImageScaleAndPosition();
        } else {
          //Map the touch coordinates from the view to the touch coordinates on the image
          setScaleAndCenter(getFitScreenScale() * 2, viewToSourceCoord(e.getX(), e.getY()));
        }
        return true;
      }

      // Consuming every event of the double-tap sequence keeps the base view from also reacting to
      // it.
      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
      }
    });
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Events the detector consumes stop here; all others reach the base view for panning and
    // pinching.
    if(doubleTapDetector.onTouchEvent(event)) {
      return true;
    }
    return super.onTouchEvent(event);
  }
}
