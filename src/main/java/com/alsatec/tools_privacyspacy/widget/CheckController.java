/*
 * Offers show, hide and checked-state calls built from a Context, but every body is empty and
 * isChecked always returns false.
 */
package com.alsatec.tools_privacyspacy.widget;

import android.content.Context;

public class CheckController {
    public CheckController(Context context) {

    }

    public void show() {

    }

    public void hide() {

    }

    public boolean isChecked() {
        return false;
    }

    public void setChecked(boolean ischecked) {

    }
}
