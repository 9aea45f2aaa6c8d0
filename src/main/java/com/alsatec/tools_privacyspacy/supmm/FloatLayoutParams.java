package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.view.WindowManager;

public class FloatLayoutParams {

    private static WindowManager.LayoutParams layoutParams;


    public static void init(Context context){
        ImageLoaderUtils.initImageLoader(context);
        layoutParams = new WindowManager.LayoutParams();
    }

    public static WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
