package com.meldeza.pf.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * The support library's FragmentPagerAdapter that also tells the tag each page's fragment was
 * added under, so the page fragment can be looked up with FragmentManager.findFragmentByTag.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final SparseArray<String> fragmentTags = new SparseArray<>();

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Detached pages keep their tag, so it stays valid after destroyItem.
        if (item instanceof Fragment) {
            fragmentTags.put(position, ((Fragment) item).getTag());
        }
        return item;
    }

    /**
     * Null while the page has not been instantiated yet; findFragmentByTag(null) then gives null.
     */
    public String getFragmentTag(int position) {
        return fragmentTags.get(position);
    }
}
