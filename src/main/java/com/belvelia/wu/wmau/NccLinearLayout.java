/*
 * LinearLayout that lets an outside listener decide whether touch events are taken from its
 * children. Whatever the listener returns is what onInterceptTouchEvent returns. With no listener
 * set it never intercepts, so children always receive the events.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

class NccLinearLayout extends LinearLayout {
    public interface OnInterceptTouchListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    /**
     * Null by default, and setting null again restores the never-intercept behaviour.
     */
    private OnInterceptTouchListener onInterceptTouchListener = null;

    public NccLinearLayout(Context context){
        super(context);
    }

    public NccLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public NccLinearLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener onInterceptTouchListener){
        this.onInterceptTouchListener = onInterceptTouchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        boolean ret = false;
        if(onInterceptTouchListener != null){
            ret = onInterceptTouchListener.onInterceptTouchEvent(event);
        }
        return ret;
    }
}
