/*
 * Shows one bitmap in an ImageView through a transform matrix and turns touch input into dragging,
 * pinch zoom, double-tap zoom, 90-degree rotation, flicks and single taps. All transforms work on
 * the shared `matrix`. `moveMatrix` holds a snapshot that drags start from, and
 * `cur_logical_scale` is the zoom relative to the fit scale, where 1 means the whole image fits
 * the view. `setPhysicalMaxMinScale` derives the fit scale and fitted size for the current
 * rotation. `setScale` changes the zoom, and `setFixScale` then centres or clamps the image inside
 * the view. `setImageBitmap` must run first; if the fit scale is still 0, touch and zoom requests
 * run it again.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class PictureView extends ImageView implements View.OnTouchListener {
  private static final String TAG = "PictureView";
    public static int FLICK_WIDTH = 200;
    /**
     * A press counts as a single tap when ACTION_DOWN and the following up event are less than
     * this many milliseconds apart.
     */
    public static final long SINGLE_TAP_MAX_TIME = 100;
    public static final long DOUBLE_TAP_MAX_TIME = 200;
    /**
     * Counts up events and is reset after a single tap; being static, it and the timestamps below
     * are shared by every PictureView instance.
     */
    static     int  tap_count = 0;
    static long startTime, finishTime;
    // process value
    private float lastTouchX;
    private float currentX;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private float prevLength;
    // method value
    public static final int FLICK_TO_LEFT = 0;
    public static final int FLICK_TO_RIGHT = 1;

    public final int ROTATE_TO_LEFT = 0;
    public final int ROTATE_TO_RIGHT = 1;

    public float  rotation = 0.0f; // angle 0,90,180,270 of current image

    /**
     * The transform currently applied to the image; `setImageBitmap`, the zoom, rotation and
     * fix-up methods and `onTouch` all modify it in place.
     */
    private Matrix matrix;
  /**
   * Snapshot of `matrix` taken at ACTION_DOWN and after every zoom or fix-up; a drag restores it
   * and applies the total finger offset, so moves do not pile up.
   */
  private Matrix moveMatrix;
  private PointF point;
  private Bitmap bmp;
  private int mode;
  /**
   * Zoom relative to the fit scale, so the on-screen scale is `cur_logical_scale * MIN_PHY_SCALE`.
   */
  private float cur_logical_scale;
  private final static float SCALE_STEP = 0.2f;
  /**
   * Hard limits that `setScale` clamps to; MIN_SCALE and MAX_SCALE are the softer limits that
   * `requestZoom` clamps to and that a pinch rebounds to on release.
   */
  private final static float VIEW_MAX_SCALE = 18.f;
  private final static float VIEW_MIN_SCALE = 0.7f;
  private final static float MAX_SCALE = 10f;
  private static float MIN_SCALE = 1.f;
  /**
   * The fit scale of this view's bitmap; 0 marks "not yet computed" and triggers lazy setup on the
   * next touch or zoom.
   */
  private float MIN_PHY_SCALE; // Min scale so that the image fits the screen
  private float MAX_PHY_SCALE;
  private float[] values = new float[9];
  /**
   * A two-finger spacing of 30 px or less neither starts nor updates a pinch, which keeps the
   * ratio away from tiny divisors.
   */
  private static final float MIN_LENGTH = 30f;
  /**
   * Holds the x translation seen just before `setScale` last reset to fit. It becomes 1 when a
   * pinch starts at that same x, which makes every pinch step recentre, and it returns to 0 when
   * the pinch ends.
   */
  private float MIN_FLAG;
  private OnFlickListener FlickListener = null;
  private OnSingleTapListener SingleTapListener = null;
  private boolean resizable;
  boolean flick_enable;
  /**
   * Last two finger positions during a pinch; when one finger lifts, the drag re-anchors at the
   * one still down.
   */
  private PointF point1;
  private PointF point2;

  /**
   * Displayed size of the bitmap at the fit scale, with width and height swapped for 90 and 270
   * degrees, so it is the on-screen width and height.
   */
  private float MIN_PHY_WIDTH ;
  private float MIN_PHY_HEIGHT ;
  public PictureView(Context context) {
    this(context, null, 0);
  }

  public PictureView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Starts at logical scale 1 with an identity matrix and registers itself as its own touch
   * listener.
   */
  public PictureView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    cur_logical_scale = MIN_SCALE;
    matrix = new Matrix();
    moveMatrix = new Matrix();
    point = new PointF();
    point1 = new PointF();
    point2 = new PointF();
    mode = NONE;
    prevLength = 1.0f;
    resizable = false;
    flick_enable = true;
    matrix.setScale(1f, 1f);
    setOnTouchListener(this);
  }

  public void setOnFlickListener( OnFlickListener listener) {
    FlickListener = listener;
  }

  public void setOnSingleTapListener( OnSingleTapListener listener) {
    SingleTapListener = listener;
  }

  /**
   * Resets mode and rotation, fits and centres the bitmap, then replays rotations in 90-degree
   * steps. For example, a `max_rotation` of 270 gives calls at 90, 180 and 270, each a +90 step.
   */
  public void setImageBitmap(Bitmap bm, float max_rotation) {
    super.setImageBitmap(bm);
    this.setScaleType(ImageView.ScaleType.MATRIX);
    bmp = bm;
    mode = NONE;
    // 0 marks the fit scale as not computed; it stays 0 when `bm` is null.
    MIN_PHY_SCALE = 0.f;
    rotation = 0.0f;
    if (bmp == null) {
        return;
    }
    // The fit scale is computed for 0 degrees first, because each rotation call below recomputes
    // it for its own orientation.
    setPhysicalMaxMinScale(this, bmp, 0.0f);
    // With old and new both at MIN_SCALE and rotation 0, `setScale` takes its reset branch and
    // rebuilds the matrix as a centred fit.
    setScale(this , matrix,  MIN_SCALE, MIN_SCALE, null);
    for (int angle = 90; angle <= max_rotation; angle+= 90) {
         request_image_rotation(this, angle);
    }
  }

  public void setResizable(boolean enable) {
    resizable = enable;
  }
  public Bitmap getCurrentImageBitmap() {
      return bmp;
  }

  public void requestZoom(ImageView imageView, int method) {
    if (bmp == null) {
      return;
    }
    if (!resizable) {
      return;
    }

      float resized_logical_scale = cur_logical_scale ;
      // The view may have had zero size when the bitmap was set, so the fit scale and rotation
      // are set up here on first use.
      if (MIN_PHY_SCALE == 0.f) {
          // The current rotation is passed as `max_rotation`, so the rotations up to it are
          // replayed after the reset.
          setImageBitmap(bmp, rotation);
      }

      // Zoom in rounds up to the next whole step, e.g. 2.4 becomes 3; zoom out subtracts 1, e.g.
      // 2.4 becomes 1.4. Any other method value leaves the scale as it is.
      if (method == ZOOM_IN) {
          resized_logical_scale = (float) Math.floor(resized_logical_scale + 1.0f);
      }


      if (method == ZOOM_OUT) {
          resized_logical_scale = resized_logical_scale - 1.0f;
      }

      // Clamped to [1, 10] before the matrix is scaled about the view centre and recentred.
      if (resized_logical_scale <= MIN_SCALE) {
          resized_logical_scale = MIN_SCALE;
      }
      if (resized_logical_scale >= MAX_SCALE) {
          resized_logical_scale = MAX_SCALE;
      }

      float old_logical_scale =  cur_logical_scale;
      cur_logical_scale = resized_logical_scale;

      imageView.setScaleType(ImageView.ScaleType.MATRIX);
      setScale(imageView ,matrix, old_logical_scale, cur_logical_scale, null);
      setFixScale(imageView, matrix);
  }

