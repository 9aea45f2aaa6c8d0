package com.alsatec.tools_privacyspacy.supmm;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

public class ImageLoaderUtils {
    private static DisplayImageOptions imageOptions;


    private static DisplayImageOptions buildImageOptions() {

        imageOptions = new DisplayImageOptions.Builder()
                .a(true)
                .b(true)
                .c(true)
                .a(new com.nostra13.universalimageloader.core.b.c(20))
                .a(new com.nostra13.universalimageloader.core.b.b(100))
                .a(new com.nostra13.universalimageloader.core.b.d())
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .d(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        return imageOptions;
    }


    public static void displayImage(Context context, String imageUrl, ImageView imageView) {
        if (imageOptions == null) {
            imageOptions = buildImageOptions();
        }
        ImageLoader.getInstance().displayImage(imageUrl, imageView, imageOptions);
    }

    public static void initImageLoader(Context context) {
        File cacheDir = context.getExternalCacheDir();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .a(3)
                .b(3)
                .a()
                .a(new com.nostra13.universalimageloader.a.b.a.c(2 * 1024 * 1024))
                .c(2 * 1024 * 1024)
                .d(50 * 1024 * 1024)
                .a(new com.nostra13.universalimageloader.a.a.b.c())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .f(100)
                .a(new com.nostra13.universalimageloader.a.a.a.b(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple()).imageDownloader(new BaseImageDownloader(context, 5000, 30000))// connectTimeout (5 s), readTimeout (30 s)
                .b()
                .build();
        ImageLoader.getInstance().init(config);
    }
}
