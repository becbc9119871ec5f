/*
 * Custom view that strokes the rectangles it is handed in green and routes touch gestures through
 * a GestureDetector to an optional TapGestureListener. setFaces stores the list and invalidates
 * the view, so onDraw paints it on the next pass. onTouchEvent feeds every event to the detector.
 * The detector's callbacks forward single taps only once they are confirmed not to be the start of
 * a double tap, pass double taps on as coordinates, and pass long presses on as the raw event.
 */
package qmcx.meicam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Lies over the preview: draws the face rectangles it is given and passes taps on to its
 * listener.
 */
public class FaceView extends View {
    public interface TapGestureListener {
        void onSingleTap(MotionEvent event);

        void onDoubleTap(float x, float y);

        void onLongPress(MotionEvent event);
    }

    /**
     * Held by reference, so onDraw draws whatever the caller's list holds at draw time.
     */
    private List<RectF> faces;
    private TapGestureListener tapGestureListener;
    private final Paint paint = new Paint();
    private final GestureDetector gestureDetector;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in pixels, not dp.
        paint.setStrokeWidth(4);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapGestureListener != null) {
                    tapGestureListener.onSingleTap(e);
                }
                // Returns true even when no listener is set, so the tap counts as consumed either
                // way.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (tapGestureListener != null) {
                    tapGestureListener.onDoubleTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (tapGestureListener != null) {
                    tapGestureListener.onLongPress(e);
                }
            }
        });
    }

    /**
     * Null clears the rectangles.
     */
    public void setFaces(List<RectF> faces) {
        this.faces = faces;
        invalidate();
    }

    public void setTapGestureListener(TapGestureListener listener) {
        tapGestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture from ACTION_DOWN onwards. Without it the view
        // would not receive the later events the detector needs to tell taps, double taps and long
        // presses apart.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faces != null) {
            for (RectF face : faces) {
                canvas.drawRect(face, paint);
            }
        }
    }
}
