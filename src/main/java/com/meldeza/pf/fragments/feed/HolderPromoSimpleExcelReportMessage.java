/*
 * Shows a promotional feed card offering a simple Excel report, with close, order and
 * order-example buttons. setMessage picks the body text of text1 from the message's "in_app"
 * parameter, either filling a price into a shared string or falling back to fixed strings. Each
 * button click runs through UI.btnClick. Close removes the card via closeCurrentMessage, while
 * both order buttons post the same ReqSimpleExcelReport event on AppBus, differing only in the
 * report data type argument. Every click also sends a user-action log entry.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;

/*package */class HolderPromoSimpleExcelReportMessage extends AbsMessageHolder implements View.OnClickListener {

    /**
     * Only text1 is kept as a field because setMessage rewrites it on each call; the other views
     * are styled once in the constructor.
     */
    private TextView text1;

    /*package */HolderPromoSimpleExcelReportMessage(View item) {
        super(item);

        // All three buttons share this holder as listener, and onClick tells them apart by view
        // id.
        findViewById(R.id.btn_close).setOnClickListener(this);
        Button orderReportBtn = (Button) findViewById(R.id.btn_order_report);
        orderReportBtn.setOnClickListener(this);
        Button orderExampleBtn = (Button) findViewById(R.id.btn_order_example);
        orderExampleBtn.setOnClickListener(this);
        text1 = (TextView) findViewById(R.id.text1);

        Typeface medium = App.getMediumTypeface();
        orderReportBtn.setTypeface(medium);
        Utils.setTypeface(item, R.id.title, medium);

        Typeface regular = App.getRegularTypeface();
        orderExampleBtn.setTypeface(regular);
        text1.setTypeface(regular);
        Utils.setTypeface(item, R.id.text2, regular);
    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);

        // A switch on a String compares with equals, so a null parameter throws
        // NullPointerException instead of reaching default.
        switch (message.getParameter("in_app")) {
            case "in_app_report_99rub":
                // The three priced keys share one format string and differ only in the price text
                // passed in.
                text1.setText(getContext().getString(R.string.feed_msg_promo_simple_excel_report_msg_with_price, "99"));
                break;
            case "in_app_report_149rub":
                text1.setText(getContext().getString(R.string.feed_msg_promo_simple_excel_report_msg_with_price, "149"));
                break;
            case "in_app_report_199rub":
                text1.setText(getContext().getString(R.string.feed_msg_promo_simple_excel_report_msg_with_price, "199"));
                break;
            case "in_app_report_excel":
                // This key uses its own fixed string with no format argument.
                text1.setText(getContext().getString(R.string.feed_msg_promo_simple_excel_report_msg_49rub));
                break;
            // Any key not listed above gets the default text.
            default:
                text1.setText(getContext().getString(R.string.feed_msg_promo_simple_excel_report_msg_default));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                UI.btnClick(new Runnable() {
                    @Override
                    public void run() {
                        closeCurrentMessage();
                        App.getInstance().sendUserActionLog("SimpleExcelReport", "CloseMessage", "", ":-(");
                    }
                });
                break;

            case R.id.btn_order_report:
                UI.btnClick(new Runnable() {
                    @Override
                    public void run() {
                        BusEvent event = BusEvent.obtain("ReqSimpleExcelReport");
                        // Data type 1 marks the order-report button. The example button sends 2 on
                        // the same event name, so receivers tell the two apart only by this
                        // argument.
                        event.addArg("BusParamReportDataType", 1);
                        AppBus.send(event);
                        App.getInstance().sendUserActionLog("SimpleExcelReport", "ClickOrderBtn", "", "");
                    }
                });
                break;

            case R.id.btn_order_example:
                UI.btnClick(new Runnable() {
                    @Override
                    public void run() {
                        BusEvent event = BusEvent.obtain("ReqSimpleExcelReport");
                        // Same event as the order button, with data type 2 instead of 1.
                        event.addArg("BusParamReportDataType", 2);
                        AppBus.send(event);
                        App.getInstance().sendUserActionLog("SimpleExcelReport", "ClickOrderExampleBtn", "", "");
                    }
                });
                break;
        }
    }
}
