package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

public class FloatViewManager {
    private static MyFloatView floatView = null;
    public static void showFloatView(Context context){
            getWindowManager(context);
            if(floatView == null) {
                floatView = new MyFloatView(context);
            }
    }

    public static void updateFloatView(boolean bShow, MMBean bean) {
        if(floatView != null) {
            if(bShow && bean != null && !TextUtils.isEmpty(bean.icon)) {
                floatView.show(bean);
            } else {
                floatView.setVisibility(View.GONE);
            }
        }
    }

    private static WindowManager windowManager = null;

    private static WindowManager getWindowManager(Context context) {
        if(windowManager == null){
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

}
