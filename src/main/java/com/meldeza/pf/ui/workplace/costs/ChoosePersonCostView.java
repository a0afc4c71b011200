/*
 * Shows a scrollable vertical list of person rows plus a trailing add row. cfgView rebuilds the
 * list: persons who already own a PersonCost start visible, the rest start GONE, and the add row
 * shows whenever someone is hidden. Tapping the add row reveals every hidden row and hides itself.
 * visibleRows and invisibleRows mirror each row's visibility, and onMeasure reads visibleRows to
 * size the view, so each visibility change here also moves the row between the two sets.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.images.ImageCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ChoosePersonCostView extends ScrollView {

    /**
     * Sentinel for maxItemRows: at -1, onMeasure uses the full height the parent offers instead of
     * a row limit.
     */
    public static final int MATCH_PARENT = -1;

    private LinearLayout wrapLayout;
    private OtherRow otherRow;
    private OnPersonSelectListener onPersonSelectListener;
    /**
     * Rows shown before the list scrolls; with 56dp rows the default of 6 allows at most 336dp.
     */
    private int maxItemRows = 6;
    private int rowHeight = Utils.dpToPx(56);

    /**
     * Rows currently VISIBLE, including the add row while it shows; its size sets the measured
     * height.
     */
    private Set<PersonRow> visibleRows = new HashSet<>();
    private Set<PersonRow> invisibleRows = new HashSet<>();

    /**
     * Hands the tapped row's Person to the listener; taps are ignored while no listener is set.
     */
    private OnClickListener onRowClickListener = (view) -> {
        PersonRow row = ((PersonRow) view);
        if (onPersonSelectListener != null) {
            UI.btnClick(() -> onPersonSelectListener.onClick(row.getPerson()));
        }
    };

    /**
     * Returning true consumes the long press even with no listener, so the row's click listener
     * does not also fire.
     */
    private OnLongClickListener onRowLongClickListener = (view) -> {
        PersonRow row = ((PersonRow) view);
        if (onPersonSelectListener != null) {
            onPersonSelectListener.onLongClick(row.getPersonId(), row.getPersonName());
        }
        return true;
    };

    public ChoosePersonCostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        otherRow = new OtherRow(context);
        // Removing through the iterator empties invisibleRows without a
        // ConcurrentModificationException; the add row is moved into that set only after the loop
        // ends.
        otherRow.setOnClickListener((view) -> UI.btnClick(() -> {
            Iterator<PersonRow> i = invisibleRows.iterator();
            while (i.hasNext()) {
                PersonRow row = i.next();
                row.setVisibility(VISIBLE);
                visibleRows.add(row);
                i.remove();
            }
            otherRow.setVisibility(View.GONE);
            visibleRows.remove(otherRow);
            invisibleRows.add(otherRow);
        }));
        wrapLayout = new LinearLayout(context);
        wrapLayout.setOrientation(LinearLayout.VERTICAL);
        wrapLayout.setLayoutParams(new LayoutParams(MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(wrapLayout);
    }

    public ChoosePersonCostView(Context context) {
        this(context, null);
    }

    public ChoosePersonCostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMaxItemRows(int maxItemRows) {
        this.maxItemRows = maxItemRows;
    }

    public void setOnPersonSelectListener(OnPersonSelectListener l) {
        this.onPersonSelectListener = l;
    }

    /**
     * Rebuilds every row. The layout transition is removed first so the rebuild is not animated,
     * and post reinstalls it afterwards so later visibility changes, such as revealing hidden
     * rows, do animate.
     */
    public void cfgView(List<PersonCost> itemPersonCosts, List<Person> itemPersons) {
        wrapLayout.setLayoutTransition(null);

        visibleRows.clear();
        invisibleRows.clear();
        wrapLayout.removeAllViews();
        scrollTo(0, 0);

        // Sorts the caller's list in place by sort1; this fixes the row order.
        Collections.sort(itemPersons, (p1, p2) -> Integer.compare(p1.getSort1(), p2.getSort1()));
        // E.g. persons A, B, C with a cost owned only by B: B and the add row show, while A and C
        // stay GONE until the add row is tapped.
        if (itemPersonCosts.size() > 0) {
            boolean isAllRowsVisible = true;
            for (Person person : itemPersons) {
                PersonRow row = new PersonRow(getContext(), person);
                row.setOnClickListener(onRowClickListener);
                row.setOnLongClickListener(onRowLongClickListener);
                if (ListFilter.find(itemPersonCosts, (c) -> c.getOwnerId().equals(person.getId())) != null) {
                    row.setVisibility(VISIBLE);
                    visibleRows.add(row);
                    wrapLayout.addView(row);
                } else {
                    row.setVisibility(GONE);
                    invisibleRows.add(row);
                    wrapLayout.addView(row);
                    isAllRowsVisible = false;
                }
            }
            // The add row always goes last. It counts as visible only when some person is hidden;
            // otherwise it is kept GONE in invisibleRows.
            wrapLayout.addView(otherRow);
            Set<PersonRow> nextRows;
            if (!isAllRowsVisible) {
                otherRow.setVisibility(VISIBLE);
                nextRows = visibleRows;
            } else {
                otherRow.setVisibility(GONE);
                nextRows = invisibleRows;
            }
            nextRows.add(otherRow);
        } else {
            // With no costs yet, every person is shown and the add row stays GONE.
            for (Person person : itemPersons) {
                PersonRow row = new PersonRow(getContext(), person);
                row.setOnClickListener(onRowClickListener);
                row.setOnLongClickListener(onRowLongClickListener);
                row.setVisibility(VISIBLE);
                visibleRows.add(row);
                wrapLayout.addView(row);
            }
            otherRow.setVisibility(GONE);
            invisibleRows.add(otherRow);
            wrapLayout.addView(otherRow);
        }

        post(() -> {
            LayoutTransition lt = new LayoutTransition();
            wrapLayout.setLayoutTransition(lt);
        });
    }

    /**
     * Hides every visible row for this person. The add row's null id never matches. If a row was
     * hidden, the add row is shown again so hidden rows can be revealed.
     */
    public void removePersonRow(UUID personId) {
        boolean isRowRemoved = false;
        Iterator<PersonRow> i = visibleRows.iterator();
        while (i.hasNext()) {
            PersonRow row = i.next();
            if (row.getPersonId() != null && row.getPersonId().equals(personId)) {
                i.remove();
                row.setVisibility(GONE);
                invisibleRows.add(row);
                isRowRemoved = true;
            }
        }
        if (isRowRemoved && otherRow.getVisibility() == GONE) {
            otherRow.setVisibility(VISIBLE);
            visibleRows.add(otherRow);
        }
    }

    /**
     * Returns the first VISIBLE child in layout order, or null; the add row is a PersonRow too and
     * is returned when it is the first visible child.
     */
    public PersonRow getFirstPersonRow() {
        final int childCnt = wrapLayout.getChildCount();
        for (int idx = 0; idx < childCnt; idx++) {
            View childView = wrapLayout.getChildAt(idx);
            if (childView.getVisibility() == VISIBLE) {
                return ((PersonRow) childView);
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the visible row count times rowHeight, capped at maxItemRows rows. E.g. 3
        // visible rows give 168dp, while 8 give 336dp and scroll. The layout editor assumes 6
        // rows. EXACTLY keeps the ScrollView from growing with its content.
        int maxHeight = maxItemRows * rowHeight;
        int viewHeight = rowHeight * (isInEditMode() ? 6 : visibleRows.size());
        if (maxItemRows == MATCH_PARENT) {
            maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        } else if (viewHeight <= maxHeight) {
            maxHeight = viewHeight;
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class PersonRow extends FrameLayout {

        ImageView icon;
        TextView name;
        Person person;
        int order1;

        public PersonRow(@NonNull Context context, Person person) {
            super(context);
            inflate(context, R.layout.widget_choose_person_cost_row, this);
            icon = findViewById(R.id.icon);
            name = findViewById(R.id.name);
            // The layout editor binds no Person, so a placeholder image is shown and setPerson is
            // skipped.
            if (isInEditMode()) {
                icon.setImageResource(R.drawable.ava2);
            } else {
                // setPerson is overridable; OtherRow's version ignores its argument, which lets
                // OtherRow pass null here.
                setPerson(person);
                name.setTypeface(App.getRegularTypeface());
            }
        }

        void setPerson(Person person) {
            this.person = person;
            this.order1 = person.getSort1();
            icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
            name.setText(person.getName());
        }

        public Person getPerson() {
            return person;
        }

        public UUID getPersonId() {
            return person.getId();
        }

        public String getPersonName() {
            return person.getName();
        }

        public int getOrder1() {
            return order1;
        }

        /**
         * Icon center in screen coordinates, moved up by the platform status bar height (0 when it
         * is not found). E.g. icon at (40, 300), 48px square, 24px bar: (40+24, 300-24+24) = (64,
         * 300).
         */
        public Point getImageCenter() {
            final Context c = getContext();
            int statusBarHeightId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if (statusBarHeightId > 0) {
                statusBarHeight = c.getResources().getDimensionPixelSize(statusBarHeightId);
            }
            int[] l = new int[2];
            icon.getLocationOnScreen(l);
            int x = l[0] + icon.getWidth() / 2;
            int y = l[1] - statusBarHeight + icon.getHeight() / 2;
            return new Point(x, y);
        }

    }

    /**
     * The trailing add row. It binds no Person, so getPerson returns null; its id is null and its
     * order is the largest int.
     */
    private static class OtherRow extends PersonRow {

        public OtherRow(@NonNull Context context) {
            super(context, null);
        }

        @Override
        void setPerson(Person person) {
            icon.setImageResource(R.drawable.btn_add_person_cost);
            name.setText(getContext().getString(R.string.add));
        }

        @Override
        public int getOrder1() {
            return Integer.MAX_VALUE;
        }

        @Override
        public UUID getPersonId() {
            return null;
        }
    }

    public interface OnPersonSelectListener {
        void onClick(Person person);

        void onLongClick(UUID id, String personName);
    }

}
