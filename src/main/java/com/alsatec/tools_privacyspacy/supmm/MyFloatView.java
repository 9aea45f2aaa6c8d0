package com.alsatec.tools_privacyspacy.supmm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alsatec.tools_privacyspacy.R;

@SuppressLint("AppCompatCustomView")
public class MyFloatView extends ImageView {
    private float rawX, rawY;
    private float downX, downY;
    private float downRawX, downRawY;
    private float lastRawX, lastRawY;

    int screenWidth;
    int screenHeight;

    private MMBean mmBean;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams = FloatLayoutParams.getLayoutParams();

    private static int statusBarHeightCache; // 缓存状态栏高度

    private Context context;

    public MyFloatView(Context context) {
        super(context);

        this.context = context;
        this.setImageResource(R.drawable.flow_mm_float_icon);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        layoutParams = FloatLayoutParams.getLayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = screenWidth;
        layoutParams.y = screenHeight/2;
        layoutParams.width = 100;
        layoutParams.height = 100;
        windowManager.addView(this, layoutParams);
        this.setVisibility(GONE);
    }


    public MyFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    public void show(MMBean mmBean) {
        this.setVisibility(VISIBLE);
        this.mmBean = mmBean;
        try {
            ImageLoaderUtils.displayImage(context, mmBean.icon, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY() - 25;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY() - getStatusBarHeight();
                lastRawX = event.getRawX();
                lastRawY = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_UP:
                if (downRawX == lastRawX && downRawY == lastRawY) {
                    openWebView();
                } else {
                    snapToEdge();
                    downX = 0;
                    downY = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY() - getStatusBarHeight();
                updatePosition();
                break;

        }
        return true;
    }

    private void openWebView() {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(String.valueOf(new char[]{}), mmBean);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 当前view靠边
     */
    private void snapToEdge() {
        int lastX = (int) (rawX - downX);
        int lastY = (int) (rawY - downY);


        int targetX;
        if (lastX + getWidth() / 2 > screenWidth / 2) {
            targetX = screenWidth - getWidth();
        } else {
            targetX = 0;
        }
        int targetY = lastY;

        layoutParams.x = targetX;
        layoutParams.y = targetY;
        windowManager.updateViewLayout(this, layoutParams);
    }


    /**
     * 当前view跟随手指移动
     */
    private void updatePosition() {
        int lastX = (int) (rawX - downX);
        int lastY = (int) (rawY - downY);
        layoutParams.x = lastX;
        layoutParams.y = lastY;
        windowManager.updateViewLayout(this, layoutParams);
    }


    private int getStatusBarHeight() {
        if (statusBarHeightCache == 0) {
            try {
                Class<?> clazz = Class.forName(String.valueOf(new char[]{}));
                Object obj = clazz.newInstance();
                int resourceId = (Integer) clazz.getField(String.valueOf(new char[]{})).get(obj);
                statusBarHeightCache = getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeightCache;
    }


}
