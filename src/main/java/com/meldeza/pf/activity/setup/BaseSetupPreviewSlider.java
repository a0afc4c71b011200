/*
 * Onboarding preview with four swipeable information pages and a page indicator. The action button
 * finishes the preview from any page by posting StartSetup.Run, and its label changes from skip to
 * start on the last page. A second button opens BackupActivity instead. All page views are
 * inflated once, up front, and reused by the adapter.
 */
package com.meldeza.pf.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.utilities.BackupActivity;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class BaseSetupPreviewSlider extends BaseSetupPreview {

    /**
     * Holds a fixed list of prebuilt page views. The pager attaches and detaches these same
     * objects rather than inflating new ones.
     */
    private class PreviewPagesAdapter extends PagerAdapter {

        private List<View> pages = new ArrayList<>();

        PreviewPagesAdapter(Context context) {

            final Typeface regTypeface = App.getRegularTypeface();

            // Each page is inflated with a null parent, so the pager can add it later, and text1
            // and text2 get the regular typeface.
            View view = View.inflate(context, R.layout.setup_start_slider_page1, null);
            Utils.setTypeface(view, R.id.text1, regTypeface);
            Utils.setTypeface(view, R.id.text2, regTypeface);
            addPage(view);

            view = View.inflate(context, R.layout.setup_start_slider_page2, null);
            Utils.setTypeface(view, R.id.text1, regTypeface);
            Utils.setTypeface(view, R.id.text2, regTypeface);
            addPage(view);

            view = View.inflate(context, R.layout.setup_start_slider_page3, null);
            Utils.setTypeface(view, R.id.text1, regTypeface);
            Utils.setTypeface(view, R.id.text2, regTypeface);
            addPage(view);

            view = View.inflate(context, R.layout.setup_start_slider_page4, null);
            Utils.setTypeface(view, R.id.text1, regTypeface);
            Utils.setTypeface(view, R.id.text2, regTypeface);
            addPage(view);
        }

        void addPage(View view) {
            pages.add(view);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the page view itself as its key object, which is why isViewFromObject can
            // compare the two directly.
            View view = pages.get(position);
            container.addView(pages.get(position));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in pages and is added again the next time
            // instantiateItem runs for that position.
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // True only when the key object is this very page view, matching what instantiateItem
            // returns.
            return object.equals(view);
        }
    }

    public BaseSetupPreviewSlider(Context context) {
        this(context, null);
    }

    public BaseSetupPreviewSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSetupPreviewSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        inflate(context, R.layout.setup_start_slider, this);

        final Button btn = (Button) findViewById(R.id.btn_action);
        btn.setOnClickListener(v -> UI.btnClick(this::finishPreview));

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        final PagerAdapter pageAdapter = new PreviewPagesAdapter(context);
        pager.setAdapter(pageAdapter);

        final PageIndicator indicator = (PageIndicator) findViewById(R.id.page_indicator);
        indicator.setViewPager(pager);
        // The listener is set on the indicator, which was attached to the pager on the line above.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // skip
            }

            @Override
            public void onPageSelected(int position) {
                // With four pages, the last index is 3. Selecting page 3 shows the start label,
                // and pages 0 to 2 show the skip label. The label changes only on selection, so
                // the initial text comes from the layout.
                if (position == pageAdapter.getCount() - 1) {
                    // это последняя
                    btn.setText(context.getString(R.string.settings_btn_action_start));
                } else {
                    btn.setText(context.getString(R.string.settings_btn_action_skip));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // skip
            }
        });

        final Button btnRestore = (Button) findViewById(R.id.btn_restore_from_archive);
        btnRestore.setOnClickListener(v -> {
            Intent intent = new Intent(context, BackupActivity.class);
            // Opens BackupActivity from this view's context, with the BackupActivityType extra set
            // to 1.
            intent.putExtra("BackupActivityType", 1);
            context.startActivity(intent);
        });

        final Typeface regTypeface = App.getRegularTypeface();
        btn.setTypeface(regTypeface);
        btnRestore.setTypeface(regTypeface);
    }

    @Override
    public int getStatusBarColor() {
        // Uses its own onboarding colour, unlike BaseSetupPreviewPage1, which returns the colour
        // the activity sets in onCreate.
        return getResources().getColor(R.color.setupOnboardingStatusBarColor);
    }

}
