/*
 * Shows calendar events as a swipeable pager of months, with a title indicator above the pages.
 * onCreate builds a CalendarModule on the app-wide controller and inflates the layout.
 * onViewCreate then finds the pager and indicator, and the toolbar gets a back button and a title.
 * Only after that does onViewCreated attach the month adapter, so the pager and indicator exist
 * before they are wired together.
 */
package com.meldeza.pf.activity.app.calendar;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CalendarModule;
import com.meldeza.pf.helpers.FormatHelper;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.Format;

public class CalendarEventsListActivity extends ActivityEx {
    public static final String REPORT_DAY_KEY = "ReportDayKey";

    private final String TOOLBAR_ACTION_PICK_DATE = "Action.PickDate";
    /**
     * Self-reference passed wherever the toolbar helpers need a Context.
     */
    private CalendarEventsListActivity me;
    private Format amountFormat;

    private CalendarModule calendarModule;
    private MainContentController controller;

    private ViewPager pager;
    private CalendarMonthEventsViewAdapter monthViewAdapter;
    private TitlePageIndicator pageIndicator;

    @Override
    protected void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        me = this;
        controller = App.getInstance().getController();
        // A single module instance is later handed to the month adapter and shared by every month
        // page it creates.
        calendarModule = new CalendarModule(controller);
        amountFormat = FormatHelper.get("BaseCurrencyFormat");

        setContentView(R.layout.activity_calendar_events);

        onViewCreate(savedState);

        ToolbarConfig config = ToolbarConfigFactory.get(me, ToolbarStyle.DEFAULT);

        config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back",
                R.drawable.ic_btn_back_regular));

        config.addLeftElement(new ToolbarText(me,
                me.getString(R.string.calendar_events_activity_title)));

        // An empty listener is installed, so no toolbar button is handled in this class.
        config.setToolbarListener(button -> {});

        Toolbar toolbar = ((Toolbar) this.findViewById(R.id.toolbar));
        toolbar.setWindow(this.getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(config);

        // Relies on pager and pageIndicator having been set by onViewCreate above.
        onViewCreated(savedState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
    }

    private void onViewCreate(Bundle savedState) {
        pager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (TitlePageIndicator) findViewById(R.id.page_indicator);
        Typeface typeface = App.getRegularTypeface();
        pageIndicator.setTypeface(typeface);
    }

    private void onViewCreated(Bundle savedState) {
        monthViewAdapter = new CalendarMonthEventsViewAdapter(calendarModule);

        // Keeps two months on each side of the current page alive, so up to five month views, each
        // with its own data load, can exist at once.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(monthViewAdapter);

        // The indicator reads page titles from the pager's adapter, so it is attached only after
        // setAdapter.
        pageIndicator.setViewPager(pager);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
