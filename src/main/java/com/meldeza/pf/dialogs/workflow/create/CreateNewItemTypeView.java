/*
 * A panel for creating a new item type from a name and an icon picked on a grid. It slides up from
 * below when opened and slides back down when closed. The grid listener stores the chosen icon in
 * iconId, and save reads that value together with the name field before notifying the listener and
 * closing the panel. beforeOpen records the view height, and beforeClose reuses it as the end
 * position, so closing depends on an earlier open.
 */
package com.meldeza.pf.dialogs.workflow.create;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.ui.grid.ElementIconGrid;
import com.meldeza.pf.ui.widget.FragmentView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateNewItemTypeView extends FragmentView {
    private EditText name;
    private ElementIconGrid iconGrid;
    private OnCreateListener onCreateListener;
    private int height;
    /**
     * -1 means no icon has been picked yet, and save refuses to proceed while the value is
     * negative.
     */
    private int iconId = -1;

    public CreateNewItemTypeView(Context context) {
        this(context, null);
    }

    public CreateNewItemTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CreateNewItemTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.widget_create_new_finance_item_type, this);

        // The view stays hidden until the open animation starts; see beforeOpen.
        setVisibility(View.INVISIBLE);

        iconGrid = (ElementIconGrid) findViewById(R.id.icon_grid);
        iconGrid.setShowIndicator(true);
        // Each selection on the grid overwrites iconId. Nothing shown here resets it to -1.
        iconGrid.setOnIconSelectListener(iconId -> CreateNewItemTypeView.this.iconId = iconId);

        name = (EditText) findViewById(R.id.name);
        Typeface tf = App.getRegularTypeface();
        name.setTypeface(tf);

        ((ImageButton) findViewById(R.id.btn_create)).setOnClickListener(v -> UI.btnClick(() -> save()));


    }

    /**
     * The name is checked before the icon, so each press shows at most one warning. The name and
     * icon are reported, and the panel closed, only when both are present and a listener is set.
     * With no listener the panel stays open and shows no message.
     */
    private void save() {
        String n = name.getText().toString();
        boolean isCompletely = true;
        // An empty name is rejected, but a name made only of spaces passes.
        if (n.equals("")) {
            isCompletely = false;
            Toast.makeText(getContext(), getContext().getString(R.string.dialog_create_item_from_list_warning_no_name), Toast.LENGTH_SHORT).show();
        } else if (iconId < 0) {
            isCompletely = false;
            Toast.makeText(getContext(), getContext().getString(R.string.dialog_create_item_from_list_warning_no_icon), Toast.LENGTH_SHORT).show();
        }
        if (isCompletely && onCreateListener != null) {
            onCreateListener.onCreate(n, iconId);
            close();
        }
    }

    public void setOnCreateListener(OnCreateListener onCreateListener) {
        this.onCreateListener = onCreateListener;
    }

    public void setIcons(Map<Group, List<FinanceItemIcon>> iconMap) {
        iconGrid.setIcons(iconMap);
    }

    /**
     * Wraps a flat list in a single group with id 1 and an empty name, so the grid can show it
     * through the same map-based setIcons.
     */
    void setIcons(List<FinanceItemIcon> icons) {
        Map<Group, List<FinanceItemIcon>> iconMap = new HashMap<>();
        Group group = new Group(1, "");
        iconMap.put(group, icons);
        iconGrid.setIcons(iconMap);
    }

    @Override
    protected void beforeOpen() {
        // The height is read at open time, so the view slides from one full height below its
        // resting place up to Y 0.
        height = getHeight();
        ObjectAnimator openAnimation = ObjectAnimator.ofFloat(this, View.Y, height, 0);
        openAnimation.addListener(new OnAnimationStartListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility switches on only when the slide begins, so the view first appears at
                // its start position below.
                setVisibility(View.VISIBLE);
            }
        });
        openAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
        openAnimation.setDuration(200);
        setOpenAnimation(openAnimation);
    }

    @Override
    protected void beforeClose() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        int delay = 0;
        // hideSoftInputFromWindow returns true only when it actually hid the keyboard. In that
        // case the slide waits 300 ms, giving the keyboard time to go away first.
        if (imm != null && imm.hideSoftInputFromWindow(name.getWindowToken(), 0)) {
            delay = 300;
        }
        // This reuses the height from beforeOpen. If close runs without an earlier open, height is
        // 0 and the view does not move.
        ObjectAnimator closeAnimation = ObjectAnimator.ofFloat(this, View.Y, 0, height);
        closeAnimation.setInterpolator(new AccelerateInterpolator(1.5f));
        closeAnimation.setDuration(200);
        closeAnimation.setStartDelay(delay);
        setCloseAnimation(closeAnimation);
    }

    /**
     * Receives a non-empty name and an icon id that is not negative.
     */
    public interface OnCreateListener {
        void onCreate(String name, int iconId);
    }

}
