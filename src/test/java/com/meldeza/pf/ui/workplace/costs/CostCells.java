package com.meldeza.pf.ui.workplace.costs;

import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

/** Finds the cost page's cells (package-private views) for the workplace tests. */
public final class CostCells {
    private CostCells() {
    }

    /** The shown cost or cost-group cell of the given item, or null. */
    public static View find(View view, UUID itemId) {
        if (view instanceof CostGridCell && view.isShown() && itemId.equals(((CostGridCell) view).getItemId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
