/*
 * Lays out people and their finance items as a scrolling grid: each person occupies the first
 * column of one or more rows, and that person's item cells fill the remaining columns, wrapping
 * onto extra rows as needed. Item cells are grouped in personItemCellsMap by owner id string,
 * while hidden items that are not being shown wait in hiddenItemCells, detached from the view
 * tree. The add, update and delete methods move cells between these lists and attach or detach
 * views, and they keep each PersonCell's own item list in step through updatePersonIcon.
 * measureContent and onLayout then compute the content height and cell positions from the same
 * per-person lists. Subclasses supply the concrete cell types through getNewItemCell and
 * getNewPersonCell.
 */
package com.meldeza.pf.ui.workplace;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.ui.marker.AbsMarker;
import com.meldeza.common.ui.widgets.grids.ParallaxGrid;
import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.ItemAttr;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.FinanceItem;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.ui.widget.icons.AbsIconView;
import com.meldeza.pf.utils.ListHelper;
import com.meldeza.pf.utils.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class PersonParallaxGrid<I extends FinanceItem> extends ParallaxGrid {
    private static final String TAG = "PersonParallaxGrid";

    /**
     * When true, people with no item cells still get a row in measureContent and onLayout; it does
     * not itself trigger a relayout.
     */
    private boolean showEmptyPersons = false;
    /**
     * Chooses whether cells of hidden items sit in the owner's visible list or are parked in
     * hiddenItemCells.
     */
    private boolean showHiddenItemIcons = false;

    /**
     * Every added person, attached to the view tree or not; onLayout sorts this list in place, so
     * its order changes after layout.
     */
    private List<PersonCell<I>> personCells;
    private Map<String, List<ItemCell<I>>> personItemCellsMap;
    /**
     * Cells of hidden items held out of the view tree while showHiddenItemIcons is false; they
     * stay detached until re-shown or deleted.
     */
    private List<ItemCell<I>> hiddenItemCells;

    public PersonParallaxGrid(Context context) {
        super(context);

        personCells = new ArrayList<>();
        // Ячейки айтемов, сгруппированные по идентификатору персоны-владельца
        personItemCellsMap = new HashMap<>();
        hiddenItemCells = new ArrayList<>();
    }

    public void setShowEmptyPersons(boolean b) {
        showEmptyPersons = b;
    }

    /**
     * Changing the flag immediately moves cells between the hidden store and the visible lists.
     */
    public void setHiddenItemsVisibility(boolean b) {
        showHiddenItemIcons = b;
        requestUpdateGrid();
    }

    // ====== Методы работы со списком всех персон ====================================================

    private PersonCell<I> findPersonCell(UUID uuid) {
        // Compares by the UUID's string form and keeps scanning, so if several cells share an id
        // the last one wins; returns null when there is no match.
        PersonCell<I> cell = null;
        for (PersonCell<I> c : personCells)
            if (c.getPersonId().equals(uuid.toString()))
                cell = c;
        return cell;
    }

    /**
     * The person cell is only stored here, not attached as a view; it is attached once it gets
     * item cells. Adding the same person twice creates a second cell and replaces that person's
     * item list with a new empty one.
     */
    public void addPerson(Person person) {
        PersonCell<I> cell = getNewPersonCell();
        cell.setPerson(person);
        personCells.add(cell);
        personItemCellsMap.put(cell.getPersonId(), new ArrayList<>());
    }

    public void updPerson(Person person) {
        PersonCell<I> cell = findPersonCell(person.getId());
        if (cell != null) {
            cell.setPerson(person);
            // Relayout because the name and amounts may change the cell's size.
            cell.requestLayout();
        }
    }

    public void delPerson(Person person) {
        // Отключаем все вью айтемов персоны от родительского
        UUID personId = person.getId();
        // Item views must be detached before the map entry is dropped, otherwise they would remain
        // on screen with no list tracking them.
        List<ItemCell<I>> itemList = personItemCellsMap.get(personId.toString());
        if (itemList != null) {
            for (View view : itemList)
                removeView(view);
            personItemCellsMap.remove(personId.toString());
        }

        // сносим из отложенного хранилища скрытые айтемы этой персоны
        ListFilter.removeAll(hiddenItemCells, v -> v.getOwnerId().equals(personId.toString()));

        // сносим из родительского
        PersonCell<I> cell = findPersonCell(personId);
        if (cell != null) {
            removeView(cell);
            personCells.remove(cell);
        }
    }

    // ====== Методы работы с группами ========================================================

    public ItemCell<I> addItem(final I item) {
        ItemCell<I> cell = getNewItemCell();
        cell.setItem(item);

        // Найдем владельца айтема
        PersonCell<I> personCell = findPersonCell(item.getOwnerId());
        // The person cell is told about every item, hidden or not, so its summary includes hidden
        // items too.
        if (personCell != null)
            personCell.addItem(item);

        // При этом учитываем скрытость
        if (showHiddenItemIcons | (!item.isHidden())) {
            List<ItemCell<I>> itemList = personItemCellsMap.get(item.getOwnerId().toString());

            if (itemList != null) {
                itemList.add(cell);
                addView(cell);

                // Показываем ячейку персоны, как только у неё появились айтемы
                if (personCell != null && personCell.getParent() == null && itemList.size() > 0)
                    addView(personCell);
            }

        } else {
            hiddenItemCells.add(cell);
        }
        return cell;
    }

    /**
     * Reacts to an item change. The item may be newly hidden or shown again, may have moved to
     * another owner, or may simply have new data; the cell's current location (hidden store or a
     * visible list) decides which branch applies. beforeUpdatingPersonId is read from the cell
     * before setItem so the old owner is still known.
     */
    @SuppressWarnings("Convert2streamapi")
    public void updItem(I item) {
        if (item.isHidden()) {
            // Вариант 1 - нам сообщили о скрытии айтема - убираем его из списка
            ItemCell<I> cell = ListFilter.find(hiddenItemCells, v -> v.getItemId().equals(item.getId().toString()));
            if (cell != null) {
                // он уже был в скрытом списке - просто обновим данные
                UUID beforeUpdatingPersonId = UUID.fromString(cell.getOwnerId());
                cell.setItem(item);
                updatePersonIcon(beforeUpdatingPersonId, item);
                return;
            }

            // возможно, он был в одном из видимых списков группы
            List<ItemCell<I>> itemCellList = null;

            // Searches every owner's list because the item's owner may have changed since the cell
            // was placed.
            for (List<ItemCell<I>> curItemCellList : personItemCellsMap.values()) {
                if (curItemCellList == null)
                    continue;
                cell = ListFilter.find(curItemCellList, v -> v.getItemId().equals(item.getId().toString()));
                if (cell != null) {
                    itemCellList = curItemCellList;
                    break;
                }
            }

            if (cell != null) {
                UUID beforeUpdatingPersonId = UUID.fromString(cell.getOwnerId());
                cell.setItem(item);

                // Hidden items are not being shown, so the cell leaves the visible list, is
                // detached and is parked; the owner's cell may now be empty and so gets detached.
                if (!showHiddenItemIcons) {
                    itemCellList.remove(cell);
                    removeView(cell);
                    hiddenItemCells.add(cell);
                    updPersonIconVisibility();
                } else if (!beforeUpdatingPersonId.equals(item.getOwnerId())) {
                    itemCellList.remove(cell);
                    List<ItemCell<I>> p = personItemCellsMap.get(item.getOwnerId().toString());
                    if (p != null)
                        p.add(cell);
                    updPersonIconVisibility();
                }
                updatePersonIcon(beforeUpdatingPersonId, item);
            }
        } else {
            // Вариант 2 - нам сообщили об обновлении айтема - возможно, он уже в нужном списке

            ItemCell<I> cell = ListFilter.find(hiddenItemCells, v -> v.getItemId().equals(item.getId().toString()));
            if (cell != null) {
                // да, он скрытый - теперь надо его унести в нужный список
                UUID beforeUpdatingPersonId = UUID.fromString(cell.getOwnerId());
                cell.setItem(item);
                // cell.getOwnerId() is read after setItem, so this is the new owner's list. If
                // that owner is unknown, the cell stays in the hidden store.
                List<ItemCell<I>> itemCellList = personItemCellsMap.get(cell.getOwnerId());
                if (itemCellList != null) {
                    itemCellList.add(cell);
                    addView(cell);
                    hiddenItemCells.remove(cell);
                    updPersonIconVisibility();
                }

                // обновим маркеры владельцев
                updatePersonIcon(beforeUpdatingPersonId, item);
                return;
            }

            // ищем айтем в видимых списках
            List<ItemCell<I>> itemCellList = null;
            for (List<ItemCell<I>> curItemCellList : personItemCellsMap.values()) {
                if (curItemCellList == null)
                    continue;
                cell = ListFilter.find(curItemCellList, v -> v.getItemId().equals(item.getId().toString()));
                if (cell != null) {
                    itemCellList = curItemCellList;
                    break;
                }
            }

            if (cell != null) {
                UUID beforeUpdatingPersonId = UUID.fromString(cell.getOwnerId());
                cell.setItem(item);
                // Same owner means the cell already sits in the right list and only its data
                // changes.
                if (!beforeUpdatingPersonId.equals(item.getOwnerId())) {
                    // он живой, но переползает из ОДНОГО отображаемого списка в ДРУГОЙ отображаемый список
                    itemCellList.remove(cell);
                    List<ItemCell<I>> p = personItemCellsMap.get(item.getOwnerId().toString());
                    if (p != null)
                        p.add(cell);
                    updPersonIconVisibility();
                }
                updatePersonIcon(beforeUpdatingPersonId, item);
            }
        }
    }

    /**
     * Метод обновления значков. Он вызывается после обновления айтема, в том числе
     * при смене его владельца.
     * <p>
     * Если владелец сменился, айтем отцепляется от ячейки прежнего владельца
     * и добавляется в ячейку нового.
     */
    private void updatePersonIcon(UUID beforeUpdatingPersonId, I item) {
        if (item.getOwnerId().equals(beforeUpdatingPersonId)) {
            // Менялись параметры, но владелец не менялся - просто обновляем данные
            PersonCell<I> personCell = findPersonCell(item.getOwnerId());
            if (personCell != null)
                personCell.updItem(item);

        } else {
            // Айтем уходит от старого хозяина к новому
            PersonCell<I> personCell = findPersonCell(beforeUpdatingPersonId);
            if (personCell != null)
                personCell.delItem(item);

            personCell = findPersonCell(item.getOwnerId());
            if (personCell != null)
                personCell.addItem(item);
        }
    }

    /**
     * Finds the cell only in the list of the item's current owner, so the item object passed in
     * must carry the owner under which its cell is filed. The owner's cell is detached once its
     * list becomes empty.
     */
    public void delItem(I item) {
        PersonCell<I> personCell = findPersonCell(item.getOwnerId());
        if (personCell != null)
            personCell.delItem(item);

        List<ItemCell<I>> itemCellList = personItemCellsMap.get(item.getOwnerId().toString());
        if (itemCellList != null) {
            ItemCell<I> cell = ListFilter.find(itemCellList, v -> v.getItemId().equals(item.getId().toString()));
            if (cell != null) {
                itemCellList.remove(cell);
                removeView(cell);
            }
            if (personCell != null && personCell.getParent() != null && itemCellList.size() == 0)
                removeView(personCell);
        }

        // на всякий случай отцепим от списка скрытых
        ListFilter.removeAll(hiddenItemCells, v -> v.getItemId().equals(item.getId().toString()));
    }

    // ====== Блок методов обновления гридов ==========================================================

    private void requestUpdateGrid() {
        if (showHiddenItemIcons) {
            // когда показываем всех
            for (ItemCell<I> cell : hiddenItemCells) {
                // A parked cell whose owner has no list is lost when the store is cleared below.
                List<ItemCell<I>> itemList = personItemCellsMap.get(cell.getOwnerId());
                if (itemList != null) {
                    itemList.add(cell);
                    addView(cell);
                }
            }
            hiddenItemCells.clear();
        } else {
            // когда прячем скрытых айтемов
            for (List<ItemCell<I>> itemList : personItemCellsMap.values()) {
                // Cells are collected first and removed afterwards, because removing from itemList
                // while iterating it would throw ConcurrentModificationException.
                List<ItemCell<I>> removingList = new ArrayList<>();
                for (ItemCell<I> cell : itemList)
                    if (cell.isHiddenItem()) {
                        removeView(cell);
                        removingList.add(cell);
                    }
                itemList.removeAll(removingList);
                hiddenItemCells.addAll(removingList);
            }
        }
        updPersonIconVisibility();
    }

    // Метод отображения или скрытия раздела, без удаления из структуры ...
    private void updPersonIconVisibility() {
        for (String s : personItemCellsMap.keySet()) {
            // Map keys are person id strings produced by UUID.toString, so they parse back without
            // error.
            PersonCell<I> personCell = findPersonCell(UUID.fromString(s));
            if (personCell != null) {
                List<ItemCell<I>> itemList = personItemCellsMap.get(s);
                if (itemList != null) {
                    if (itemList.size() == 0 && personCell.getParent() != null)
                        removeView(personCell);

                    if (itemList.size() > 0 && personCell.getParent() == null)
                        addView(personCell);
                }
            }
        }
    }

    // ====== Блок методов размещения гридов ==========================================================

    @Override
    protected void measureContent(int containerWidth, int containerHeight) {
        // Размер контента - ширина контейнера и высота всех строк ячеек
        int cellHeight = getCellHeight();
        int rowCount = 0;
        int columnCount = getColumns();
        int itemCount = 0;

        // Iterates personCells in their current order, which is the order the last onLayout sorted
        // them into.
        for (PersonCell<I> personCell: personCells) {
            List<ItemCell<I>> itemList = personItemCellsMap.get(personCell.getPersonId());
            if (itemList == null)
                continue;

            int itemListSize = itemList.size();

            if (showEmptyPersons)
                // при условии показа пустых, если не распределено ни одного айтема, то показываем одну строку
                rowCount += (itemListSize == 0) ? 1 : (itemListSize - 1) / (columnCount - 1) + 1;

            else if (itemListSize > 0)
                // при условии отмены показа пустых, учитываем раздел, только если в нем есть айтем
                rowCount += (itemListSize - 1) / (columnCount - 1) + 1;

            else
                continue;

            // запоминаем количество айтемов последней учтенной персоны, чтобы понять - последняя строка кончилась или нет
            itemCount = itemListSize;
        }

        // Если последняя строка заполнена полностью - добавляем еще одну
        if (itemCount != 0 && itemCount % (columnCount - 1) == 0)
            rowCount += 1;
        // Content width equals the container width, so only vertical scrolling is possible.
        setContentSize(containerWidth, containerHeight, containerWidth, rowCount * cellHeight);

        // на случай, если объекты удалились
        if (getScrollY() > getScrollYMax())
            scrollTo(0, getScrollYMax());
    }

    /**
     * Uses the same row arithmetic as measureContent, but puts each person cell at column 0 of its
     * first row and items in columns 1 to columnCount. Persons and items are sorted by Cell.order
     * first; for person cells that order comes from getOrderId, the person's sort1.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getCellWidth();
        int cellHeight = getCellHeight();
        int columnCount = getColumns() - 1;
        int rowId = 0;

        // Сначала идет ячейка персоны, за ней в той же строке - её айтемы
        Collections.sort(personCells, Cell.order);

        for (PersonCell<I> personCell : personCells) {
            List<ItemCell<I>> itemList = personItemCellsMap.get(personCell.getPersonId());
            if (itemList == null)
                continue;
            Collections.sort(itemList, Cell.order);
            int itemCount = itemList.size();

            if (!showEmptyPersons && itemCount == 0)
                continue;

            personCell.layout(0, rowId * cellHeight, cellWidth, (rowId + 1) * cellHeight);

            for (int itemId = 0; itemId < itemCount; itemId++) {
                View view = itemList.get(itemId);
                // Example with 3 item columns: itemId 4 gives row 1 and column 4 - 3 + 1 = 2, i.e.
                // the second item column of the person's second row.
                int row = itemId / (columnCount);
                int column = itemId - row * (columnCount) + 1;
                view.layout(column * cellWidth, (rowId + row) * cellHeight, (column + 1) * cellWidth, (rowId + row + 1) * cellHeight);
            }
            // сдвигаем rowId на количество строк, занятых персоной и её айтемами
            rowId += 1 + ((itemCount == 0) ? 0 : (itemCount - 1) / (columnCount));
        }
    }

    // ====== Методы отображения состояния верстки ====================================================

    public Size getIconSize() {
        return new Size(getCellWidth(), getCellHeight());
    }

    /**
     * Factories let subclasses choose cell layouts and bindings; the grid only uses the base-class
     * API.
     */
    protected abstract ItemCell<I> getNewItemCell();
    protected abstract PersonCell<I> getNewPersonCell();

    // ====== Класс ячейки группы =====================================================================

    public static abstract class PersonCell<I> extends ParallaxGrid.Cell {
        private String personId;
        /**
         * Sort key for the grid row order, copied from the person in setPerson.
         */
        private int sort1;

        private View frame;
        private ImageView icon;
        private TextView name;
        private TextView amountLine1;
        private TextView amountLine2;
        private AbsMarker marker;
        private ImageView hiddenMarker;

        /**
         * Receives every item of the person, hidden ones included, as added through the grid's
         * addItem and updatePersonIcon.
         */
        protected final List<I> items;
        private ListHelper<I> itemsListHelper;

        private void cfgLayoutDefault(Context context) {
            inflate(context, R.layout.grid_cell_finance_item_person, this);

            frame = findViewById(R.id.frame);
            icon = findViewById(R.id.icon);
            name = findViewById(R.id.name);
            amountLine1 = findViewById(R.id.amountLine1);
            amountLine2 = findViewById(R.id.amountLine2);
            // marker is bound only by the default layout; in the account layout it stays null.
            marker = findViewById(R.id.marker);
            hiddenMarker = findViewById(R.id.is_hidden);

            Typeface typeface = App.getRegularTypeface();
            name.setTypeface(typeface);
            amountLine1.setTypeface(typeface);
            amountLine2.setTypeface(typeface);
        }

        private void cfgLayoutAccount(Context context) {
            inflate(context, R.layout.grid_cell_account_item_person, this);

            frame = findViewById(R.id.frame);
            icon = findViewById(R.id.icon);
            name = findViewById(R.id.name);
            amountLine1 = findViewById(R.id.amountLine1);
            amountLine2 = findViewById(R.id.amountLine2);
            hiddenMarker = findViewById(R.id.is_hidden);

            Typeface typeface = App.getRegularTypeface();
            name.setTypeface(typeface);
            amountLine1.setTypeface(typeface);
            amountLine2.setTypeface(typeface);
        }

        public PersonCell(Context context, int itemType) {
            super(context);

            if(itemType == 2)
                cfgLayoutAccount(context);
            else
                cfgLayoutDefault(context);

            items = new ArrayList<>();
            // Subclasses supply the helper that finds an item in the list for update and removal.
            itemsListHelper = cgfListHelper();
        }

        /**
         * Must be called before the cell is stored, because getPersonId and getOrderId read what
         * this sets.
         */
        public void setPerson(Person person) {
            name.setText(person.getName());
            icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
            personId = person.getId().toString();
            sort1 = person.getSort1();

            if (!person.isHidden()) {
                frame.setAlpha(1);
                hiddenMarker.setVisibility(View.GONE);
            } else {
                // Hidden persons are dimmed and flagged: "X" shows the visibility-off badge and
                // "D" the deleted badge; any other status leaves the previous image in place.
                frame.setAlpha(0.6f);
                hiddenMarker.setVisibility(View.VISIBLE);
                if (person.getHiddenStatus().equals("X"))
                    hiddenMarker.setImageResource(R.drawable.img_item_visibility_off);
                if (person.getHiddenStatus().equals("D"))
                    hiddenMarker.setImageResource(R.drawable.img_item_deleted);
            }
        }

        /**
         * Each change to the item list triggers update(), so the subclass's summary is recomputed
         * right away.
         */
        public void addItem(I item) {
            items.add(item);
            update();
        }

        public void updItem(I item) {
            itemsListHelper.updObjInList(items, item);
            update();
        }

        public void delItem(I item) {
            itemsListHelper.delObjFromList(items, item);
            update();
        }

        protected abstract void update();
        protected abstract ListHelper<I> cgfListHelper();

        public void setAmount1Text(String text) {
            amountLine1.setText(text);
        }

        public void setAmount1Text(String text, int color) {
            amountLine1.setText(text);
            amountLine1.setTextColor(color);
        }

        public void setAmount2Text(String text) {
            amountLine2.setText(text);
        }

        String getPersonId() {
            return personId;
        }

        @Override
        public int getOrderId() {
            return sort1;
        }
        public void setMarkerColor(int c) {
            marker.setColor(c);
        }

        public int getItemCount() {
            // items is final and set in the constructor, so this is always items.size().
            if (items == null)
                return 0;
            else
                return items.size();
        }
    }

    // ====== Класс ячейки айтема =====================================================================

    public static abstract class ItemCell<I> extends ParallaxGrid.Cell implements View.OnTouchListener {
        private TextView name;
        private TextView amountLine1;
        private TextView amountLine2;
        private ImageView currency;
        private View frame;
        private AbsIconView icon;
        private View iconView;
        private AbsMarker marker;
        private ImageView hiddenMarker;
        private View amountView;
        private View shadowView;

        private static final int SCROLL_IDLE = 0;
        private static final int SCROLL_RUN = 1;

        /**
         * Reset on every down event, so onStartDrag fires at most once per gesture.
         */
        private int scrollType = SCROLL_IDLE;

        private int itemType;

        public interface ItemCellCallback {
            void onStartDrag(ItemCell itemCell);
            void onLongPress(ItemCell itemCell);
            void onDoubleTap(ItemCell itemCell);
            void onSingleTap(ItemCell itemCell);
        }

        /**
         * Used by requestUpdateGrid to decide which visible cells get parked.
         */
        public abstract boolean isHiddenItem();
        /**
         * Owner id as a UUID string; the grid uses it as the key into its per-person lists and
         * parses it back into a UUID.
         */
        public abstract String getOwnerId();
        public abstract String getItemId();
        @ItemAttr.HiddenStatus
        public abstract String getItemHiddenStatus();
        public abstract void setItem(I item);

        public void setItemCellCallback(ItemCellCallback callback) {
            this.callback = callback;
        }

        private ItemCell.ItemCellCallback callback;

        /**
         * The layout is inflated before the detector is created and the listener attached, because
         * icon is only bound after inflation.
         */
        public ItemCell(Context context, int itemType) {
            super(context);

            this.itemType = itemType;

            if(itemType == 2)
                cfgLayoutAccount(context);
            else
                cfgLayoutDefault(context);

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                private boolean canScroll = false;

                // Returning true on down is required, otherwise the detector would not see the
                // rest of the gesture. A drag is only allowed when the press starts inside the
                // inner icon rectangle.
                @Override
                public boolean onDown(MotionEvent e) {
                    scrollType = SCROLL_IDLE;
                    canScroll = iconFrameRect.contains(e.getX(), e.getY());
                    return true;
                }

                // The first scroll of a gesture that started inside the icon rectangle switches to
                // SCROLL_RUN and starts a drag; later scroll events return false.
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (scrollType == SCROLL_IDLE && canScroll) {
                        scrollType = SCROLL_RUN;
                        if (callback != null) {
                            callback.onStartDrag(ItemCell.this);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (callback != null)
                        callback.onDoubleTap(ItemCell.this);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    icon.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    if (callback != null)
                        callback.onLongPress(ItemCell.this);
                }

                // Waits for the double-tap timeout, so a double tap does not also report two
                // single taps.
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (callback != null)
                        callback.onSingleTap(ItemCell.this);
                    return true;
                }
            });

            // Only the icon receives touches, which onTouch routes to the detector by view id.
            icon.setOnTouchListener(this);
            icon.setHapticFeedbackEnabled(true);
        }

        private void cfgLayoutDefault(Context context) {
            inflate(context, R.layout.grid_cell_finance_item, this);

            frame = findViewById(R.id.frame);
            icon = findViewById(R.id.icon);
            name = findViewById(R.id.name);
            amountLine1 = findViewById(R.id.amountLine1);
            amountLine2 = findViewById(R.id.amountLine2);
            currency = findViewById(R.id.currency);
            marker = findViewById(R.id.marker);
            hiddenMarker = findViewById(R.id.is_hidden);
            iconView = findViewById(R.id.icon_frame);
            shadowView = findViewById(R.id.shadow_image);
            amountView = findViewById(R.id.amount_layout);

            Typeface typeface = App.getRegularTypeface();
            name.setTypeface(typeface);
            amountLine1.setTypeface(typeface);
            amountLine2.setTypeface(typeface);

            // Конфигурация визуального оформления
            shadowView.setAlpha(0);
        }

        private void cfgLayoutAccount(Context context) {
            inflate(context, R.layout.grid_cell_account_item, this);

            frame = findViewById(R.id.frame);
            icon = findViewById(R.id.icon);
            name = findViewById(R.id.name);
            amountLine1 = findViewById(R.id.amountLine1);
            amountLine2 = findViewById(R.id.amountLine2);
            currency = findViewById(R.id.currency);
            hiddenMarker = findViewById(R.id.is_hidden);
            iconView = findViewById(R.id.icon_frame);
            shadowView = findViewById(R.id.shadow_image);
            amountView = findViewById(R.id.amount_layout);

            Typeface typeface = App.getRegularTypeface();
            name.setTypeface(typeface);
            amountLine1.setTypeface(typeface);
            amountLine2.setTypeface(typeface);

            // Конфигурация визуального оформления
            shadowView.setAlpha(0);
        }

        /**
         * No-op by default; subclasses may show the description.
         */
        public void setDescription(String text) {
            // по умолчанию описание не отображается
        }

        public void setName(String text) {
            name.setText(text);
            // The text goes to both the label and the icon view, whose icon can render it.
            icon.setText(text);
        }

        public void setIconResource(int resId) {
            icon.setImageResource(resId);
        }

        public void setAmount1Text(String text) {
            amountLine1.setText(text);
        }

        public void setAmount1Text(String text, int color) {
            amountLine1.setTextColor(color);
            amountLine1.setText(text);
        }

        public void setAmount2Text(String text) {
            amountLine2.setText(text);
        }

        public void setCurrency(int currencyId) {
            // Shows the round icon of the currency looked up by id.
            currency.setImageResource(Currency.get(currencyId).getRoundIconResource());
        }

        public void setCurrencyIconVisible(int visibility) {
            currency.setVisibility(visibility);
        }

        public void setMarkerColor(int c) {
            marker.setColor(c);
        }

        public void setIconAlpha(float v) {
            frame.setAlpha(v);
        }

        /**
         * Area where a drag may start, recomputed on each size change.
         */
        private RectF iconFrameRect = new RectF();

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // w / 8 is integer division before conversion to float, so w = 100 gives an inset of
            // 12, not 12.5; the rectangle keeps the middle three quarters in each direction.
            float p0 = w / 8;
            float p1 = h / 8;
            iconFrameRect.set(p0, p1, w - p0, h - p1);
        }

        /**
         * "D" and "X" show their badges and the empty status hides the marker; any other value
         * leaves the marker as it was.
         */
        protected void updHiddenMarker(@ItemAttr.HiddenStatus String hiddenStatus) {
            switch (hiddenStatus) {
                case "D":
                    hiddenMarker.setVisibility(VISIBLE);
                    hiddenMarker.setImageResource(R.drawable.img_item_deleted);
                    break;
                case "X":
                    hiddenMarker.setVisibility(VISIBLE);
                    hiddenMarker.setImageResource(R.drawable.img_item_visibility_off);
                    break;
                case "":
                    hiddenMarker.setVisibility(GONE);
                    break;
            }
        }

        private GestureDetector gestureDetector;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches from any view other than the icon are not consumed.
            switch (v.getId()) {
                case R.id.icon:
                    return gestureDetector.onTouchEvent(event);
                default:
                    return false;
            }
        }

        /**
         * The drag shadow is drawn from the icon view alone, not the whole cell.
         */
        public View.DragShadowBuilder getDragShadowBuilder() {
            return new DragShadowBuilder(icon);
        }

        /**
         * While dragging, the cell fades to its shadow image and dims text and amounts so the
         * dragged copy stands out; all four animations are reversed when the drag ends.
         */
        public void setDragState(boolean dragging) {
            if (dragging) {
                shadowView.animate().alpha(1).start();

                // Название приглушаем
                name.animate().alpha(0.3f).start();

                // Иконку убираем
                iconView.animate().alpha(0f).start();

                // Цифры приглушаем
                amountView.animate().alpha(0.3f).start();

            } else {
                shadowView.animate().alpha(0).start();

                // Возвращаем название
                name.animate().alpha(1).start();

                // Возвращаем иконку
                iconView.animate().alpha(1).start();

                // Возвращаем цифры
                amountView.animate().alpha(1).start();
            }
        }
    }
}
