/*
 * Feeds prebuilt AccountGrid views to the account pager, one page per grid in the order addGrid
 * was called. The grids stay in the list and are attached on instantiateItem and detached on
 * destroyItem, so a page that returns reuses the same grid instance.
 */
package com.meldeza.pf.ui.widget.selectiors.account;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

class AccountPageAdapter extends PagerAdapter {

    private List<AccountGrid> grids = new ArrayList<>();

    // ------------------------------------------------------------------------

    void addGrid(AccountGrid grid) {
        // Add all grids before the adapter is handed to the pager; getCount reads this list.
        grids.add(grid);
    }

    // ------------------------------------------------------------------------

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AccountGrid grid = grids.get(position);
        container.addView(grid);
        return grid;
    }

    // ------------------------------------------------------------------------

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // ------------------------------------------------------------------------

    @Override
    public int getCount() {
        return grids.size();
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the grid view itself, as instantiateItem returns it.
        return view.equals(object);
    }

    // ------------------------------------------------------------------------

}
