/*
 * Walks the user through three choices on a pager that cannot be swiped: a grid of cost groups on
 * page 0, a grid of costs on page 1 and a person chooser on page 2. Each level is loaded through
 * CostModule on a new thread, and the result is handled on the main thread. Groups load when
 * onUserHasFocus runs, costs load when a group is tapped, and persons load when a cost is tapped.
 * The chosen costGroup and cost are kept in fields until the final callback receives them with the
 * person. Back steps one page back and clears the header, and on the lowest reachable page it
 * closes the dialog and reports a cancel.
 */
package com.meldeza.pf.dialogs.workflow.cost;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.base.ItemEx;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.pf.App;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.costs.CostHierarchyObject;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.CostModule;
import com.meldeza.pf.dialogs.abs.DialogEx;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.ui.adapters.ViewPageAdapter;
import com.meldeza.pf.ui.workplace.costs.ChoosePersonCostView;

import java.util.List;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Диалог выбора стоимости и частного лица
 */
public class GetPersonCostDialog extends DialogEx {

    /**
     * onPersonCostSelect fires just before the dialog is dismissed on a completed choice. onCancel
     * fires only when back is pressed on the lowest reachable page.
     */
    public interface Callback {
        void onPersonCostSelect(CostGroup group, Cost cost, Person person);
        void onCancel();
    }

    /**
     * Контроллер данных.
     */
    private MainContentController ctrl;
    private Callback callback;


    /**
     * Пейджер уровней выбора
     */
    private ViewPagerEx pager;

    /**
     * Минимальная позиция страницы, на которую можно вернуться
     */
    private int mMinPagePos = 0;

    /**
     * Сетка групп, отображаемая в пейджере
     */
    private GridView gridL1;

    /**
     * Сетка стоимостей, отображаемая в пейджере
     */
    private GridView gridL2;

    /**
     * Выбор частного клиента
     */
    private ChoosePersonCostView choosePersonCostView;

    /**
     * Адаптер страниц
     */
    private ViewPageAdapter viewPageAdapter;

    /**
     * Текущий id базы
     */
    private int curId = -1;


    private CostGridHierarchyAdapter<CostGroup> costGroupAdapter;

    private CostGridHierarchyAdapter<Cost> costAdapter;

    /**
     * name1 shows the chosen group and name2 the chosen cost, above the pager.
     */
    private TextView name1, name2;

    private ImageView icon;

    /**
     * A placeholder reported instead of a null group. It is also shown as the first group cell
     * when ungrouped costs exist.
     */
    private final CostGroup noGroup;

    /**
     * Stays null until a group is tapped, and stays null on the path where there are no groups.
     */
    private CostGroup costGroup;

    private Cost cost;

    private CostModule costModule;

    {
        // Instance initializers run after the Dialog super constructor, so getContext() is already
        // usable here.
        viewPageAdapter = new ViewPageAdapter();
        noGroup = new CostGroup(CostHelper.NOGROUP_ID, getContext().getString(R.string.without_group), null, -1, -1);
    }

    /**
     * Конструктор
     *
     * @param context  {@link Context}
     * @param themeRes {@link StyleRes}
     */
    public GetPersonCostDialog(@NonNull Context context, @StyleRes int themeRes, MainContentController ctrl, Callback callback) {
        super(context, themeRes);
        this.ctrl = ctrl;
        costModule = new CostModule(ctrl);
        this.callback = callback;
    }

    /**
     * Конструктор
     *
     * @param context {@link Context}
     */
    public GetPersonCostDialog(@NonNull Context context, MainContentController ctrl, Callback callback) {
        this(context, R.style.BaseDialogTheme, ctrl, callback);
    }

    /**
     * Установить текущую id базы
     *
     * @param curId текущая id базы
     */
    public void setCurId(int curId) {
        // Must be called before onUserHasFocus runs, because the level 1 query reads curId at that
        // moment.
        this.curId = curId;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_workflow_set_person_cost);
        pager = findViewById(R.id.pager);


