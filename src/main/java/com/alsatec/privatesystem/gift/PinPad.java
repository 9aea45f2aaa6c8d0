package com.alsatec.privatesystem.gift;

import android.view.View;
import android.widget.TextView;

import com.alsatec.privatesystem.R;

/**
 * The digits typed on the PIN screen. A PIN has 4 digits: the pad takes no more and calls
 * onPinComplete when the fourth is typed. Key 10 deletes the last digit. The pin_dots view shows
 * one dot a digit.
 */
public abstract class PinPad {
    private static final int PIN_LENGTH = 4;

    private final StringBuilder entered = new StringBuilder();
    private final TextView dotsView;

    public PinPad(View root) {
        dotsView = (TextView) root.findViewById(R.id.pin_dots);
    }

    protected abstract void onPinComplete();

    public void pressKey(int key) {
        if (key == 10) {
            if (entered.length() > 0) {
                entered.deleteCharAt(entered.length() - 1);
                showDots();
            }
        } else if (entered.length() < PIN_LENGTH) {
            entered.append(key);
            showDots();
            if (entered.length() == PIN_LENGTH) {
                onPinComplete();
            }
        }
    }

    public String getEntered() {
        return entered.toString();
    }

    public void clearAll() {
        entered.setLength(0);
        showDots();
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < entered.length(); i++) {
            dots.append('\u25CF');
        }
        dotsView.setText(dots);
    }
}
