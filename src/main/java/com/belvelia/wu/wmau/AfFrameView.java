package com.belvelia.wu.wmau;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belvelia.wu.wmau.Modules.ModulesManager;

/**
 * Draws the AF frame, or one frame per detected face, over the live view. Positions come from
 * liveviewData in camera base coordinates and are scaled to this view. Touches are sent on as AF
 * area changes or AF drive requests.
 */
public class AfFrameView extends View implements View.OnTouchListener
{
    PtpInterface.LiveviewDataset liveviewData = new PtpInterface.LiveviewDataset();
    /**
     * Constructor to be used when creating AF frame view from code.
     * @param context the information about the environment.
     */
    public AfFrameView(Context context)
    {
        super(context);
        setFocusable(true);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     * @param context the information about the environment.
     * @param attrs set of attributes provided by resource XML.
     */
    public AfFrameView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor that may be called when inflating a view from XML with default style.
     * @param context the information about the environment.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource
     *                     that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public AfFrameView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * To draw the AF frames over the live view image.
     * @param canvas the Canvas class holds the "draw" calls.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (liveviewData == null || !ModulesManager.getInstance().getModule().isVisibleAfArea()) {
            return;
        }

        // Holds the same lock as setLiveviewData so a frame is never drawn from a half-copied
        // dataset.
        synchronized (liveviewData) {
            float frameWidth = getWidth();
            float frameHeight = getHeight();
            float scaleWidth = frameWidth / liveviewData.BaseWidth;
            float scaleHeight = frameHeight / liveviewData.BaseHeight;
            // The smaller scale keeps the aspect ratio and centres the image. Example: a 1000x600
            // view with a 640x480 base gives scales 1.5625 and 1.25, so scale is 1.25 and offsetX
            // is (1000 - 800) / 2 = 100, offsetY 0.
            float scale = Math.min(scaleWidth, scaleHeight);
            float offsetX = frameWidth - ((frameWidth) * (scale / scaleWidth));
            offsetX /= 2.0f;
            float offsetY = frameHeight - ((frameHeight) * (scale / scaleHeight));
            offsetY /= 2.0f;
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // A single AF frame is drawn when face AF is disabled, the face mode or face count is
            // 0, or no face info is present.
            if(liveviewData.FaceAfEnabled == 0 || liveviewData.FaceAfMode == 0 || liveviewData.FaceAfNum == 0 || liveviewData.FaceAfInfo == null){
                float iconWidth = liveviewData.AfFrameWidth * scale;
                float iconHeight = liveviewData.AfFrameHeight * scale;
                float iconX = offsetX + (liveviewData.AfCenterPosX * scale) - (iconWidth / 2.0f);
                float iconY = offsetY + (liveviewData.AfCenterPosY * scale) - (iconHeight / 2.0f);
                // A FocusMeasurement of 2 draws green; any other value draws red.
                if (liveviewData.FocusMeasurement == 2) {
                    paint.setARGB(200, 0, 255, 0);
                } else {
                    paint.setARGB(200, 255, 0, 0);
                }
                paint.setAntiAlias(true);
                RectF rect = new RectF();
                rect.set(iconX, iconY, iconX + iconWidth, iconY + iconHeight);
                canvas.drawRect(rect, paint);
            }else{
                // FaceAfNum must not exceed the length of FaceAfInfo.
                for(int i=0; i<liveviewData.FaceAfNum; i++){
                    paint.setARGB(200, 0, 255, 0);
                    float iconWidth = liveviewData.FaceAfInfo[i].AfFrameWidth * scale;
                    float iconHeight = liveviewData.FaceAfInfo[i].AfFrameHeight * scale;
                    float iconX = offsetX + (liveviewData.FaceAfInfo[i].AfCenterPosX * scale) - (iconWidth / 2.0f);
                    float iconY = offsetY + (liveviewData.FaceAfInfo[i].AfCenterPosY * scale) - (iconHeight / 2.0f);
                    paint.setAntiAlias(true);
                    RectF rect = new RectF();
                    // The face at FaceAfIndex gets a double outline: a 2px rectangle plus a 1px
                    // rectangle inset by 3px on each side.
                    if(liveviewData.FaceAfIndex == i){
                        paint.setStrokeWidth(2);
                        float right = iconX + iconWidth;
                        float bottom = iconY + iconHeight;
                        rect.set(iconX, iconY, right, bottom);
                        canvas.drawRect(rect, paint);
                        paint.setStrokeWidth(1);
                        rect.set((iconX+3), (iconY+3), (right-3), (bottom-3));
                        canvas.drawRect(rect, paint);
                    }else{
                        paint.setStrokeWidth(3);
                        float right = iconX + iconWidth;
                        float bottom = iconY + iconHeight;
                        rect.set(iconX, iconY, right, bottom);
                        canvas.drawRect(rect, paint);
                    }
                }
            }
        }
    }

