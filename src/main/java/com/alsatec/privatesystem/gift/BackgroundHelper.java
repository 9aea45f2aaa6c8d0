package com.alsatec.privatesystem.gift;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The lock screen's background, made from the locked app's icon: the icon drawn very small and
 * stretched over the screen gives a blurred picture of its colours, darkened so the white text on
 * it stays readable. With no icon the layout's own background stays.
 */
public class BackgroundHelper {

    public static void applyBackground(Activity activity, View root, Drawable icon) {
        if (root == null || icon == null) {
            return;
        }
        // A copy, so the bounds set here don't change the icon shown on the screen.
        Drawable copy = icon.getConstantState() != null ? icon.getConstantState().newDrawable() : icon;
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        copy.setBounds(0, 0, 8, 8);
        copy.draw(canvas);
        canvas.drawColor(0x99000000);
        BitmapDrawable background = new BitmapDrawable(activity.getResources(), bitmap);
        background.setFilterBitmap(true);
        root.setBackgroundDrawable(background);
    }
}
