package com.valdavio.ticketshow.ticketshow.classes;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers (zoom 1 = the whole image fitted in the view, up to
 * MAX_ZOOM) and pans with one, always keeping the image over the view (centred while it is
 * smaller). The listener's onMove runs after each change.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private static final float MAX_ZOOM = 4;

    private final Matrix matrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1;
    private OnTouchImageViewListener listener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float nuevo = Math.max(1, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                matrix.postScale(nuevo / zoom, nuevo / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = nuevo;
                ajustar();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** The image's own bounds, or null while there is no image with a size. */
    private RectF imagen() {
        Drawable d = getDrawable();
        return d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                ? null : new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    /** Back to zoom 1: the whole image, centred. */
    private void fit() {
        if (scaleDetector == null) {        //aun dentro del constructor de ImageView
            return;
        }
        zoom = 1;
        matrix.reset();
        RectF img = imagen();
        if (img != null && getWidth() > 0 && getHeight() > 0) {
            float s = Math.min(getWidth() / img.width(), getHeight() / img.height());
            matrix.setScale(s, s);
        }
        ajustar();
    }

    /** Centres each side of the image that is smaller than the view, else keeps it over the view. */
    private void ajustar() {
        RectF img = imagen();
        if (img != null) {
            matrix.mapRect(img);
            matrix.postTranslate(correccion(img.left, img.right, getWidth()), correccion(img.top, img.bottom, getHeight()));
        }
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onMove();
        }
    }

    private static float correccion(float inicio, float fin, float vista) {
        if (fin - inicio <= vista) {
            return (vista - fin - inicio) / 2;
        }
        return inicio > 0 ? -inicio : fin < vista ? vista - fin : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            last.set(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            int queda = event.getActionIndex() == 0 ? 1 : 0;       //el dedo que sigue en la imagen
            last.set(event.getX(queda), event.getY(queda));
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
            last.set(event.getX(), event.getY());
            ajustar();
        }
        return true;
    }

    /** The given rectangle of the view in fractions of the image, or null without an image. */
    private RectF enImagen(RectF vista) {
        RectF img = imagen();
        Matrix inversa = new Matrix();
        if (img == null || !matrix.invert(inversa)) {
            return null;
        }
        inversa.mapRect(vista);
        return new RectF(vista.left / img.width(), vista.top / img.height(), vista.right / img.width(), vista.bottom / img.height());
    }

    /** The centre of the view as fractions of the image's width and height. */
    public PointF getScrollPosition() {
        RectF r = enImagen(new RectF(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, getHeight() / 2f));
        return r == null ? null : new PointF(r.left, r.top);
    }

    /** The part of the image that the view shows, in fractions of the image (0 to 1). */
    public RectF getZoomedRect() {
        RectF r = enImagen(new RectF(0, 0, getWidth(), getHeight()));
        if (r != null) {
            r.intersect(0, 0, 1, 1);
        }
        return r;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public boolean isZoomed() {
        return zoom != 1;
    }
}
