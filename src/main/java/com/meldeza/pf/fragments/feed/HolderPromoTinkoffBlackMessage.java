/*
 * Shows a static promotional card with a close button and an order button; nothing on it depends
 * on the message. The constructor binds both buttons to this holder and sets typefaces on the
 * title, message and four text lines. Close removes the card via closeCurrentMessage and logs the
 * action. Order opens a fixed web address with an ACTION_VIEW intent and logs the click.
 * setMessage adds nothing beyond the base class.
 */
package com.meldeza.pf.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMessage;

/*package */class HolderPromoTinkoffBlackMessage extends AbsMessageHolder implements View.OnClickListener {

    /*package */HolderPromoTinkoffBlackMessage(View item) {
        super(item);

        // Both buttons share this holder as listener; onClick picks the action by view id.
        findViewById(R.id.btn_close).setOnClickListener(this);
        Button orderBtn = (Button) findViewById(R.id.btn_order);
        orderBtn.setOnClickListener(this);

        Typeface medium = App.getMediumTypeface();
        orderBtn.setTypeface(medium);
        Utils.setTypeface(item, R.id.title, medium);


        Typeface regular = App.getRegularTypeface();
        Utils.setTypeface(item, R.id.message, regular);
        Utils.setTypeface(item, R.id.text1, regular);
        Utils.setTypeface(item, R.id.text2, regular);
        Utils.setTypeface(item, R.id.text3, regular);
        Utils.setTypeface(item, R.id.text4, regular);
    }

    /**
     * Only the base class handling runs, because the card's content is fixed in its layout.
     */
    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                UI.btnClick(new Runnable() {
                    @Override
                    public void run() {
                        closeCurrentMessage();
                        App.getInstance().sendUserActionLog("PromoTinkoffBlack", "CloseMessage", "", ":-(");
                    }
                });
                break;

            case R.id.btn_order:
                UI.btnClick(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getContext();
                        // ACTION_VIEW with an https Uri lets the system choose an app that can
                        // open the page, and the intent is started from the holder's context.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.tinkoff.ru/mgm/form/?short_link=SHORT_LINK_PLACEHOLDER&httpMethod=GET&masterData=MASTER_DATA_PLACEHOLDER"));
                        context.startActivity(intent);
                        App.getInstance().sendUserActionLog("PromoTinkoffBlack", "ClickOrderBtn", "", "");
                    }
                });
                break;
        }
    }
}
