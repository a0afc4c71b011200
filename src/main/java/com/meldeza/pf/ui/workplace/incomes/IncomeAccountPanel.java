/*
 * Shows the panel_income_to_account layout and acts as a drop target for income icons. It accepts
 * only drags whose clip label is "DragIncomeIcon", the label IncomeGrid gives its drags. It stores
 * the dropped income's UUID on ACTION_DROP and reports it to the callback on ACTION_DRAG_ENDED if
 * the drop succeeded.
 */
package com.meldeza.pf.ui.workplace.incomes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.UUID;

class IncomeAccountPanel extends FrameLayout implements View.OnDragListener {
    private AccountPanelCallback callback;
    /**
     * Holds the dropped id between ACTION_DROP and ACTION_DRAG_ENDED. It is cleared after every
     * drag, so a later drag that ends elsewhere cannot reuse it.
     */
    private UUID incomeId;

    public IncomeAccountPanel(@NonNull Context context, AccountPanelCallback callback) {
        super(context);

        // Сохраняем интерфейс обратного вызова
        this.callback = callback;

        // Добавляем макет
        View.inflate(context, R.layout.panel_income_to_account, this);

        // Подписываемся на D&D
        setOnDragListener(this);

        // Необходимые шрифты
        Utils.setTypeface(this, R.id.label, App.getRegularTypeface());
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true only for the matching label subscribes this listener to the rest
                // of that drag; any other drag gets no further events here.
                return event.getClipDescription().getLabel().toString().equals("DragIncomeIcon");
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DROP:
                // The first clip item's text is the income id string that IncomeGrid.onStartDrag
                // puts there.
                incomeId = UUID.fromString(event.getClipData().getItemAt(0).getText().toString());
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // The non-short-circuit & evaluates all three boolean operands, which have no side
                // effects. getResult is true if any view accepted the drop, but incomeId is set
                // only when the drop landed on this panel, so the callback fires only for drops
                // here.
                if (event.getResult() & (callback != null) & (incomeId != null))
                    callback.onIconDragToPanel(incomeId);
                incomeId = null;
                return true;
            default:
                return false;
        }
    }

    interface AccountPanelCallback {
        void onIconDragToPanel(UUID incomeId);
    }
}
