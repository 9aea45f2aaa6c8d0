/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. Loader configuration: the builder only holds values.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ImageLoaderConfiguration {
    final Context context;
    final int maxImageWidth;
    final int maxImageHeight;
    final int intA;
    final int intB;
    final boolean flagA;
    final boolean flagB;
    final com.nostra13.universalimageloader.a.b.a.c memoryCache;
    final int intC;
    final int intD;
    final int intF;
    final com.nostra13.universalimageloader.a.a.b.c fileNameGenerator;
    final com.nostra13.universalimageloader.a.a.a.b diskCache;
    final QueueProcessingType tasksProcessingType;
    final DisplayImageOptions defaultDisplayImageOptions;
    final BaseImageDownloader downloader;

    private ImageLoaderConfiguration(Builder builder) {
        context = builder.context;
        maxImageWidth = builder.maxImageWidth;
        maxImageHeight = builder.maxImageHeight;
        intA = builder.intA;
        intB = builder.intB;
        flagA = builder.flagA;
        flagB = builder.flagB;
        memoryCache = builder.memoryCache;
        intC = builder.intC;
        intD = builder.intD;
        intF = builder.intF;
        fileNameGenerator = builder.fileNameGenerator;
        diskCache = builder.diskCache;
        tasksProcessingType = builder.tasksProcessingType;
        defaultDisplayImageOptions = builder.defaultDisplayImageOptions;
        downloader = builder.downloader;
    }

    public static class Builder {
        private final Context context;
        private int maxImageWidth;
        private int maxImageHeight;
        private int intA;
        private int intB;
        private boolean flagA;
        private boolean flagB;
        private com.nostra13.universalimageloader.a.b.a.c memoryCache;
        private int intC;
        private int intD;
        private int intF;
        private com.nostra13.universalimageloader.a.a.b.c fileNameGenerator;
        private com.nostra13.universalimageloader.a.a.a.b diskCache;
        private QueueProcessingType tasksProcessingType;
        private DisplayImageOptions defaultDisplayImageOptions;
        private BaseImageDownloader downloader;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder memoryCacheExtraOptions(int maxImageWidth, int maxImageHeight) {
            this.maxImageWidth = maxImageWidth;
            this.maxImageHeight = maxImageHeight;
            return this;
        }

        public Builder a(int value) {
            intA = value;
            return this;
        }

        public Builder b(int value) {
            intB = value;
            return this;
        }

        public Builder a() {
            flagA = true;
            return this;
        }

        public Builder b() {
            flagB = true;
            return this;
        }

        public Builder a(com.nostra13.universalimageloader.a.b.a.c memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        public Builder c(int value) {
            intC = value;
            return this;
        }

        public Builder d(int value) {
            intD = value;
            return this;
        }

        public Builder f(int value) {
            intF = value;
            return this;
        }

        public Builder a(com.nostra13.universalimageloader.a.a.b.c fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder a(com.nostra13.universalimageloader.a.a.a.b diskCache) {
            this.diskCache = diskCache;
            return this;
        }

        public Builder tasksProcessingOrder(QueueProcessingType type) {
            this.tasksProcessingType = type;
            return this;
        }

        public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
            this.defaultDisplayImageOptions = options;
            return this;
        }

        public Builder imageDownloader(BaseImageDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
