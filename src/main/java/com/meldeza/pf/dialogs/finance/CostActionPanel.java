/*
 * Lays out action and person buttons in a four-column grid, ordered by each button's position
 * value rather than by child order. Callers add buttons through addActionBtn, addCostBtn or
 * setPersonCosts, and each of these re-sorts the buttons list. onMeasure and onLayout both walk
 * that list, so a child not in it is neither measured nor placed. Action button clicks forward the
 * view id and person button clicks forward the Person, both through UI.btnClick to the
 * OnBtnClickListener.
 */
package com.meldeza.pf.dialogs.finance;

import android.animation.LayoutTransition;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.images.ImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CostActionPanel extends FrameLayout {

    private OnBtnClickListener listener;

    /**
     * A single grid cell: an icon over a label, with its sort key and, for person buttons, the
     * Person it stands for.
     */
    private static class Btn extends LinearLayout {
        /**
         * Integer.compare keeps Integer.MAX_VALUE, used for the add button, ordered correctly
         * where subtracting positions could overflow.
         */
        static final Comparator<Btn> sort = (o1, o2) -> Integer.compare(o1.position, o2.position);

        int position = 0;
        ImageView icon;
        TextView label;
        Person person;

        public Btn(Context context) {
            super(context);
            setOrientation(VERTICAL);
            inflate(context, R.layout.widget_item_action_panel_btn, this);
            icon = (ImageView) findViewById(R.id.icon);
            label = (TextView) findViewById(R.id.label);
            // The app typeface is applied only at runtime, not in the layout editor preview.
            if (!isInEditMode()) {
                label.setTypeface(App.getRegularTypeface());
            }
        }
    }

    private final int COLUMNS = 4;
    private int lineMargin = Utils.dpToPx(4);
    /**
     * buttons is the sorted list that is measured and laid out; invButtons holds hidden person
     * buttons until the add button moves them over.
     */
    private final List<Btn> buttons = new ArrayList<>();
    private final List<Btn> invButtons = new ArrayList<>();

    private View.OnClickListener onActionBtnClickListener;
    private View.OnClickListener onPersonBtnClickListener;

    interface OnBtnClickListener {
        void onPersonBntClick(Person person);
        void onActionBtnClick(int actionId);
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        this.listener = listener;
    }

    public CostActionPanel(@NonNull Context context) {
        this(context, null);
    }

    public CostActionPanel(@NonNull final Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CostActionPanel(@NonNull final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Four placeholder cells so the layout editor preview shows one full row.
        if (isInEditMode()) {
            Btn b;
            b = new Btn(context);
            addView(b);
            buttons.add(b);

            b = new Btn(context);
            addView(b);
            buttons.add(b);

            b = new Btn(context);
            addView(b);
            buttons.add(b);

            b = new Btn(context);
            addView(b);
            buttons.add(b);
        }

        // The action id is the button's view id, which is why CostActionDialog switches on R.id
        // values. Clicks are dropped while no listener is set.
        onActionBtnClickListener = (View v) -> {
            if (listener != null) {
                UI.btnClick(() -> {
                    listener.onActionBtnClick(v.getId());
                });
            }
        };

        // Only buttons created with a person use this listener, and the cast relies on the clicked
        // view being a Btn.
        onPersonBtnClickListener = (View v) -> {
            if (listener != null) {
                UI.btnClick(() -> {
                    listener.onPersonBntClick(((Btn)v).person);
                });
            }
        };
    }

    public void addActionBtn(int id, String text, int icon, int position) {
        Btn b = new Btn(getContext());
        b.position = position;
        b.setId(id);
        b.icon.setImageResource(icon);
        b.label.setText(text);
        b.setOnClickListener(onActionBtnClickListener);

        buttons.add(b);
        // Re-sorting on every add keeps the grid order independent of call order.
        Collections.sort(buttons, Btn.sort);
        addView(b);
    }


    public void addCostBtn(Person person, int position) {
        Btn b = new Btn(getContext());
        b.position = position;
        b.person = person;
        b.icon.setImageResource(R.drawable.ic_action_credit_tran_out);
        b.label.setText(getContext().getString(R.string.btn_action_cost_tran_out));
        b.setOnClickListener(onPersonBtnClickListener);

        buttons.add(b);
        Collections.sort(buttons, Btn.sort);
        addView(b);
    }

    public void setPersonCosts(List<Person> persons, List<PersonCost> personCosts) {
        final Set<UUID> ownerIds = new HashSet<UUID>();

        for (final PersonCost pc : personCosts) {
            ownerIds.add(pc.getOwnerId());
        }

        List<Btn> selBtns = new ArrayList<>();
        for (final Person p : persons) {
            final Btn b = new Btn(getContext());
            // Persons are offset by 1000 so they sort after any button added with a smaller
            // position.
            b.position = p.getSort1() + 1000;
            b.person = p;
            b.icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(p.getPhotoUri()));
            b.label.setText(p.getName());
            b.setOnClickListener(onPersonBtnClickListener);

            // A person is shown at once if they own one of the costs; with an empty cost list,
            // every person passed here is shown.
            final boolean selected = ownerIds.contains(p.getId()) | personCosts.size() == 0;
            if (selected) {
                buttons.add(b);
                selBtns.add(b);
            } else {
                invButtons.add(b);
            }
        }
        Collections.sort(buttons, Btn.sort);

        for (final Btn b : selBtns) {
            addView(b);
        }

        // button that reveals the remaining persons
        if (invButtons.size() > 0) {
            // It sits last because it is appended after the sort with Integer.MAX_VALUE, and any
            // later sort keeps it last.
            final Btn add = new Btn(getContext());
            add.position = Integer.MAX_VALUE;
            add.icon.setImageResource(R.drawable.ic_action_add_person_cost);
            add.label.setText(getContext().getString(R.string.add));
            // Pressing it swaps itself for the held-back persons and re-sorts so they fall into
            // their positions. It then empties invButtons so they are not added twice.
            add.setOnClickListener((View v) -> {
                removeView(add);
                buttons.remove(add);
                buttons.addAll(invButtons);
                Collections.sort(buttons, Btn.sort);
                for (final Btn b : invButtons) {
                    addView(b);
                }
                invButtons.clear();
            });

            buttons.add(add);
            addView(add);
        }
        // Animates the children added or removed later, such as when the add button reveals the
        // rest.
        setLayoutTransition(new LayoutTransition());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each cell is exactly a quarter of the width, while heights are free. Example: width 400
        // with 6 buttons gives cells 100 wide in rows 0 and 1, and a height of row 0 plus row 1
        // plus one lineMargin.
        final int colwidth = MeasureSpec.getSize(widthMeasureSpec) / COLUMNS;

        int row = -1;
        int top = 0;
        int rowheight = 0;

        for (int i = 0, count = buttons.size() ; i < count; i++) {
            if (i  / COLUMNS != row) {
                row++;
                top += rowheight;
                rowheight = 0;
            }

            final Btn b = buttons.get(i);
            b.measure(MeasureSpec.makeMeasureSpec(colwidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowheight = Math.max(rowheight, b.getMeasuredHeight());
        }

        // top holds the heights of all rows before the last, and lineMargin is counted once per
        // gap between rows; with no buttons, row stays -1 and the height is 0.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(top + rowheight + lineMargin * Math.max(row, 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int top = 0;
        int rowheight = 0;

        int row = -1;

        for (int i = 0, count = buttons.size() ; i < count; i++) {
            final Btn btn = buttons.get(i);

            // The margin is added only before rows after the first, matching the gaps counted in
            // onMeasure.
            if (i  / COLUMNS != row) {
                top += rowheight;
                if (row != -1) {
                    top += lineMargin;
                }
                row++;
                rowheight = 0;
                left = 0;
            }
            rowheight = Math.max(rowheight, btn.getMeasuredHeight());

            btn.layout(left, top, left + btn.getMeasuredWidth(), top + btn.getMeasuredHeight());
            left += btn.getMeasuredWidth();
        }
    }
}
