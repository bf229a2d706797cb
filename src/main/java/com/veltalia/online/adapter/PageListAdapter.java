/*
 * Feeds a ViewPager from a fixed list of ready-made views, attaching each page's view when needed
 * and detaching it again, with the view itself serving as the page key.
 */
package com.veltalia.online.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class PageListAdapter extends PagerAdapter {

    private final List<View> views;

    public PageListAdapter(List<? extends View> views) {
        super();
        this.views = (List<View>) views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(this.views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = this.views.get(position);
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity test holds because instantiateItem returns the list's own view as the key.
        return view == object;
    }
}
