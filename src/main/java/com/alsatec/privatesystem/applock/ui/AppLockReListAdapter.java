/*
 * Shows a list of apps in a RecyclerView. Each row has an icon, a label, a status text and a lock
 * toggle image, and one blank row follows the last app. The activity hands in the list through
 * setItems. getItemCount reports one more than the list size, and getItemViewType gives view type
 * 0 to that extra last position and 1 to app rows. A tap on a row or on its toggle flips that
 * AppInfo's locked flag in place and redraws the row. It then reports the position and the new
 * state to AppLockActivity through requestLockChange.
 */
package com.alsatec.privatesystem.applock.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.data.AppInfo;

import java.util.ArrayList;

public class AppLockReListAdapter extends RecyclerView.Adapter {
    private final LayoutInflater mInflater;
    private AppLockActivity mActivity;
    /**
     * List passed in by the activity, whose entries clicks change in place; while it is null the
     * adapter shows nothing, not even the footer.
     */
    private ArrayList<AppInfo> mItems;

    public AppLockReListAdapter(AppLockActivity activity) {
        this.mActivity = activity;
        this.mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 0 is the footer, a plain ImageView 40 dp tall used only as bottom spacing; at
        // density 2.0 it is 80 px high.
        if (viewType == 0) {
            ImageView footerView = new ImageView(mActivity);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (mActivity.getResources().getDisplayMetrics().density * 40));
            footerView.setLayoutParams(layoutParams);
            // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
            holder = new RecyclerView.ViewHolder(footerView) {
            };
        } else {
            View view = inflateItemView();
            holder = new ItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is skipped, so mItems.get is never called with a position equal to the
        // list size.
        if (holder instanceof ItemViewHolder) {
            AppInfo appItem = mItems.get(position);
            ((ItemViewHolder) holder).bind(appItem, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits at index size, one past the last app, which matches the extra 1 in
        // getItemCount.
        if (position == mItems.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        if (mItems != null) {
            Log.d("AppLockReListAdapter", "getItemCount: " + mItems.size());
        }
        // A null list gives 0 positions; otherwise size plus one, so 5 apps give positions 0 to 4
        // for rows and 5 for the footer.
        return mItems == null ? 0 : mItems.size() + 1;
    }

    protected View inflateItemView() {
        // With a null root, the layout attributes on the row layout's root element are not turned
        // into layout params.
        return mInflater.inflate(R.layout.appmanager_applock_listitem, null, false);
    }

    protected CharSequence getStatusText(boolean locked, int type) {
        // A locked app shows the opened text; an unlocked one shows the recommend text when its
        // recommend level is above 0, and the plain unopened text otherwise.
        return locked ? mActivity.getResources().getText(R.string.app_lock_opened) : (
                type > 0 ? mActivity.getResources().getText(R.string.app_lock_recommend_open) : mActivity.getResources().getText(R.string.app_lock_unopen));
    }

    public void setItems(ArrayList<AppInfo> appLockList) {
        // Keeps the caller's list object itself; nothing here tells RecyclerView to redraw, so a
        // new list appears only once the adapter is notified.
        mItems = appLockList;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private ImageView lockSwitch;
        private TextView subtitle;
        private TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            initViews();
        }

        private void initViews() {
            icon = (ImageView) itemView.findViewById(R.id.appicon);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            lockSwitch = (ImageView) itemView.findViewById(R.id.app_lock_switch);
            // The row and the toggle share one handler, so tapping either one flips the lock.
            itemView.setOnClickListener(this);
            lockSwitch.setOnClickListener(this);
        }

        public void bind(AppInfo info, int position) {
            // A null entry leaves the recycled views showing whatever they held before.
            if (info != null) {
                icon.setImageDrawable(info.getIcon());
                title.setText(info.getLabel());
                subtitle.setText(getStatusText(info.isLocked(), info.getRecommendLevel()));
                if (info.isLocked()) {
                    lockSwitch.setImageResource(R.drawable.ic_lock_locker007);
                    lockSwitch.setColorFilter(0x9385);
                } else {
                    lockSwitch.setImageResource(R.drawable.ic_unlock_locker007);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition returns -1 while the holder has no laid-out position, so such
            // clicks are ignored.
            if (mActivity != null && getLayoutPosition() > -1 && mItems != null) {
                AppInfo appItem = mItems.get(getLayoutPosition());
                boolean isLocked = appItem.isLocked();
                Log.d("AppLockReListAdapter", "onItemClick setState isLocked:" + isLocked + " pkg:" + appItem.getPackageName());

                // The image is switched to the new state before the model is flipped below.
                if (isLocked) {
                    lockSwitch.setImageResource(R.drawable.ic_unlock_locker007);
                } else {
                    lockSwitch.setImageResource(R.drawable.ic_lock_locker007);
                    lockSwitch.setColorFilter(0x9385);
                }

                appItem.setLocked(!isLocked);
                if (subtitle != null) {
                    subtitle.setText(getStatusText(appItem.isLocked(), appItem.getRecommendLevel()));
                }

                // The activity receives the new state, which is the negation of the value read
                // before the flip.
                mActivity.requestLockChange(getLayoutPosition(), !isLocked);
            }
        }
    }
}
