/*
 * Shows a feed card with a cost-only circular diagram and the balance, incomes and credits
 * amounts. The constructor binds the views, gives the diagram a label, color and icon for its
 * catch-all item, and registers this holder as the diagram's click listener. When the message type
 * is 11, setMessage passes the diagram data and the formatted amounts to the views. A tap on the
 * diagram posts an event on AppBus asking to open the analysis report.
 */
package com.meldeza.pf.fragments.feed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.feed.FeedMainCostDiagramMessage;
import com.meldeza.pf.app.feed.FeedMessage;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.ui.widget.diagrams.costs.CircleCostOnlyDiagram;

import java.text.Format;

/*package */class HolderMainCostDiagramMessage extends AbsMessageHolder implements View.OnClickListener {
    private final Format amountFormat;
    private TextView amountBalance, amountIncomes, amountCredits;
    private CircleCostOnlyDiagram diagram;

    HolderMainCostDiagramMessage(View item) {
        super(item);
        amountFormat = FormatHelper.get("BaseCurrencyFormat");

        amountBalance = (TextView) findViewById(R.id.balance_amount);
        amountIncomes = (TextView) findViewById(R.id.incomes_amount);
        amountCredits = (TextView) findViewById(R.id.credits_amount);

        diagram = (CircleCostOnlyDiagram) findViewById(R.id.cost_diagram);
        // Configures the diagram's other item once per holder, with an empty label, a fixed purple
        // color and the indefinite cost-group icon.
        diagram.setOtherItem("", Color.parseColor("#ce93d8"), R.drawable.icon_cost_group_indefinite_unpressed);
        diagram.setOnClickListener(this);

        Typeface regular = App.getRegularTypeface();
        amountBalance.setTypeface(regular);
        amountIncomes.setTypeface(regular);
        amountCredits.setTypeface(regular);

        Utils.setTypeface(item, R.id.balance_label, regular);
        Utils.setTypeface(item, R.id.incomes_label, regular);
        Utils.setTypeface(item, R.id.credits_label, regular);


    }

    @Override
    protected void setMessage(FeedMessage message) {
        super.setMessage(message);
        // Only type 11 updates the diagram and amounts.
        if (message.getMessageType() == 11) {
            FeedMainCostDiagramMessage costMessage = (FeedMainCostDiagramMessage) message;

            diagram.updDiagram(costMessage.getDiagramData());
            amountBalance.setText(amountFormat.format(costMessage.getBalance()));
            amountIncomes.setText(amountFormat.format(costMessage.getIncomes()));
            amountCredits.setText(amountFormat.format(costMessage.getCredits()));

        }
    }

    @Override
    public void onClick(View v) {
        // Only the diagram's id is handled. The click runs through UI.safeClick and just sends an
        // OpenComplexAnalyzeReport event, so whatever listens on AppBus decides what opens.
        switch (v.getId()) {
            case R.id.cost_diagram:
                UI.safeClick(new Runnable() {
                    @Override
                    public void run() {
                        AppBus.send(BusEvent.obtain("OpenComplexAnalyzeReport"));
                    }
                });
                break;
        }
    }
}
