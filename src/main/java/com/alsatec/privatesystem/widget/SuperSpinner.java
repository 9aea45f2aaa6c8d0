package com.alsatec.privatesystem.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text that, clicked, pops up the adapter's items below it. Choosing one shows it as the text,
 * closes the list and tells the listener. The listener also hears the list open (state 0) and
 * close (state 1).
 */
public class SuperSpinner extends TextView {

    public interface SpinnerPopListener {
        void onPopItemClick(SuperSpinner spinner, int position, long id);

        void onPopStateChange(int state);
    }

    private ListAdapter adapter;
    private SpinnerPopListener listener;

    public SuperSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
    }

    /**
     * The first item shows until another is chosen.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (adapter.getCount() > 0) {
            setText(adapter.getItem(0).toString());
        }
    }

    public void setOnPopItemClickListener(SpinnerPopListener listener) {
        this.listener = listener;
    }

    private void showPopup() {
        if (adapter == null) {
            return;
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setAdapter(adapter);
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(adapter.getItem(position).toString());
                popup.dismiss();
                if (listener != null) {
                    listener.onPopItemClick(SuperSpinner.this, position, id);
                }
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onPopStateChange(1);
                }
            }
        });
        popup.show();
        if (listener != null) {
            listener.onPopStateChange(0);
        }
    }
}
