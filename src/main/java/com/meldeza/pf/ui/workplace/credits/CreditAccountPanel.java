/*
 * Acts as a drop target for credit icons. It accepts only drags whose clip label is
 * "DragCreditIcon" and records the credit id carried in the dropped clip's text. It reports that
 * id to its callback once the drag ends successfully. The drop and the report arrive as two
 * separate drag events, so the id is kept in a field between them.
 */
package com.meldeza.pf.ui.workplace.credits;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.UUID;

class CreditAccountPanel extends FrameLayout implements View.OnDragListener {
    interface AccountPanelCallback{
        void onIconDragToAccountPanel(UUID creditId);
    }
    private AccountPanelCallback callback;

    private UUID creditId;

    public CreditAccountPanel(@NonNull Context context, AccountPanelCallback callback) {
        super(context);

        this.callback = callback;

        inflate(context, R.layout.panel_credit_to_account_1action, this);

        Utils.setTypeface(this, R.id.label, App.getRegularTypeface());

        setOnDragListener(this);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        UUID id;

        // Only ACTION_DRAG_STARTED decides whether this view keeps receiving events for the
        // current drag; returning false there opts out of the rest of it.
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                ClipDescription cd = event.getClipDescription();
                String label = cd.getLabel().toString();

                return label.equals("DragCreditIcon");

            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DROP:
                ClipData.Item item = event.getClipData().getItemAt(0);
                id = UUID.fromString(item.getText().toString());
                // remember the dropped credit until the drag ends
                creditId = id;
                break;
            case DragEvent.ACTION_DRAG_ENDED:

                // getResult() tells whether the drop was accepted, so a cancelled or rejected drag
                // clears the stored id without notifying anyone.
                if(event.getResult())
                    id = creditId;
                else
                    id = null;

                if(id != null & callback != null)
                    callback.onIconDragToAccountPanel(id);

                creditId = null;
                break;
            default:
                return false;
        }
        return true;
    }
}
