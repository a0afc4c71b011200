/*
 * Shows one icon per person in a scrolling strip and lets the user filter costs by person or drop
 * a cost icon onto a person. setOrientation must run first: it builds the horizontal or vertical
 * scroll that every later add, update and delete uses. Person and cost events are routed to the
 * matching icon through a map keyed by the person id string. Each icon sums its person's costs
 * into two amount lines and a colour marker. Icon clicks toggle a shared selected-person filter,
 * and drags are reported through PersonPanelCallback.
 */
package com.meldeza.pf.ui.workplace.costs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.marker.AbsMarker;
import com.meldeza.common.ui.widgets.scrolls.HorizontalParallaxScroll;
import com.meldeza.common.ui.widgets.scrolls.ParallaxScroll;
import com.meldeza.common.ui.widgets.scrolls.VerticalParallaxScroll;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.controller.plugins.FinancePlugin;
import com.meldeza.pf.helpers.FormatHelper;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class MultiPersonPanel extends FrameLayout
        implements View.OnClickListener {

    private ParallaxScroll scroll;
    /**
     * Minimum cell sizes passed to the scroll. They are only set by the (Context, int, int)
     * constructor, so setOrientation must run after it.
     */
    private int MIN_ICON_WIDTH;
    private int MIN_ICON_HEIGHT;

    private PersonPanelCallback callback;

    /**
     * Keyed by the person's UUID as a string, so lookups by person id and by a cost's owner id hit
     * the same entry.
     */
    private final Map<String, PersonIcon> personIconsMap = new HashMap<>(4);

    /**
     * Person currently used as the cost filter; null means no filter.
     */
    private UUID personId;
    private int orientation;

    private int iconWidth;
    private int iconHeight;
    private FrameLayout arrowPrev;
    private FrameLayout arrowNext;
    private int arrowSize;

    public MultiPersonPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the icon sizes and arrow size after chaining to the other constructors, so these values
     * exist before setOrientation reads them.
     */
    MultiPersonPanel(Context context, int minIconWidth, int minIconHeight) {
        this(context, null);

        MIN_ICON_WIDTH = minIconWidth;
        MIN_ICON_HEIGHT = minIconHeight;
        arrowSize = Utils.dpToPx(8);
    }

    public MultiPersonPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    void setCallback(PersonPanelCallback callback) {
        this.callback = callback;
    }

    public int getPersonIconCount() {
        return personIconsMap.size();
    }

    public UUID getPerson1Id() {
        // Returns an id only when exactly one person icon exists, e.g. one icon gives its person's
        // id and two icons give null. The string key is parsed back into a UUID.
        return personIconsMap.size() == 1 ? UUID.fromString((String) personIconsMap.keySet().toArray()[0]) : null;
    }

    /**
     * Rebuilds all child views for the given orientation: non-zero gives a horizontal strip, zero
     * gives a vertical one. removeAllViews drops the old scroll, so icons added before this call
     * are no longer shown.
     */
    public void setOrientation(int orientation) {

        removeAllViews();

        this.orientation = orientation;
        // Horizontal layout: arrow bars sit at the left and right edges and are full height. The
        // divider is a 1dp line along the top.
        if (orientation != 0){

            arrowPrev = new FrameLayout(getContext());
            arrowPrev.setBackgroundColor(Color.parseColor("#AAAAAA"));

            arrowNext = new FrameLayout(getContext());
            arrowNext.setBackgroundColor(Color.parseColor("#AAAAAA"));


            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(arrowSize, FrameLayout.LayoutParams.MATCH_PARENT);
            params1.gravity = Gravity.LEFT;
            arrowPrev.setLayoutParams(params1);
            // Arrow bars start fully transparent.
            arrowPrev.setAlpha(0.0f);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(arrowSize, FrameLayout.LayoutParams.MATCH_PARENT);
            params2.gravity = Gravity.RIGHT;
            arrowNext.setLayoutParams(params2);
            arrowNext.setAlpha(0.0f);


            HorizontalParallaxScroll hps = new HorizontalParallaxScroll(getContext());
            // The minimum cell size follows the scroll axis: width for horizontal, height for
            // vertical.
            hps.setMinCellSize(MIN_ICON_WIDTH);
            hps.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            scroll = hps;
            // Added in this order so the arrows and divider draw above the scroll.
            addView(scroll);
            addView(arrowPrev);
            addView(arrowNext);


            FrameLayout divider = new FrameLayout(getContext());
            divider.setBackgroundColor(getResources().getColor(R.color.costViewPersonPanelDivider));
            divider.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(1)));
            addView(divider);

        }else {

            // Vertical layout: arrow bars sit at the top and bottom and are full width. The
            // divider is a 1dp line on the right edge.
            arrowPrev = new FrameLayout(getContext());
            arrowPrev.setBackgroundColor(Color.parseColor("#AAAAAA"));

            arrowNext = new FrameLayout(getContext());
            arrowNext.setBackgroundColor(Color.parseColor("#AAAAAA"));

            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, arrowSize);
            params1.gravity = Gravity.TOP;
            arrowPrev.setLayoutParams(params1);
            arrowPrev.setAlpha(0.0f);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, arrowSize);
            params2.gravity = Gravity.BOTTOM;
            arrowNext.setLayoutParams(params2);
            arrowNext.setAlpha(0.0f);


            VerticalParallaxScroll vps = new VerticalParallaxScroll(getContext());
            vps.setMinCellSize(MIN_ICON_HEIGHT);
            vps.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            scroll = vps;
            addView(scroll);
            addView(arrowPrev);
            addView(arrowNext);

            FrameLayout divider = new FrameLayout(getContext());
            divider.setBackgroundColor(getResources().getColor(R.color.costViewPersonPanelDivider));
            FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(Utils.dpToPx(1), FrameLayout.LayoutParams.MATCH_PARENT);
            params3.gravity = Gravity.RIGHT;
            divider.setLayoutParams(params3);
            addView(divider);

        }

    }

    /**
     * Adds icons in list order. A person with no entry in personCostsMap gets an icon with no
     * costs, which shows zero totals.
     */
    void setPersonsAndPersonCosts(List<Person> persons, Map<UUID, List<PersonCost>> personCostsMap) {

        for (Person person : persons) {
            addPersonAndHisCost(person, personCostsMap.get(person.getId()));
        }
    }

    /**
     * Creates the icon, shows it in the current scroll and registers it in the map. This panel
     * becomes the icon's click listener, which is why onClick can cast every clicked view to
     * PersonIcon.
     */
    private void addPersonAndHisCost(Person person, List<PersonCost> personCosts) {

        PersonIcon personIcon = new PersonIcon(getContext());
        personIcon.setPerson(person);
        personIcon.setOnClickListener(this);

        if (personCosts != null) {
            personIcon.setPersonCosts(personCosts);
        }

        scroll.addView(personIcon);

        personIconsMap.put(person.getId().toString(), personIcon);
    }

    public void addPerson(Person person) {
        addPersonAndHisCost(person, null);
    }

    /**
     * Updates of persons that have no icon are ignored. The same holds for the cost methods below,
     * which look up the icon by the cost's owner id.
     */
    public void updPerson(Person person) {
        PersonIcon personIcon = personIconsMap.get(person.getId().toString());
        if (personIcon != null) {
            personIcon.setPerson(person);
        }
    }

    /**
     * Removes the icon from both the scroll and the map so later cost events for this person are
     * ignored.
     */
    public void delPerson(Person person) {
        PersonIcon personIcon = personIconsMap.get(person.getId().toString());
        if (personIcon != null) {
            scroll.removeView(personIcon);
            personIconsMap.remove(person.getId().toString());
        }
    }

    public void addPersonCost(PersonCost cost) {
        PersonIcon personIcon = personIconsMap.get(cost.getOwnerId().toString());
        if (personIcon != null) {
            personIcon.addPersonCost(cost);
        }
    }

    public void updPersonCost(PersonCost cost) {
        PersonIcon personIcon = personIconsMap.get(cost.getOwnerId().toString());
        if (personIcon != null) {
            personIcon.updPersonCost(cost);
        }
    }

    public void delPersonCost(PersonCost cost) {
        PersonIcon personIcon = personIconsMap.get(cost.getOwnerId().toString());
        if (personIcon != null) {
            personIcon.delPersonCost(cost);
        }
    }

    /**
     * Clears the selection on every icon and reports a null person id to the callback.
     */
    public void resetFilter() {
        personId = null;
        for (PersonIcon personIcon : personIconsMap.values()) {
            personIcon.setActive(false);
        }

        if (callback != null) {
            callback.onPersonIconPressed(personId);
        }
    }

    /**
     * Toggles the filter. Example: with A selected, pressing A gives null and pressing B gives B.
     * The callback is told before the icons' active markers are refreshed, so only the selected
     * icon ends up marked.
     */
    private void updFilter(PersonIcon sender) {
        UUID pressedPersonId = sender.getPersonId();

        // Pressing the already selected person clears the filter
        personId = personId != null && personId.equals(pressedPersonId) ? null : pressedPersonId;

        if (callback != null) {
            callback.onPersonIconPressed(personId);
        }

        for (PersonIcon personIcon : personIconsMap.values()) {
            personIcon.setActive(personId!=null&&personId.equals(personIcon.personId));
        }

    }

    @Override
    public void onClick(View v) {
        PersonIcon clickedIcon = ((PersonIcon) v);
        UI.btnClick(()->updFilter(clickedIcon));
    }

    /**
     * A scroll cell for one person: photo, name, fact total, month plan total and a marker
     * coloured by plan versus fact. It is also a drop target for dragged cost icons.
     */
    private class PersonIcon extends ParallaxScroll.Cell
            implements View.OnDragListener {
        private final Format amountFormat = FormatHelper.get("BaseCurrencyFormat");

        private TextView name;
        private ImageView icon;
        private TextView amountLine1;
        private TextView amountLine2;
        private View activeMarker;
        private AbsMarker marker;
        private ImageView hiddenMarker;
        private View iconFrame;

        private UUID personId;
        /**
         * Person sort value used by getOrderId.
         */
        private int position = 0;
        private boolean hidden = false;
        private List<PersonCost> personCosts;

        /**
         * Cost and target person recorded on drop; they are read and cleared when the drag ends.
         */
        private UUID transCostId;
        private UUID transPersonId;
        private final int scaleDuration = 50;
        private final float scaleValue = 1.2f;
        private final int positiveColor;
        private final int negativeColor;
        private final int defaultColor;

        /**
         * Clip label of the current drag. It is set at drag start and reset to "Drag.Nothing" at
         * drag end.
         */
        private String iconDragAction = "Drag.Nothing";

        private ListHelper<PersonCost> costListHelper;

        public PersonIcon(Context context) {
            super(context);

            positiveColor = getContext().getResources().getColor(R.color.positiveValueTextColor);
            negativeColor = getContext().getResources().getColor(R.color.negativeValueTextColor);
            defaultColor = Color.parseColor("#cccccc");

            inflate(context, R.layout.grid_cell_cost_item_person, this);

            name = (TextView) findViewById(R.id.name);
            icon = (ImageView) findViewById(R.id.icon);
            amountLine1 = (TextView) findViewById(R.id.amountLine1);
            amountLine2 = (TextView) findViewById(R.id.amountLine2);
            activeMarker = findViewById(R.id.active_marker);
            marker = (AbsMarker) findViewById(R.id.marker);
            hiddenMarker = (ImageView) findViewById(R.id.is_hidden);
            iconFrame = findViewById(R.id.icon_frame);

            Typeface regularTypeface = App.getRegularTypeface();
            name.setTypeface(regularTypeface);
            amountLine1.setTypeface(regularTypeface);
            amountLine2.setTypeface(regularTypeface);

            setOnDragListener(this);

            // Matches costs by id and copies the fact and plan amounts onto the object already in
            // the list, so updates change that object in place.
            costListHelper = new ListHelper<PersonCost>() {
                @Override
                public void update(PersonCost obj, PersonCost sample) {
                    obj.setFactAmount(sample.getFactAmount());
                    obj.setPlanAmounts(sample.getMonthPlanAmount(), sample.getCurPlanAmount());
                }

                @Override
                public boolean match(PersonCost obj, PersonCost sample) {
                    return obj.getId().equals(sample.getId());
                }
            };
        }

        public void setPerson(Person person) {
            personId = person.getId();
            position = person.getSort1();
            hidden = person.isHidden();

            name.setText(person.getName());
            icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));

            float alpha;

            // Hidden persons are drawn at 0.6 alpha with a marker. Status "X" shows the
            // visibility-off image and "D" shows the deleted image. Any other status keeps the
            // marker's current image.
            if (!person.isHidden()) {
                hiddenMarker.setVisibility(View.GONE);
                alpha = 1.0f;
            } else {
                hiddenMarker.setVisibility(View.VISIBLE);
                if (person.getHiddenStatus().equals("X")) {
                    hiddenMarker.setImageResource(R.drawable.img_item_visibility_off);
                }
                if (person.getHiddenStatus().equals("D")) {
                    hiddenMarker.setImageResource(R.drawable.img_item_deleted);
                }
                alpha = 0.6f;
            }
            setAlpha(alpha);

        }

        public UUID getPersonId() {
            return personId;
        }

        public void setPersonCosts(List<PersonCost> personCosts) {
            this.personCosts = personCosts;
            update();
        }

        /**
         * Creates the list on demand, since icons added through addPerson start with no cost list.
         */
        void addPersonCost(PersonCost cost) {
            if (personCosts == null) {
                personCosts = new ArrayList<>();
            }
            personCosts.add(cost);
            update();
        }

        void updPersonCost(PersonCost cost) {
            costListHelper.updObjInList(personCosts, cost);
            update();
        }

        void delPersonCost(PersonCost cost) {
            costListHelper.delObjFromList(personCosts, cost);
            update();
        }

        /**
         * Recomputes all three totals from the full list after each change. amountLine1 shows the
         * fact total, and amountLine2 shows the month plan total, or stays blank when it is zero.
         */
        private void update() {

            BigDecimal totalFact = BigDecimal.ZERO;
            BigDecimal totalMonthPlan = BigDecimal.ZERO;
            BigDecimal totalCurPlan = BigDecimal.ZERO;

            if (personCosts != null) {
                for (PersonCost cost : personCosts) {
                    totalFact = totalFact.add(cost.getFactAmount().getValue(1));
                    totalMonthPlan = totalMonthPlan.add(cost.getMonthPlanAmount().getValue(1));
                    totalCurPlan = totalCurPlan.add(cost.getCurPlanAmount().getValue(1));
                }
            }

            amountLine1.setText(amountFormat.format(totalFact));
            if (totalMonthPlan.compareTo(BigDecimal.ZERO) == 0) {
                amountLine2.setText("");
            } else {
                // showing Month Plan if it is available
                amountLine2.setText(amountFormat.format(totalMonthPlan));
            }

            float value = FinancePlugin.deltaPlanFact(totalCurPlan, totalFact);
            // The marker colour uses a ±5 band on the plan/fact delta. For example, 7 gives
            // negativeColor, -6 gives positiveColor and 3 gives defaultColor.
            int color = value >= 5.0f ? negativeColor : value <= -5.0f ? positiveColor : defaultColor;
            marker.setColor(color);
        }

        // Hidden persons are ordered after the visible ones
        @Override
        public int getOrderId() {
            // Example: a hidden person with sort 2 gets 1002, while a visible person with sort 999
            // gets 999.
            return position + (hidden ? 1000 : 0);
        }

        void setActive(boolean active) {
            activeMarker.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            // Only drags labelled "DragCostIcon" are accepted at start. Returning false for other
            // labels means this icon receives no further events for that drag.
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    iconDragAction = event.getClipDescription().getLabel().toString();
                    return iconDragAction.equals("DragCostIcon");
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Enlarges the icon frame by 1.2 while a drag hovers over it, and restores it
                    // on exit.
                    iconFrame.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(scaleDuration).start();
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    iconFrame.animate().scaleX(1f).scaleY(1f).setDuration(scaleDuration).start();
                    return true;
                case DragEvent.ACTION_DROP:
                    App.SystemLog("personId: " + ((PersonIcon) v).getPersonId());
                    // The cost id is taken from the first clip item's text. The frame scale is
                    // reset directly because no exit event is expected after a drop.
                    transCostId = UUID.fromString(event.getClipData().getItemAt(0).getText().toString());
                    transPersonId = personId;

                    iconFrame.setScaleX(1f);
                    iconFrame.setScaleY(1f);
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Every accepting icon receives ENDED, but only the icon that took the drop
                    // has transPersonId set, so the callback fires once, and only for a successful
                    // drop. The state is then cleared for the next drag.
                    if (event.getResult() & transPersonId != null & iconDragAction.equals("DragCostIcon") & callback != null) {
                        callback.onDragCostToPerson(transCostId, transPersonId);
                    }
                    transCostId = null;
                    transPersonId = null;
                    iconDragAction = "Drag.Nothing";
                    return false;
            }
            return false;
        }
    }

    public interface PersonPanelCallback {
        void onDragCostToPerson(UUID costId, UUID targetPersonId);

        void onPersonIconPressed(UUID personId);
    }

    public void hideArrowsIfNeed(){
    }

    public void showArrowsIfNeed(){
    }
}
