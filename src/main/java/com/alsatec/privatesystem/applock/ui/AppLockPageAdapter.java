/*
 * Pages a fixed list of views in a ViewPager, where each page object is the view itself.
 * instantiateItem adds the view at that position to the container, destroyItem removes it, and
 * isViewFromObject compares by identity.
 */
package com.alsatec.privatesystem.applock.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class AppLockPageAdapter extends PagerAdapter {

    private List<View> views;

    public AppLockPageAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A position beyond the end of the list is ignored instead of being looked up.
        if (position < views.size())
            container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

}