/**
 * Rebuilds the image's on-screen bounding box from the matrix translation and the logical scale,
 * then translates so the image is centred on any axis where it is smaller than the view, or has no
 * gap at an edge where it is larger.
 */
private void setFixScale(ImageView imageView, Matrix matrix) {
  float[] values = new float[9];
  matrix.getValues(values);
  float left= values[Matrix.MTRANS_X];
  float top = values[Matrix.MTRANS_Y];
  float bmp_width_after_scale = cur_logical_scale * MIN_PHY_WIDTH;
  float bmp_height_after_scale = cur_logical_scale * MIN_PHY_HEIGHT;
  // After rotation the translation point is a different corner: top-right at 90, bottom-right at
  // 180 and bottom-left at 270, so the box is shifted back to its real left and top.
  if (rotation == 90.f || rotation == 180.f) {
    left = left - bmp_width_after_scale;
  }
  if (rotation == 180.f || rotation == 270.f) {
    top = top - bmp_height_after_scale;
  }
  float right = left + bmp_width_after_scale;
  float bottom = top + bmp_height_after_scale;
  float top_min = (this.getHeight() - bmp_height_after_scale) / 2;
  if (bmp_height_after_scale < this.getHeight()) { // If the image is lower than the view
    // Both branches move the top to `top_min`; e.g. a view 1000 high and an image 600 high give
    // `top_min` 200, so a top of 50 shifts down by 150.
    matrix.postTranslate(0, top < top_min ? top_min - top : -(top - top_min) );
  } else {
    if (top < 0 && bottom < this.getHeight()) {
      matrix.postTranslate(0, this.getHeight() - bottom);
    }
    // `bmp_height_after_scale - t` reduces to `getHeight() - top`, so this test holds whenever
    // `top > 0`, and the top gap is closed.
    float t = bottom - this.getHeight();
    if (top > 0 && (bmp_height_after_scale - t) < this.getHeight()) {
      matrix.postTranslate(0, -top);
    }
  }

  float left_min = (this.getWidth() - bmp_width_after_scale) / 2;
  if (bmp_width_after_scale < this.getWidth()) { // Whether the image is narrower than the view
    matrix.postTranslate(left < left_min ? left_min - left : -(left - left_min), 0);
  } else {
    if (left < 0 && right < this.getWidth()) {
      matrix.postTranslate(this.getWidth() - right, 0);
    }
    float t = right - this.getWidth();
    if (left > 0 && (bmp_width_after_scale - t) < this.getWidth()) {
      matrix.postTranslate(-left, 0);
    }
  }
  // Applies the matrix and re-snapshots it, so the next drag starts from the corrected position.
  imageView.setImageMatrix(matrix);
  moveMatrix.set(matrix);
}
  /**
   * Scale the image from the old scale to the new scale
   * @param imageView
   * @param old_scale
   * @param new_scale
   */
  private void setScale(ImageView imageView, Matrix matrix, float old_scale, float new_scale, MotionEvent event) {

    // The translation is read before any change, so the reset branch below stores the pre-reset x
    // in `MIN_FLAG`.
    float[] values = new float[9];
    matrix.getValues(values);
    float left= values[Matrix.MTRANS_X];

    // Clamping also overwrites `cur_logical_scale`, so callers see the clamped value.
    if (new_scale <= VIEW_MIN_SCALE) {
      cur_logical_scale = VIEW_MIN_SCALE;
      new_scale = VIEW_MIN_SCALE;
    }
    if (new_scale >= VIEW_MAX_SCALE) {
      cur_logical_scale = VIEW_MAX_SCALE;
      new_scale = VIEW_MAX_SCALE;
    }
    // An exact fit at rotation 0 rebuilds the matrix from scratch. For example, a 1080x1920 view
    // and a 2000x1000 bitmap give a fit scale of 0.54, a 1080x540 image and a translation of (0,
    // 690).
    if (new_scale == MIN_SCALE && rotation == 0.f) {
      mode = NONE;
      flick_enable = true;
      matrix.setScale(MIN_PHY_SCALE, MIN_PHY_SCALE);
      matrix.postTranslate((this.getWidth() - bmp.getWidth() * MIN_PHY_SCALE) / 2,
          (this.getHeight() - bmp.getHeight() * MIN_PHY_SCALE) / 2);
      cur_logical_scale = MIN_SCALE;
      MIN_FLAG =  left;
    } else {
      // The other cases scale relative to the current matrix by the ratio of new to old scale,
      // e.g. 2 to 3 posts 1.5. The pivot is the view centre, or the midpoint of the first two
      // fingers when an event is given.
      float scalediv = new_scale / old_scale;
      if (event == null) {
        matrix.postScale(scalediv, scalediv, this.getWidth() / 2, this.getHeight() / 2);
      }
      else {
        if (event.getPointerCount() > 1) {
          matrix.postScale(scalediv, scalediv,
              event.getX(0) + (event.getX(1) - event.getX(0)) / 2,
              event.getY(0) + (event.getY(1) - event.getY(0)) / 2);
        }
      }
      cur_logical_scale = new_scale;
    }
    imageView.setImageMatrix(matrix);
    moveMatrix.set(matrix);
  }

    public void request_image_rotation(ImageView imageView, float new_rotation) {
        if (bmp == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float left = values[Matrix.MTRANS_X];
        float top = values[Matrix.MTRANS_Y];
        float bmp_width_after_scale = cur_logical_scale * MIN_PHY_WIDTH;
        float bmp_height_after_scale = cur_logical_scale * MIN_PHY_HEIGHT;
        float rotation_step = 0.0f;
        // A target one quarter-turn counter-clockwise, e.g. 90 to 0 or 0 to 270, turns by -90;
        // every other target turns by +90.
        if (new_rotation == rotation - 90  || new_rotation == rotation + 270) {
            rotation_step = -90.0f;
        } else {
            rotation_step = 90.0f;
        }
        // The pivot is the image centre, taken as the corner offset for `new_rotation` plus half
        // the scaled size.
        float center_X,center_Y;
        center_X = bmp_width_after_scale / 2;
        center_Y = bmp_height_after_scale / 2;
        // Add an offset of up, down, left and right
        if (new_rotation == 90.f || new_rotation == 180.f) {
            left = left - bmp_width_after_scale;
        }
        center_X +=  left;
        if (new_rotation == 180.f || new_rotation == 270.f) {
            top = top - bmp_height_after_scale;
        }
        center_Y += top;
        matrix.postRotate(rotation_step, center_X, center_Y);
        imageView.setImageMatrix(matrix);
        rotation = new_rotation;
        // The fit scale changes with orientation, so the image is rescaled by new fit over old fit
        // to keep the logical zoom. For example, a 1000x2000 view and a 2000x1000 bitmap give 0.5
        // at 0 degrees and 1 at 90 degrees, a factor of 2.
        float prev_min_scale = MIN_PHY_SCALE;
        setPhysicalMaxMinScale(this, bmp, rotation);
        float scale = MIN_PHY_SCALE / prev_min_scale;
        matrix.postScale(scale, scale, imageView.getWidth() / 2, imageView.getHeight() / 2);
        imageView.setImageMatrix(matrix);
        moveMatrix.set(matrix);
        setFixScale(imageView,matrix);
        return;
    }

    /**
     * Toggles between fit and five times fit; any scale other than exactly 1 returns to fit.
     */
    public void requestDoubleTap(ImageView imageView, MotionEvent event) {
        if (bmp == null) {
            return;
        }
        if (!resizable) {
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        if (cur_logical_scale == MIN_SCALE) {
            setScale(imageView, matrix, MIN_SCALE, MIN_SCALE * 5, event);
        }
        else {
            setScale(imageView, matrix, cur_logical_scale, MIN_SCALE, event);
        }

    }

    /**
     * Flings only count at exactly fit scale while flicking is enabled. A negative velocity flicks
     * left, a positive one flicks right, zero does nothing, and a listener must be registered
     * first.
     */
    public boolean requestFling(float velocityX) {
    if (bmp == null) {
      return false;
    }
    if (flick_enable && cur_logical_scale == MIN_SCALE) {
      if (velocityX < 0) {
        if (FlickListener.onFlick(FLICK_TO_LEFT))return true;
      } else if (velocityX > 0) {
        if (FlickListener.onFlick(FLICK_TO_RIGHT))return true;
      }
    }
    return false;
  }

  /**
   * Every path returns false.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (bmp == null) {
      return false;
    }
    ImageView image = (ImageView) v;


    // initialize the scale and rotation if they have not been set yet
    if (MIN_PHY_SCALE == 0.f) {
      setImageBitmap(bmp, rotation);
    }
    switch (event.getAction()) {
      // an event which occurs at first touch is determined from this case
      case MotionEvent.ACTION_DOWN:
            startTime = System.currentTimeMillis();
            lastTouchX = event.getX();
        flick_enable = true;
        // At a logical scale below 1 no drag mode is entered.
        if (cur_logical_scale >= MIN_SCALE) {
          mode = DRAG;
        }
        point.set(event.getX(), event.getY());
        moveMatrix.set(matrix);
      break;
      // `getAction()` keeps the pointer index here, so this matches only the second finger (index
      // 1) going down.
      case MotionEvent.ACTION_POINTER_2_DOWN:
        if (!resizable) {
          return false;
        }
        image.setScaleType(ImageView.ScaleType.MATRIX);
        prevLength = getLength(event);
        if (prevLength > MIN_LENGTH) {
          mode = ZOOM;
          flick_enable = false;

          float[] values = new float[9];
          matrix.getValues(values);
          float left= values[Matrix.MTRANS_X];
           // A pinch that starts while the image still sits at its last fit position turns on
           // recentring for every pinch step.
           if (MIN_FLAG == left) {
            MIN_FLAG = 1;
          }
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (!resizable) {
          return false;
        }
        switch(mode){
          case DRAG:
            matrix.set(moveMatrix);
            float x = event.getX() - point.x;
            float y = event.getY() - point.y;
            // At fit scale or below the drag is horizontal only, which serves the flick check on
            // release.
            if (cur_logical_scale <= MIN_SCALE) {
              y = 0.0f;
            }
            matrix.postTranslate(x, y);
            image.setImageMatrix(matrix);
            break;
          case ZOOM:
            if (event.getPointerCount() > 1) {
              point1.set(event.getX(0), event.getY(0));
              point2.set(event.getX(1), event.getY(1));
              float length = getLength(event);
              if (length > MIN_LENGTH) {
                // The finger-spacing ratio multiplies the logical scale, e.g. 200 px to 220 px
                // turns 2 into 2.2. `prevLength` then moves on, so each step is relative to the
                // last one.
                float scale = length / prevLength;
                float old_scale = cur_logical_scale;
                cur_logical_scale = cur_logical_scale * scale;
                setScale(image, matrix, old_scale, cur_logical_scale, event);
                prevLength = length;
                if (MIN_FLAG == 1) {
                  setFixScale(image, matrix);
                }
                if (cur_logical_scale < MIN_SCALE) {
                  flick_enable = false;
                }
              }
            }
            break;
        }
        break;
      // Handles the lift of finger index 0, of finger index 1, and the final release alike.
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_2_UP:
      case MotionEvent.ACTION_UP:
        if (mode == ZOOM) {
          lastTouchX = event.getX();
        }
        prevLength = 1.f;
        finishTime = System.currentTimeMillis();
        tap_count++;

        // When zoomed, a drag flicks only if the finger moved left and the image's right edge is
        // left of the view centre, or the mirror case. A consumed flick returns before tap and
        // fix-up handling.
        if (mode == DRAG && flick_enable) {
          if (cur_logical_scale != MIN_SCALE) {
            currentX = event.getX();
            float[] values = new float[9];
            matrix.getValues(values);
            float left = values[Matrix.MTRANS_X];
            float bmp_width = cur_logical_scale * MIN_PHY_WIDTH;
            float half_width_of_display = image.getWidth() / 2;
          if (((currentX < lastTouchX) && ((bmp_width + left) < half_width_of_display) // Move left image
                && (FlickListener.onFlick(FLICK_TO_LEFT))) ||
                ((currentX > lastTouchX) && (left > half_width_of_display)  // right
                && (FlickListener.onFlick(FLICK_TO_RIGHT)))) {
              return false;
            }
          }
        }

        // Clearing `startTime` keeps a further up event without a new down from firing the tap
        // again; a tap listener must be registered.
        if (startTime != 0 && (finishTime - startTime) < SINGLE_TAP_MAX_TIME) {
          SingleTapListener.onSingleTap();
          startTime = 0;
          finishTime = 0;
          tap_count = 0;
        }

        if (resizable) {
          if (mode == DRAG) { // Keep the image inside the view after dragging
                setFixScale(image, matrix);
            mode = NONE;
          }
          if(mode == ZOOM){
            flick_enable = false;
            // When you take your finger away, change it to DRAG
            switch (event.getAction()) {
              case MotionEvent.ACTION_POINTER_2_UP:   point.set(point1);break;
              case MotionEvent.ACTION_POINTER_UP: point.set(point2);break;
              default: break;
            }

            // Set it back to the minimum size when released at a size smaller than the minimum size
            if (cur_logical_scale <= MIN_SCALE) {
              setScale(image, matrix, cur_logical_scale, MIN_SCALE, event);
            }
            // Rebound to the maximum size when zooming ends above it
           if (cur_logical_scale >= MAX_SCALE) {
              setScale(image,matrix, cur_logical_scale, MAX_SCALE, event);
            }
            mode = DRAG;
            MIN_FLAG = 0.f;
          }
        }
        break;
    }
    return false;
  }

  /**
   * Rounds a pinch ratio to steps of 0.2 and updates `cur_logical_scale`, returning new scale over
   * old. For example, 1.3 adds 0.4 and 0.75 subtracts 0.4, with a floor of 0.5.
   */
  private float filter(Matrix matrix, float scale) {
    float new_scl = cur_logical_scale;
    float new_scale = 1.0f;
    if (scale > 1.0f) {
      float step = 0.0f;
      float t_scale =scale -1.0f;
      while (t_scale > step) {
        if (step > MAX_SCALE) {
          break;
        }
        step += SCALE_STEP;
      }
      new_scl += step;
      if (new_scl > MAX_SCALE) {
        new_scl = MAX_SCALE;
      }
      new_scale = new_scl / cur_logical_scale;
     }
    else if (scale < 1.0f) {
      float step = 1.0f;
      while (scale < step) {
        if (step < MIN_SCALE) {
          break;
        }
        step -= SCALE_STEP;
      }
      new_scl -= (1.0f - step);
      if (new_scl < (MIN_SCALE / 2f)) {
        new_scl = (MIN_SCALE / 2f);
      }
      new_scale = new_scl / cur_logical_scale;
    }
    cur_logical_scale = new_scl;
    return new_scale;
  }

  /**
   * Acquires the distance between two touch points
   *
   * @param event  Contents of touch events
   * @return Spacing
   */
  private float getLength(MotionEvent event){
    // Uses pointers 0 and 1, so the event must carry at least two pointers.
    float x = event.getX(1) - event.getX(0);
    float y = event.getY(1) - event.getY(0);
    return (float)Math.hypot(x, y);
  }

  /**
   * Set the maximum scale that can be displayed on the physical screen
   * and the scale of initial display size
   * @param imageView
   * @param bmp
   * @param degree
   */
  private void setPhysicalMaxMinScale(ImageView imageView, Bitmap bmp, float degree) {
    if (imageView == null || bmp == null) {
      return;
    }
    float bmpWidth ;
    float bmpHeight;
    // At 90 and 270 degrees the bitmap's sides are swapped so the ratios use its on-screen
    // orientation.
    if (degree == 0.f || degree == 180.f) {
      bmpWidth= bmp.getWidth();
      bmpHeight= bmp.getHeight();
    }
    else {
      bmpHeight= bmp.getWidth();
      bmpWidth= bmp.getHeight();
    }

    float wscale = imageView.getWidth() / bmpWidth;
    float hscale = imageView.getHeight() / bmpHeight;
    // The smaller ratio makes the whole image fit. For example, a 1080x1920 view and a 2000x1000
    // bitmap give 0.54 and 1.92, so 0.54 is used.
    if (wscale < hscale) {
      MIN_PHY_SCALE = wscale;
    } else  {
      MIN_PHY_SCALE = hscale;
    }
    MAX_PHY_SCALE = MAX_SCALE * MIN_PHY_SCALE;

    MIN_PHY_WIDTH = bmpWidth * MIN_PHY_SCALE;
    MIN_PHY_HEIGHT = bmpHeight * MIN_PHY_SCALE;
  }

  public static final int ZOOM_IN = 0;
  public static final int ZOOM_OUT = 1;
  /**
   * `onFlick` returns true when the listener consumed the flick, which makes the callers stop
   * handling it.
   */
  public interface OnFlickListener {
    public boolean onFlick(int method);
  }

  public interface OnSingleTapListener {
    public void onSingleTap();
  }
  /**
   * Runs itself every 100 ms after a 100 ms delay and posts a counter increment to the handler's
   * thread. A positive end time in milliseconds cancels the timer once exceeded; 0 lets it run
   * until cancelled.
   */
  public class TapEventTask extends TimerTask {
    public Handler handler = new Handler();
    private  Timer timer = null;
    private int status = 0;
    private int toatl_count = 0;

    private long startTime = 0;
    private long endTimer = 0;

    public void startTimer(int type, long t_msec){
      if (timer == null) {
        toatl_count = 0;
        timer = new Timer();
      } else {
        timer.cancel();
      }
      setEndTimer(t_msec);
      timer.schedule(this, 100, 100);
    }
    public void setEndTimer(long msec) {
      startTime = System.nanoTime();
      endTimer = msec;

    }
    @Override
    public void run() {
      if (endTimer > 0) {
        long elapsed = System.nanoTime() - startTime;
        // Converts nanoseconds to milliseconds for comparison with `endTimer`.
        elapsed = elapsed/1000/1000;
        if (elapsed > endTimer) {
          timer.cancel();
          return;
        }
      }
      handler.post(new Runnable() {
        public void run() {
          toatl_count++;
        }
      });

    }
  }

}
