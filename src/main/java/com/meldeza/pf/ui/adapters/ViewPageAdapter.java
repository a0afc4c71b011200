/*
 * A pager adapter over pre-built views added through addPage, in which each page view serves as
 * its own key object.
 */
package com.meldeza.pf.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPageAdapter extends PagerAdapter {

    private List<View> pages = new ArrayList<>();

    public void addPage(View page) {
        pages.add(page);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in pages after it leaves the container, so instantiateItem can add it
        // again later.
        container.removeView(pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object.equals(view);
    }

}
