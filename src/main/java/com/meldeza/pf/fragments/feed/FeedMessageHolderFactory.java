/*
 * Turns a view type from the adapter into a holder, inflating the card layout that holder expects.
 * Each mapped type has its own holder class and layout. Any other value, such as 5, 0 or a
 * negative number, gets an empty holder on a bare FrameLayout, so unknown message types show
 * nothing instead of failing.
 */
package com.meldeza.pf.fragments.feed;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldeza.pf.R;

public class FeedMessageHolderFactory {
    /**
     * Inflates against the parent so the item gets proper layout params, but does not attach it,
     * since RecyclerView attaches item views itself.
     */
    private static View inflate(ViewGroup parent, @LayoutRes int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    public static AbsMessageHolder create(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new HolderSimpleMessage(inflate(parent, R.layout.card_feed_simple_message));
            case 2:
                return new HolderVersionUpdateMessage(inflate(parent, R.layout.card_feed_version_update_message));
            case 3:
                return new HolderWelcomeMessage(inflate(parent, R.layout.card_feed_welcome_message));
            case 4:
                return new HolderShareWithFriendsMessage(inflate(parent, R.layout.card_feed_share_with_friends_message));
            case 6:
                return new HolderWithActionMessage(inflate(parent, R.layout.card_feed_text_with_action_message));
            case 7:
                return new HolderFinanceDayReportMessage(inflate(parent, R.layout.card_feed_finance_day_report_message));
            case 8:
                return new HolderFinanceMonthReportMessage(inflate(parent, R.layout.card_feed_finance_month_report_message));
            case 9:
                return new HolderAdviceSetPersonPhotoMessage(inflate(parent, R.layout.card_feed_advice_set_photo_message));
            case 10:
                return new HolderPromoTinkoffBlackMessage(inflate(parent, R.layout.card_feed_promo_tinkoff_black));
            case 11:
                return new HolderMainCostDiagramMessage(inflate(parent, R.layout.card_feed_main_cost_diagram_message));
            case 12:
                return new HolderPromoSimpleExcelReportMessage(inflate(parent, R.layout.card_feed_promo_simple_xls_report_message));
            case 13:
                return new HolderFinanceTodayReportMessage(inflate(parent, R.layout.card_feed_finance_today_report_message));
            case 14:
                return new HolderFinanceTodayBalanceReportMessage(inflate(parent, R.layout.card_feed_finance_today_balance_report_message));
            case 15:
                return new HolderGoogleAdvertMessage(inflate(parent, R.layout.card_feed_google_advert_message));
            default:
                // Built in code with no layout and no children, giving an empty card for unmapped
                // types.
                return new HolderEmptyMessage(new FrameLayout(parent.getContext()));
        }
    }
}
