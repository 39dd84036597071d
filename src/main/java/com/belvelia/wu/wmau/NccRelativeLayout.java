/*
 * RelativeLayout that hands each intercept decision to an optional outside listener. Whatever the
 * listener returns is what onInterceptTouchEvent returns. With no listener it never intercepts, so
 * children always get touch events. Its listener interface is its own nested type, separate from
 * NccLinearLayout's.
 */
package com.belvelia.wu.wmau;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NccRelativeLayout extends RelativeLayout {

    public interface OnInterceptTouchListener {
        boolean onInterceptTouchEvent(MotionEvent event);
    }

    /**
     * Null by default, and setting null again restores the never-intercept behaviour.
     */
    private OnInterceptTouchListener onInterceptTouchListener = null;

    public NccRelativeLayout(Context context){
        super(context);
    }

    public NccRelativeLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public NccRelativeLayout(Context context, AttributeSet attrs, int defStyle){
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
