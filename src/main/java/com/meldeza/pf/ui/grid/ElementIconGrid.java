/*
 * A scrolling grid of selectable icons laid out under group headers. setIcons creates one header
 * view per group and one Icon view per FinanceItemIcon, adds them all to a single FrameLayout
 * inside a ScrollView, and keeps them in groupLayouts sorted by group id and in iconMap sorted by
 * icon id. onMeasure makes each cell a square of width divided by the column count and sizes the
 * inner layout to fit every header and row; onLayout then places each view with setX and setY.
 * With a single group the header is collapsed and icons start at the top. A click can mark the
 * icon as the only selected one and reports its position to the listener.
 */
package com.meldeza.pf.ui.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.helpers.AccountHelper;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.helpers.IncomeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElementIconGrid extends FrameLayout implements View.OnClickListener {
    private boolean DEBUG = false;
    private OnIconSelectListener onIconSelectListener;

    /**
     * Icon lists are sorted by position and headers by group id; onLayout places views in these
     * orders.
     */
    private Map<Group, List<Icon>> iconMap;
    private List<GroupNameLayout> groupLayouts;
    private FrameLayout iconsLayout;
    /**
     * Set to COLUMNS_INT_DEFAULT in the constructor and not changed anywhere in the code here.
     */
    private int mColumns;
    private static final int COLUMNS_INT_DEFAULT = 5;
    /**
     * Header count from the last setIcons; a value of 1 switches measuring and layout to the
     * header-less mode.
     */
    private int mGroupCount;
    private int mGroupNameHeight;
    private int mIconSize;
    private boolean showIndicator = false;

    public interface OnIconSelectListener {
        public void onSelect(int itemId);
    }

    public ElementIconGrid(Context context) {
        this(context, null);
    }

    public ElementIconGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElementIconGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView);

        iconsLayout = new FrameLayout(context);
        scrollView.addView(iconsLayout);

        mColumns = COLUMNS_INT_DEFAULT;
        mGroupNameHeight = (int) getResources().getDimensionPixelSize(R.dimen.element_icon_grid_group_height);
        groupLayouts = new ArrayList<GroupNameLayout>();
        iconMap = new HashMap<Group, List<Icon>>();

        // Sample content for the layout editor preview only.
        if (isInEditMode()) {
            Group group1 = new Group(1, "Группа1");
            Map<Group,List<FinanceItemIcon>> map = new HashMap<Group, List<FinanceItemIcon>>();
            map.put(group1, AccountHelper.getInstance().getIcons());
            map.put(new Group(1, "Группа2"), IncomeHelper.getInstance().getIcons());
            setIcons(map);

            setIcons(CostHelper.getInstance().getCostIconsByGroup());
        }
    }

    public void setOnIconSelectListener(OnIconSelectListener onIconSelectListener) {
        this.onIconSelectListener = onIconSelectListener;
    }

    public void setShowIndicator(boolean show) {
        showIndicator = show;
    }

    public void setIcons(Map<Group, List<FinanceItemIcon>> icons) {
        // Old views and lists are cleared first, so each call replaces the whole grid.
        iconsLayout.removeAllViews();
        groupLayouts.clear();
        iconMap.clear();

        for (Group group : icons.keySet()) {
            GroupNameLayout nameLayout = new GroupNameLayout(getContext(), group);
            groupLayouts.add(nameLayout);
            iconsLayout.addView(nameLayout);

            List<FinanceItemIcon> groupIcons = icons.get(group);
            List<Icon> iconList = new ArrayList<Icon>();
            for (FinanceItemIcon icon : groupIcons) {
                Icon iconView = new Icon(getContext(), icon);
                iconView.setOnClickListener(this);
                iconList.add(iconView);
                iconsLayout.addView(iconView);
            }

            // Sorted by position, which is the icon id, so ids 7, 2, 5 are laid out as 2, 5, 7
            // regardless of input order.
            Collections.sort(iconList, Icon.order);
            iconMap.put(group, iconList);
        }

        mGroupCount = groupLayouts.size();
        // Headers are sorted after the loop, so their display order does not depend on the map's
        // iteration order.
        Collections.sort(groupLayouts, GroupNameLayout.order);
    }

    public void clear() {
        for (List<Icon> icons : iconMap.values())
            for (Icon icon : icons)
                icon.select(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Integer division: a width of 1082 px gives 216 px cells, leaving 2 px unused.
        mIconSize = width / mColumns;

        int height;
        // Single group: no header height, and rows round up, so 12 icons in 5 columns take 3 rows,
        // 648 px at 216 px.
        if (mGroupCount == 1) {
            int iconCount = ((List) iconMap.values().toArray()[0]).size();
            height = (iconCount / mColumns + (iconCount % mColumns == 0 ? 0 : 1)) * (mIconSize);
        } else {
            // Several groups: one header height per group plus each group's rows, rounded up the
            // same way.
            height = mGroupCount * mGroupNameHeight;
            for (List<Icon> icons : iconMap.values()) {
                int iconCount = icons.size();
                height += (iconCount / mColumns + (iconCount % mColumns == 0 ? 0 : 1)) * mIconSize;
            }
        }

        // The inner layout gets an exact height so the ScrollView can scroll over all rows.
        iconsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        for (List<Icon> icons : iconMap.values()) {
            for (Icon icon : icons) {
                icon.measure(MeasureSpec.makeMeasureSpec(mIconSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mIconSize, MeasureSpec.EXACTLY));
            }
        }

        for (GroupNameLayout group : groupLayouts) {
            group.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mGroupNameHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mGroupCount == 1) {
            GroupNameLayout layout = groupLayouts.get(0);
            // The header is given zero size so it is not shown when there is only one group.
            layout.layout(0, 0, 0, 0);

            List<Icon> list = (List<Icon>) iconMap.values().toArray()[0];
            int size = list.size();
            for (int i = 0; i < size; i++) {
                // Index to cell: index 7 with 5 columns is row 1, column 2, so x is 2 cells and y
                // is 1 cell.
                int row = i / mColumns;
                int column = i - row * mColumns;
                Icon icon = list.get(i);
                icon.setY(row * mIconSize);
                icon.setX(column * mIconSize);
            }
        } else {
            int y = 0;
            for (GroupNameLayout group : groupLayouts) {
                group.setX(0);
                group.setY(y);

                y += mGroupNameHeight;

                // Headers are looked up by their Group key, so the same key must also be in
                // iconMap.
                List<Icon> groupIcons = iconMap.get(group.group);

                int row = 0;
                int size = groupIcons.size();
                for (int i = 0; i < size; i++) {
                    row = i / mColumns;
                    int column = i - row * mColumns;
                    Icon icon = groupIcons.get(i);
                    icon.setY(y + row * mIconSize);
                    icon.setX(column * mIconSize);
                }

                // Rows are rounded up as in onMeasure. For example, 7 icons in 5 columns take
                // 2 rows, which advances y by 2 cells; an empty group takes none.
                y += (size / mColumns + (size % mColumns == 0 ? 0 : 1)) * mIconSize;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only Icon views register this listener in setIcons, so the cast holds.
        final Icon selected = (Icon) v;

        // With the indicator on, selection is single: all icons are cleared, then this one is
        // marked.
        if (showIndicator) {
            clear();
            selected.select(true);
        }

        if (onIconSelectListener != null) {
            UI.safeClick(new Runnable() {
                @Override
                public void run() {
                    // Reports position, which is the icon id, not the index in the grid.
                    onIconSelectListener.onSelect(selected.position);
                }
            });
        }
    }

    public static class Icon extends FrameLayout {

        private ImageView icon;
        private ImageView marker;

        /**
         * Both are set from the FinanceItemIcon id; position drives sorting and is what the click
         * reports.
         */
        int id = 0;
        int position = 0;
        boolean selected = false;

        static final Comparator<Icon> order = new Comparator<Icon>() {
            @Override
            public int compare(Icon lhs, Icon rhs) {
                return lhs.position - rhs.position;
            }
        };

        Icon(Context context, FinanceItemIcon icon) {
            super(context);
            inflate(context, R.layout.icon_for_element_selectable, this);
            this.icon = (ImageView) findViewById(R.id.icon);
            this.marker = (ImageView) findViewById(R.id.marker);

            id = icon.getId();
            position = id;
            this.icon.setImageResource(icon.getResId());
            select(false);
        }

        /**
         * Shows or hides the marker image to match the selected flag.
         */
        void select(boolean isSelected) {
            selected = isSelected;
            marker.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    private static class GroupNameLayout extends FrameLayout {

        private TextView name;
        private Group group;

        /**
         * Ascending by group id, which sets the top-to-bottom order of groups.
         */
        static final Comparator<GroupNameLayout> order = new Comparator<GroupNameLayout>() {
            @Override
            public int compare(GroupNameLayout lhs, GroupNameLayout rhs) {
                return lhs.group.getId() - rhs.group.getId();
            }
        };

        GroupNameLayout(Context context, Group group) {
            super(context);
            inflate(context, R.layout.grid_group_element_name, this);
            this.group = group;
            name = (TextView) findViewById(R.id.name);
            name.setTypeface(App.getMediumTypeface());
            name.setText(group.getName());
        }
    }
}
