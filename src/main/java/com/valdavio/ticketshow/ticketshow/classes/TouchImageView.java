package com.valdavio.ticketshow.ticketshow.classes;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
    }

    public PointF getScrollPosition() {
        return null;
    }

    public RectF getZoomedRect() {
        return null;
    }

    public float getCurrentZoom() {
        return 1;
    }

    public boolean isZoomed() {
        return false;
    }
}