        gridL1 = new GridView(getContext());
        gridL1.setNumColumns(4);
        gridL1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UI.btnClick(() -> {
                    // The item may be noGroup, in which case CostHelper.NOGROUP_ID is what the
                    // level 2 query receives.
                    CostGroup group = (CostGroup) parent.getAdapter().getItem(position);
                    costGroup = group;
                    setCostByCostGroupAndOpen(group.getId(), group.getName(), group.getIconId());
                });
            }
        });

        viewPageAdapter.addPage(gridL1);


        gridL2 = new GridView(getContext());
        gridL2.setNumColumns(4);
        gridL2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UI.btnClick(() -> {
                    Cost cost = (Cost) parent.getAdapter().getItem(position);
                    GetPersonCostDialog.this.cost = cost;
                    // The lambda's local cost shadows the field, so the field is named explicitly.
                    // The query is asynchronous, so name2 below is set before the result arrives.
                    costModule.getChoosePersonCostModel(GetPersonCostDialog.this.cost.getId())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SuccessSubscriber<CostModule.ChoosePersonCostModel>(OnErrorAction.Abort) {
                                @Override
                                public void onSuccess(CostModule.ChoosePersonCostModel result) {
                                    // With exactly one person, page 2 is skipped and that person
                                    // is reported at once. With any other count, including zero,
                                    // the chooser is filled and shown. If callback is null,
                                    // nothing happens and the dialog stays on page 1.
                                    if (result.getPersonCount() == 1) {
                                        if (callback != null){
                                            callback.onPersonCostSelect(costGroup == null ? noGroup : costGroup, GetPersonCostDialog.this.cost, result.getPerson1());
                                            dismiss();
                                        }
                                    } else {
                                        choosePersonCostView.cfgView(result.getPersonCosts(), result.getPersons());
                                        // Page 2 is the ChoosePersonCostView added third to the
                                        // adapter.
                                        pager.setCurrentItem(2);
                                    }
                                }
                            });

                    name2.setText(cost.getName());
                });
            }
        });

        viewPageAdapter.addPage(gridL2);

        choosePersonCostView = new ChoosePersonCostView(getContext());
        choosePersonCostView.setMaxItemRows(-1);
        choosePersonCostView.setOnPersonSelectListener(new ChoosePersonCostView.OnPersonSelectListener() {
            @Override
            public void onClick(Person person) {
                if (callback != null) {
                    callback.onPersonCostSelect(costGroup == null ? noGroup : costGroup,  cost, person);
                    dismiss();
                }
            }

            @Override
            public void onLongClick(UUID costId, String costName) {

            }
        });

        viewPageAdapter.addPage(choosePersonCostView);

        // Swiping is disabled, so pages change only through setCurrentItem calls here, and back is
        // handled in onBackPressed.
        pager.setPagingEnabled(false);
        pager.setAdapter(viewPageAdapter);

        icon = findViewById(R.id.icon);
        name1 = findViewById(R.id.name1);
        name2 = findViewById(R.id.name2);

        Typeface regFont = App.getRegularTypeface();
        name1.setTypeface(regFont);
        name2.setTypeface(regFont);
    }

    @Override
    public void onBackPressed() {
        // Example with mMinPagePos 0: on page 2, back goes to page 1 and clears name2. On page 1,
        // back goes to page 0, clears name1 and resets the icon. On page 0, back closes the
        // dialog. The costGroup and cost fields are not reset.
        int pos = pager.getCurrentItem();
        if (pos > mMinPagePos) {
            pager.setCurrentItem(pos - 1);
            if (pos == 2) {
                name2.setText("");
            }

            if (pos == 1) {
                name1.setText("");
                icon.setImageResource(R.drawable.icon_default);
            }

        } else {
            // Dialog.onBackPressed cancels the dialog when it is cancelable. onCancel is then
            // called regardless.
            super.onBackPressed();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    @Override
    protected void onUserHasFocus() {
        super.onUserHasFocus();
        // Each run of this hook builds a new adapter from a fresh query, replacing whatever the
        // grids showed before.
        costModule.getPersonCostDialogLevel1Model(curId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostModule.GetPersonCostDialogLevel1Model>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostModule.GetPersonCostDialogLevel1Model result) {

                        // Example: 3 groups and 2 ungrouped costs give 4 cells, with noGroup
                        // first. With 0 groups, page 0 is bypassed, the costs go straight to page
                        // 1, and mMinPagePos becomes 1.
                        if (result.getCostGroupCount() > 0) { // Есть группы?
                            List<CostGroup> costGroups = result.getCostGroups();
                            if (result.getCostCount() > 0) {
                                // Inserts into the list returned by the model, so noGroup becomes
                                // cell 0 of the group grid.
                                costGroups.add(0, noGroup);
                            }

                            costGroupAdapter = new CostGridHierarchyAdapter<CostGroup>(getContext(), costGroups) {
                                @Override
                                int getIconRes(int id) {
                                    return CostHelper.getInstance().getGroupIconById(id).getResId();
                                }
                            };
                            gridL1.setAdapter(costGroupAdapter);
                        } else {
                            costAdapter = new CostGridHierarchyAdapter<Cost>(getContext(), result.getCosts()) {
                                @Override
                                int getIconRes(int id) {
                                    return CostHelper.getInstance().getCostIconById(id).getResId();
                                }
                            };

                            icon.setImageResource(CostHelper.getInstance().getGroupIconById(-1).getResId());
                            name1.setText(getContext().getString(R.string.without_group));

                            gridL2.setAdapter(costAdapter);
                            // Jumps without the scroll animation, so the empty group page is never
                            // seen.
                            pager.setCurrentItem(1, false);
                            mMinPagePos = 1;
                        }
                    }
                });
    }

    /**
     * The header is updated at once. The cost grid and the switch to page 1 wait for the
     * asynchronous level 2 result.
     */
    private void setCostByCostGroupAndOpen(UUID id, String name, int iconId) {
        icon.setImageResource(CostHelper.getInstance().getGroupIconById(iconId).getResId());
        name1.setText(name);
        costModule.getPersonCostDialogLevel2Model(id, curId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SuccessSubscriber<CostModule.GetPersonCostDialogLevel2Model>(OnErrorAction.Abort) {
                    @Override
                    public void onSuccess(CostModule.GetPersonCostDialogLevel2Model result) {
                        costAdapter = new CostGridHierarchyAdapter<Cost>(getContext(), result.getCosts()) {
                            @Override
                            int getIconRes(int id) {
                                return CostHelper.getInstance().getCostIconById(id).getResId();
                            }
                        };
                        gridL2.setAdapter(costAdapter);
                        pager.setCurrentItem(1);
                    }
                });

    }

    /**
     * Shared grid adapter for groups and costs. Each anonymous subclass supplies getIconRes, which
     * maps an item's icon id to a drawable through the matching CostHelper lookup.
     */
    private static abstract class CostGridHierarchyAdapter<I extends CostHierarchyObject> extends BaseAdapter {

        private Context context;
        private Typeface tf = App.getRegularTypeface();
        private List<I> cells;

        CostGridHierarchyAdapter(Context context, List<I> cells) {
            this.context = context;
            this.cells = cells;
        }

        abstract int getIconRes(int id);

        @Override
        public int getCount() {
            // A null list shows an empty grid instead of throwing.
            return cells == null ? 0 : cells.size();
        }

        @Override
        public CostHierarchyObject getItem(int position) {
            return cells.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so ids cannot tell cells apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call; convertView is not reused.
            View localView = View.inflate(context, R.layout.cell_create_item_types_grid, null);
            TextView name = localView.findViewById(R.id.name);
            ImageView icon = localView.findViewById(R.id.icon);

            name.setTypeface(tf);


            CostHierarchyObject item = getItem(position);
            name.setText(item.getName());
            // Items whose id equals ItemEx.UNKNOWN_ID show the add-new drawable instead of an icon
            // lookup.
            icon.setImageResource(item.getId().equals(ItemEx.UNKNOWN_ID) ?
                    R.drawable.btn_add_new_item : getIconRes(item.getIconId()));
            return localView;
        }
    }
}
