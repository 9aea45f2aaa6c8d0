/*
 * Stand-in for the image loader library com.nostra13.universalimageloader (its obfuscated build, not
 * served by any registry), with only the members ImageLoaderUtils calls. Display options: the builder only holds values.
 */
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class DisplayImageOptions {
    final boolean flagA;
    final boolean flagB;
    final boolean flagC;
    final boolean flagD;
    final Object displayer;
    final Bitmap.Config bitmapConfig;
    final ImageScaleType imageScaleType;

    private DisplayImageOptions(Builder builder) {
        flagA = builder.flagA;
        flagB = builder.flagB;
        flagC = builder.flagC;
        flagD = builder.flagD;
        displayer = builder.displayer;
        bitmapConfig = builder.bitmapConfig;
        imageScaleType = builder.imageScaleType;
    }

    public static DisplayImageOptions createSimple() {
        return new Builder().build();
    }

    public static class Builder {
        private boolean flagA;
        private boolean flagB;
        private boolean flagC;
        private boolean flagD;
        private Object displayer;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_INT;

        public Builder a(boolean value) {
            flagA = value;
            return this;
        }

        public Builder b(boolean value) {
            flagB = value;
            return this;
        }

        public Builder c(boolean value) {
            flagC = value;
            return this;
        }

        public Builder d(boolean value) {
            flagD = value;
            return this;
        }

        public Builder a(com.nostra13.universalimageloader.core.b.b displayer) {
            this.displayer = displayer;
            return this;
        }

        public Builder a(com.nostra13.universalimageloader.core.b.c displayer) {
            this.displayer = displayer;
            return this;
        }

        public Builder a(com.nostra13.universalimageloader.core.b.d displayer) {
            this.displayer = displayer;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
