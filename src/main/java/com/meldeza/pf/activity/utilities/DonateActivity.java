/*
 * Shows a fixed donation web page in a WebView under a toolbar whose back button leaves the
 * screen. Closing plays the same slide-out animation as the other utility screens.
 */
package com.meldeza.pf.activity.utilities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.abs.ActivityEx;

public class DonateActivity extends ActivityEx {

    private DonateActivity me;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(R.layout.activity_utils_donate_project);

        ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);
        config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back",
                R.drawable.ic_btn_back_regular));
        config.addLeftElement(new ToolbarText(me, me.getString(R.string.donate_project)));
        config.setToolbarListener((action) -> {
            switch (action.getAction()) {
                case "Public.ToolbarAction.Back":
                    onBackPressed();
                    return;
                default:
                    return;
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setWindow(getWindow());
        toolbar.setTypeface(App.getMediumTypeface());
        toolbar.config(config);

        WebView browser = (WebView) findViewById(R.id.browser);
        WebSettings browserSettings = browser.getSettings();
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        browserSettings.setLoadWithOverviewMode(true);
        browserSettings.setUseWideViewPort(true);
        // Built-in zoom is off, so the page cannot be pinched to zoom.
        browserSettings.setBuiltInZoomControls(false);
        // JavaScript is enabled so the page's scripts can run.
        browserSettings.setJavaScriptEnabled(true);

        // The page is loaded once, when the screen is created.
        browser.loadUrl("https://donations.example/donate.html");
    }

    @Override
    public void finish() {
        // The closing animation is set after super.finish so that it replaces the default one.
        super.finish();
        this.overridePendingTransition(
                R.anim.on_top_activity_close_enter,
                R.anim.on_top_activity_close_exit);
    }
}