    /**
     * To set data of Af frame.
     * @param in_liveviewData The data of Af frame for liveview.
     */
    public void setLiveviewData(PtpInterface.LiveviewDataset in_liveviewData)
    {
        // Fields are copied into the view's own dataset under its lock. The FaceAfInfo array is
        // shared by reference, not copied.
        if(liveviewData != null){
            synchronized (liveviewData) {
                liveviewData.BaseWidth = in_liveviewData.BaseWidth;
                liveviewData.BaseHeight = in_liveviewData.BaseHeight;
                liveviewData.FaceAfEnabled = in_liveviewData.FaceAfEnabled;
                liveviewData.FaceAfMode = in_liveviewData.FaceAfMode;
                liveviewData.FaceAfNum = in_liveviewData.FaceAfNum;
                liveviewData.FaceAfInfo = in_liveviewData.FaceAfInfo;
                liveviewData.AfFrameWidth = in_liveviewData.AfFrameWidth;
                liveviewData.AfFrameHeight = in_liveviewData.AfFrameHeight;
                liveviewData.AfCenterPosX = in_liveviewData.AfCenterPosX;
                liveviewData.AfCenterPosY = in_liveviewData.AfCenterPosY;
                liveviewData.FocusMeasurement = in_liveviewData.FocusMeasurement;
                liveviewData.FaceAfInfoDataset = in_liveviewData.FaceAfInfoDataset;
                // The touch listener is attached only once data has arrived, so onTouch always has
                // a base size to divide by.
                setOnTouchListener(this);

            }
            // Called after the lock is released and schedules onDraw with the new data.
            invalidate();
        }
    }

    /**
     * To calcurate a touch position.
     * @param v The view the touch event has been dispatched to.
     * @param ev The MotionEvent object containing full information about the event.
     * @return true if the listener has consumed the event; false otherwise.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        boolean ret = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //In case of face detect mode , AF Drive flagged it.
                if(liveviewData.FaceAfMode != 0 && liveviewData.FaceAfNum >= 1){
                    DscController.getInstance().AfDrive();
                    break;
                }
                float frameWidth = getWidth();
                float frameHeight = getHeight();
                float scaleWidth = frameWidth / liveviewData.BaseWidth;
                float scaleHeight = frameHeight / liveviewData.BaseHeight;
                float scale = Math.min(scaleWidth, scaleHeight);
                float eventX = ev.getX();
                float eventY = ev.getY();
                // Converts the view position to base coordinates with the scale and centring that
                // onDraw uses. Example: x = 500 in a 1000x600 view with a 640x480 base gives
                // (500 - 100) / 1.25 = 320.
                eventX = (eventX - (frameWidth - liveviewData.BaseWidth * scale) / 2.0f) / scale;
                eventY = (eventY - (frameHeight - liveviewData.BaseHeight * scale) / 2.0f) / scale;
                if (ModulesManager.getInstance().getModule().isAfAreaChange()) {
                    DscController.getInstance().ChangeAfArea((int) eventX, (int) eventY);
                }
                break;
            }
        }
        // ret is never set to true, so the touch is always reported as not consumed.
        return ret;
    }
}
