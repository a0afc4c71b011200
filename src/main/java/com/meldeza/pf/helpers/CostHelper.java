/*
 * Holds the app's built-in expense catalogue as a lazily created singleton. It keeps fixed id
 * strings for default groups and items, lists of group and item records read from parallel
 * resource arrays, and two tables of icons keyed by integer id. Callers get the instance with
 * getInstance() and must call init(Context) before any getter, because every instance field starts
 * null and init fills them in turn: group records, item records, item icons with their per-group
 * lists, then group icons. After that, icon getters index the sparse arrays, and element getters
 * scan the loaded lists through ListFilter with an anonymous match predicate. Several getters hand
 * out the internal collections themselves, so callers share that state with the helper.
 */
package com.meldeza.pf.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.meldeza.common.util.ListFilter;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.costs.CostElement;
import com.meldeza.pf.app.costs.CostGroupElement;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.app.finance.IconColorGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The class is final and its constructor is private, so the object created by getInstance() is the
 * only instance there can be.
 */
public final class CostHelper {

    /**
     * Both sentinel ids are UUID objects, unlike the String constants below. Pass them to the UUID
     * overloads or compare them with equals against a UUID, because a String id never equals a
     * UUID.
     */
    public static final UUID INDEFINITE_GROUP = UUID.fromString("00000000-0000-0000-0000-00000000ffff");
    public static final UUID NOGROUP_ID = UUID.fromString("00000000-0000-0000-0000-fffffffffff0");

    /**
     * Default group ids are kept as strings. They match CostGroupElement ids only through
     * getCostGroupElement(String), which compares against UUID.toString(), so they have to stay in
     * canonical lowercase form.
     */
    public static final String COST_GROUP_FOOD_ID           = "00000000-0000-0000-0000-000000000001";
    public static final String COST_GROUP_UTILITIES_ID      = "00000000-0000-0000-0000-000000000002";
    public static final String COST_GROUP_TELEKOM_ID        = "00000000-0000-0000-0000-000000000003";
    public static final String COST_GROUP_RELAX_ID          = "00000000-0000-0000-0000-000000000004";
    public static final String COST_GROUP_PRESENTS_ID       = "00000000-0000-0000-0000-000000000005";
    public static final String COST_GROUP_HOLIDAY_ID        = "00000000-0000-0000-0000-000000000006";
    public static final String COST_GROUP_BAD_HABITS_ID     = "00000000-0000-0000-0000-000000000007";
    public static final String COST_GROUP_LOOK_ID           = "00000000-0000-0000-0000-000000000008";
    public static final String COST_GROUP_CAR_ID            = "00000000-0000-0000-0000-000000000009";
    public static final String COST_GROUP_TRANSPORT_ID      = "00000000-0000-0000-0000-000000000010";
    public static final String COST_GROUP_FLAT_ID           = "00000000-0000-0000-0000-000000000011";
    public static final String COST_GROUP_MEDICINE_ID       = "00000000-0000-0000-0000-000000000012";
    public static final String COST_GROUP_EDUCATION_ID      = "00000000-0000-0000-0000-000000000013";
    public static final String COST_GROUP_PETS_ID           = "00000000-0000-0000-0000-000000000014";
    public static final String COST_GROUP_CHARITY_ID        = "00000000-0000-0000-0000-000000000015";
    public static final String COST_GROUP_OTHER_ID          = "00000000-0000-0000-0000-000000000016";

    /**
     * Item ids share the same value range as the group ids. For example, COST_LUNCH_ID and
     * COST_GROUP_FOOD_ID hold the same string, so an id string alone does not tell which list it
     * belongs to. Look items up with getCostElement and groups with getCostGroupElement.
     */
    public static final String COST_LUNCH_ID            = "00000000-0000-0000-0000-000000000001";
    public static final String COST_PRODUCTS_ID         = "00000000-0000-0000-0000-000000000002";

    public static final String COST_KV_PLATA_ID         = "00000000-0000-0000-0000-000000000004";
    public static final String COST_E_ENERGIYA_ID       = "00000000-0000-0000-0000-000000000005";
    public static final String COST_GAZ_ID              = "00000000-0000-0000-0000-000000000006";
    public static final String COST_VODA_ID             = "00000000-0000-0000-0000-000000000007";
    public static final String COST_OTOPLENIE_ID        = "00000000-0000-0000-0000-000000000008";

    /**
     * The values here run downward and are not in declaration order. Lookups match whole strings,
     * so the declaration order has no effect.
     */
    public static final String COST_CELL_PHONE_ID       = "00000000-0000-0000-0000-000000000014";
    public static final String COST_TV_ID               = "00000000-0000-0000-0000-000000000013";
    public static final String COST_INTERNET_ID         = "00000000-0000-0000-0000-000000000012";

    public static final String COST_RESTORAN_ID         = "00000000-0000-0000-0000-000000000018";
    public static final String COST_FILM_ID             = "00000000-0000-0000-0000-000000000020";
    public static final String COST_POKET_MONEY_ID      = "00000000-0000-0000-0000-000000000021";
    public static final String COST_NIGHT_CLUB_ID       = "00000000-0000-0000-0000-000000000025";

    public static final String COST_PRESENTS_ID         = "00000000-0000-0000-0000-000000000032";
    public static final String COST_HOLIDAY_ID          = "00000000-0000-0000-0000-000000000033";

    public static final String COST_SIGARETS_ID         = "00000000-0000-0000-0000-000000000041";
    public static final String COST_ALCHOGOL_ID         = "00000000-0000-0000-0000-000000000040";

    public static final String COST_DRESS_ID            = "00000000-0000-0000-0000-000000000043";
    public static final String COST_KOSMETICS_ID        = "00000000-0000-0000-0000-000000000042";
    public static final String COST_SALON_ID            = "00000000-0000-0000-0000-000000000048";
    public static final String COST_SPORT_ID            = "00000000-0000-0000-0000-000000000056";

    public static final String COST_CAR_CLEAN_ID        = "00000000-0000-0000-0000-000000000057";
    public static final String COST_CAR_GAS_ID          = "00000000-0000-0000-0000-000000000058";
    public static final String COST_CAR_PARK_ID         = "00000000-0000-0000-0000-000000000059";
    public static final String COST_TRANSPORT_ID        = "00000000-0000-0000-0000-000000000069";
    public static final String COST_TAXI_ID             = "00000000-0000-0000-0000-000000000068";

    public static final String COST_DECOR_ID            = "00000000-0000-0000-0000-000000000076";
    public static final String COST_PROM_TOVAR_ID       = "00000000-0000-0000-0000-000000000077";
    public static final String COST_OTHER_TOVAR_ID      = "00000000-0000-0000-0000-000000000078";

    public static final String COST_DRAGS_ID            = "00000000-0000-0000-0000-000000000086";

    public static final String COST_SCHOOL_ID           = "00000000-0000-0000-0000-000000000096";
    public static final String COST_LESSON_ID           = "00000000-0000-0000-0000-000000000094";

    public static final String COST_PETS_FOOD_ID        = "00000000-0000-0000-0000-000000000102";
    public static final String COST_PETS_TOILET_ID      = "00000000-0000-0000-0000-000000000103";
    public static final String COST_PETS_OTHER_ID       = "00000000-0000-0000-0000-000000000108";

    /**
     * These are ordinary item id strings, looked up the same way as the ones above. Nothing in
     * this class gives them special handling.
     */
    public static final String NO_GROUP_COST_FOOD_ID            = "00000000-0000-0000-0000-000000000111";
    public static final String NO_GROUP_COST_UTILITIES_ID       = "00000000-0000-0000-0000-000000000112";
    public static final String NO_GROUP_COST_TELEKOM_ID         = "00000000-0000-0000-0000-000000000113";
    public static final String NO_GROUP_COST_RELAX_ID           = "00000000-0000-0000-0000-000000000114";
    public static final String NO_GROUP_COST_PRESENTS_ID        = "00000000-0000-0000-0000-000000000115";
    public static final String NO_GROUP_COST_HOLIDAY_ID         = "00000000-0000-0000-0000-000000000116";
    public static final String NO_GROUP_COST_BAD_HABITS_ID      = "00000000-0000-0000-0000-000000000117";
    public static final String NO_GROUP_COST_LOOK_ID            = "00000000-0000-0000-0000-000000000118";
    public static final String NO_GROUP_COST_CAR_ID             = "00000000-0000-0000-0000-000000000119";
    public static final String NO_GROUP_COST_TRANSPORT_ID       = "00000000-0000-0000-0000-000000000120";
    public static final String NO_GROUP_COST_FLAT_ID            = "00000000-0000-0000-0000-000000000121";
    public static final String NO_GROUP_COST_MEDICINE_ID        = "00000000-0000-0000-0000-000000000122";
    public static final String NO_GROUP_COST_EDUCATION_ID       = "00000000-0000-0000-0000-000000000123";
    public static final String NO_GROUP_COST_PETS_ID            = "00000000-0000-0000-0000-000000000124";
    public static final String NO_GROUP_COST_OTHER_ID           = "00000000-0000-0000-0000-000000000127";

//  Icons
    private SparseArray<FinanceItemIcon> mIcons;
    /**
     * Group icons are keyed by icon id. Their keys overlap with the item icon table (0 to 16, 34
     * and 98), so the id alone does not pick the table: use getGroupIconById for groups and
     * getCostIconById for items.
     */
    private SparseArray<FinanceItemIcon> mGroupIcons;
    /**
     * initIcons builds this map from entries taken out of mIcons, so it holds the same
     * FinanceItemIcon objects rather than copies. The keys are Group objects created there, and
     * finding an entry with a newly built Group depends on Group's equals and hashCode.
     */
    private Map<Group, List<FinanceItemIcon>> mIconsByGroupMap;

    /**
     * Both lists stay null until init runs. Each init call replaces them with new lists, and they
     * keep the order of the resource arrays they were read from.
     */
    private List<CostElement> costElements;
    private List<CostGroupElement> costGroupElements;

    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to other threads, not a half-built one.
     */
    private static volatile CostHelper instance;
    /**
     * Uses double-checked locking. The unsynchronized first check keeps later calls lock-free, and
     * the second check inside the lock stops two threads that both saw null from each creating an
     * object. Copying into a local means the volatile field is read only once on the fast path.
     * The object returned holds no data until init(Context) has run.
     */
    public static CostHelper getInstance() {
        CostHelper currInstance = instance;
        if (currInstance == null) {
            synchronized (CostHelper.class) {
                currInstance = instance;
                if (currInstance == null) {
                    // The local and the field are assigned together, so the value returned below
                    // is the same object that other threads will read from the field.
                    instance = currInstance = new CostHelper();
                }
            }
        }
        return currInstance;
    }

    /**
     * Each step fills its own field and none reads another's output, but all four must finish
     * before any getter is used. Calling init again rebuilds every collection from scratch, while
     * lists and maps handed out earlier still point at the old data. The resource arrays come from
     * the given context, but initIcons takes group names from App.getInstance(), so the App
     * instance must already exist.
     */
    public void init(Context context) {
        initCostGroupElements(context);
        initCostElements(context);
        initIcons();
        initGroupIcons();
    }

    /**
     * Nothing is loaded here because the resources need a Context, and getInstance takes none.
     */
    private CostHelper() {
    }

    /**
     * Builds one CostGroupElement per index from four parallel resource arrays, where index i of
     * each array describes the same group. The count comes from the uuid array, so a shorter
     * companion array throws ArrayIndexOutOfBoundsException, and a malformed uuid makes
     * UUID.fromString throw IllegalArgumentException. In either case costGroupElements is left
     * partly filled. Example: with three uuids, elements 0, 1 and 2 take names[0..2], icons[0..2]
     * and sorts[0..2].
     */
    private void initCostGroupElements(Context context) {
        String[] uuids          = context.getResources().getStringArray(R.array.default_cost_group_element_uuid);
        String[] names          = context.getResources().getStringArray(R.array.default_cost_group_element_name);
        int[] icons             = context.getResources().getIntArray(R.array.default_cost_group_element_icon);
        int[] sorts             = context.getResources().getIntArray(R.array.default_cost_group_element_sort1);
        // The field is assigned before the loop, so a failure partway through leaves a shorter
        // list in place rather than the old one.
        costGroupElements = new ArrayList<CostGroupElement>();

        // The array length is read once. The list order follows the resource order, and
        // getCostGroupElements returns it unchanged.
        for(int i = 0, size = uuids.length; i < size; i++)
            costGroupElements.add(new CostGroupElement(UUID.fromString(uuids[i]), names[i], icons[i], sorts[i]));
    }

    /**
     * Uses the same parallel-array scheme as initCostGroupElements, with six arrays. Each item
     * also stores the UUID of its group, parsed from default_cost_element_group_uuid.
     * getCostElementsByGroup later compares against that value.
     */
    private void initCostElements(Context context) {
        String[] uuids          = context.getResources().getStringArray(R.array.default_cost_element_uuid);
        String[] names          = context.getResources().getStringArray(R.array.default_cost_element_name);
        int[] icons             = context.getResources().getIntArray(R.array.default_cost_element_icon);
        int[] sorts             = context.getResources().getIntArray(R.array.default_cost_element_sort1);
        String[] groupUuids     = context.getResources().getStringArray(R.array.default_cost_element_group_uuid);
        int[] types             = context.getResources().getIntArray(R.array.default_cost_element_type);
        // The list is replaced here before parsing, with the same partial-fill behaviour on bad
        // input as the group list.
        costElements = new ArrayList<CostElement>();

        // The constructor takes sorts last even though the method reads it fourth, so argument
        // positions differ from the read order. Keep the indices and positions aligned when adding
        // a column.
        for(int i = 0, size = uuids.length; i < size; i++)
            costElements.add(new CostElement(UUID.fromString(uuids[i]), names[i], UUID.fromString(groupUuids[i]), icons[i], types[i], sorts[i]));
    }

    /**
     * Fills mIcons with every item icon, each stored under the same integer it was constructed
     * with. It then builds mIconsByGroupMap by taking entries back out of mIcons. All puts run
     * before the group lists are built, so every id a list asks for must already be present;
     * otherwise SparseArray.get returns null and a null goes into the list. The ids are not
     * contiguous: 55 and 101 are never added.
     */
    private void initIcons() {
        // The capacity hint of 150 only presizes the backing arrays. SparseArray grows past it, as
        // it must here for keys up to 155.
        mIcons = new SparseArray<FinanceItemIcon>(150);

        // Ids 0 to 16 pair with the group icons of the same number in initGroupIcons, using item
        // drawables in place of group drawables.
        mIcons.put(0,  new FinanceItemIcon(0,   R.drawable.icon_cost_item_food_unpressed,       IconColorGroup.GREEN));
        mIcons.put(1,  new FinanceItemIcon(1,   R.drawable.icon_cost_item_komunalka_unpressed,  IconColorGroup.GREEN));
        mIcons.put(2,  new FinanceItemIcon(2,   R.drawable.icon_cost_item_telecom_unpressed,    IconColorGroup.BLUE));
        mIcons.put(3,  new FinanceItemIcon(3,   R.drawable.icon_cost_item_relax_unpressed,      IconColorGroup.YELLOW));
        mIcons.put(4,  new FinanceItemIcon(4,   R.drawable.icon_cost_item_holidays_unpressed,   IconColorGroup.GREEN));
        mIcons.put(5,  new FinanceItemIcon(5,   R.drawable.icon_cost_item_look_unpressed,       IconColorGroup.BLUE));
        mIcons.put(6,  new FinanceItemIcon(6,   R.drawable.icon_cost_item_look2_unpressed,      IconColorGroup.VIOLET));
        mIcons.put(7,  new FinanceItemIcon(7,   R.drawable.icon_cost_item_look3_unpressed,      IconColorGroup.RED));
        mIcons.put(8,  new FinanceItemIcon(8,   R.drawable.icon_cost_item_badhabits_unpressed,  IconColorGroup.RED));
        mIcons.put(9,  new FinanceItemIcon(9,   R.drawable.icon_cost_item_car_unpressed,        IconColorGroup.BLUE));
        mIcons.put(10, new FinanceItemIcon(10, R.drawable.icon_cost_item_transport_unpressed,   IconColorGroup.GREEN));
        mIcons.put(11, new FinanceItemIcon(11, R.drawable.icon_cost_item_flat_unpressed,        IconColorGroup.YELLOW));
        mIcons.put(12, new FinanceItemIcon(12, R.drawable.icon_cost_item_medicine_unpressed,    IconColorGroup.RED));
        mIcons.put(13, new FinanceItemIcon(13, R.drawable.icon_cost_item_education_unpressed,   IconColorGroup.GREEN));
        mIcons.put(14, new FinanceItemIcon(14, R.drawable.icon_cost_item_pets_unpressed,        IconColorGroup.YELLOW));
        // Icons 15 and 16 are stored, but no group list below includes them and no Group is built
        // for them.
        mIcons.put(15, new FinanceItemIcon(15, R.drawable.icon_cost_item_charity_unpressed,     IconColorGroup.BLUE));
        mIcons.put(16, new FinanceItemIcon(16, R.drawable.icon_cost_item_other_unperssed,       IconColorGroup.VIOLET));
//      Food
        mIcons.put(17, new FinanceItemIcon(17, R.drawable.icon_cost_item_lunch_unpressed,       IconColorGroup.YELLOW));
        mIcons.put(18, new FinanceItemIcon(18, R.drawable.icon_cost_item_products_unpressed,    IconColorGroup.VIOLET));
//      Utilities
        mIcons.put(19, new FinanceItemIcon(19, R.drawable.icon_cost_item_kvartplata_unpressed,  IconColorGroup.BLUE));
        mIcons.put(20, new FinanceItemIcon(20, R.drawable.icon_cost_item_electroenergy_unpressed,   IconColorGroup.YELLOW));
        mIcons.put(21, new FinanceItemIcon(21, R.drawable.icon_cost_item_gas_unpressed,         IconColorGroup.BLUE));
        mIcons.put(22, new FinanceItemIcon(22, R.drawable.icon_cost_item_water_unpressed,       IconColorGroup.BLUE));
        mIcons.put(23, new FinanceItemIcon(23, R.drawable.icon_cost_item_heating_unpressed,     IconColorGroup.RED));
        mIcons.put(24, new FinanceItemIcon(24, R.drawable.icon_cost_item_garbage_unpressed,     IconColorGroup.BLUE));
        mIcons.put(25, new FinanceItemIcon(25, R.drawable.icon_cost_item_rent_unpressed,        IconColorGroup.YELLOW));
        // Key 144 is put among the utilities entries, but getCostIcons lists icons by ascending
        // key. So it comes after 143, not after 25.
        mIcons.put(144, new FinanceItemIcon(144, R.drawable.icon_cost_item_rent2_unpressed,     IconColorGroup.BLUE));
//      Telecom
        mIcons.put(26, new FinanceItemIcon(26, R.drawable.icon_cost_item_internet_unpressed,    IconColorGroup.BLUE));
        mIcons.put(27, new FinanceItemIcon(27, R.drawable.icon_cost_item_tv_unpressed,          IconColorGroup.VIOLET));
        mIcons.put(28, new FinanceItemIcon(28, R.drawable.icon_cost_item_cellphone_unpressed,   IconColorGroup.RED));
        mIcons.put(29, new FinanceItemIcon(29, R.drawable.icon_cost_item_phone_unpressed,       IconColorGroup.VIOLET));
//      Relax
        mIcons.put(30, new FinanceItemIcon(30, R.drawable.icon_cost_item_restaurant_unpressed,  IconColorGroup.GREEN));
        mIcons.put(31, new FinanceItemIcon(31, R.drawable.icon_cost_item_films_unpressed,       IconColorGroup.RED));
        mIcons.put(32, new FinanceItemIcon(32, R.drawable.icon_cost_item_pocket_expenses_unpressed,IconColorGroup.YELLOW));
        // Like 144, key 137 is placed by its number, right after 136, in getCostIcons. It is not
        // part of any group list.
        mIcons.put(137, new FinanceItemIcon(137, R.drawable.icon_cost_item_pocket_expenses2_unpressed, IconColorGroup.RED));
        mIcons.put(33, new FinanceItemIcon(33, R.drawable.icon_cost_item_bithdays_unpressed,    IconColorGroup.BLUE));
        mIcons.put(34, new FinanceItemIcon(34, R.drawable.icon_cost_item_presents_unpressed,    IconColorGroup.BLUE));
        mIcons.put(35, new FinanceItemIcon(35, R.drawable.icon_cost_item_toys_unpressed,        IconColorGroup.YELLOW));
        mIcons.put(36, new FinanceItemIcon(36, R.drawable.icon_cost_item_concerts_unpressed,    IconColorGroup.VIOLET));
        mIcons.put(37, new FinanceItemIcon(37, R.drawable.icon_cost_item_drama_unpressed,       IconColorGroup.RED));
        mIcons.put(38, new FinanceItemIcon(38, R.drawable.icon_cost_item_party_unpressed,       IconColorGroup.YELLOW));
        mIcons.put(39, new FinanceItemIcon(39, R.drawable.icon_cost_item_hobby_unpressed,       IconColorGroup.BLUE));
//      Holidays
        mIcons.put(40, new FinanceItemIcon(40, R.drawable.icon_cost_item_tour_unpressed,        IconColorGroup.BLUE));
        mIcons.put(41, new FinanceItemIcon(41, R.drawable.icon_cost_item_hotel_unpressed,       IconColorGroup.GREEN));
        mIcons.put(42, new FinanceItemIcon(42, R.drawable.icon_cost_item_transfert_unpressed,   IconColorGroup.GREEN));
        mIcons.put(43, new FinanceItemIcon(43, R.drawable.icon_cost_item_excursion_unpressed,   IconColorGroup.YELLOW));
        mIcons.put(44, new FinanceItemIcon(44, R.drawable.icon_cost_item_meals_unpressed,       IconColorGroup.YELLOW));
        mIcons.put(45, new FinanceItemIcon(45, R.drawable.icon_cost_item_holiday_rent_car_unpressed,  IconColorGroup.RED));
        mIcons.put(46, new FinanceItemIcon(46, R.drawable.icon_cost_item_holiday_other_unperssed,     IconColorGroup.VIOLET));
//      Bad habits
        mIcons.put(47, new FinanceItemIcon(47, R.drawable.icon_cost_item_alchogol_unpressed,    IconColorGroup.BLUE));
        mIcons.put(48, new FinanceItemIcon(48, R.drawable.icon_cost_item_sigarets_unpressed,    IconColorGroup.YELLOW));
        mIcons.put(49, new FinanceItemIcon(49, R.drawable.icon_cost_item_casino_unpressed,      IconColorGroup.VIOLET));
//      Look
        mIcons.put(50, new FinanceItemIcon(50, R.drawable.icon_cost_item_cosmetic_unpressed,    IconColorGroup.VIOLET));
        mIcons.put(51, new FinanceItemIcon(51, R.drawable.icon_cost_item_cosmetic2_unpressed,   IconColorGroup.VIOLET));
        mIcons.put(52, new FinanceItemIcon(52, R.drawable.icon_cost_item_dress_unpressed,       IconColorGroup.YELLOW));
        mIcons.put(53, new FinanceItemIcon(53, R.drawable.icon_cost_item_dress2_unpressed,      IconColorGroup.BLUE));
        mIcons.put(54, new FinanceItemIcon(54, R.drawable.icon_cost_item_beauty_unpressed,      IconColorGroup.RED));
        mIcons.put(56, new FinanceItemIcon(56, R.drawable.icon_cost_item_sport_unpressed,       IconColorGroup.GREEN));
        mIcons.put(57, new FinanceItemIcon(57, R.drawable.icon_cost_item_sport2_unpressed,      IconColorGroup.BLUE));
        mIcons.put(58, new FinanceItemIcon(58, R.drawable.icon_cost_item_sport3_unpressed,      IconColorGroup.RED));
        mIcons.put(113, new FinanceItemIcon(113, R.drawable.icon_cost_item_shoes_unpressed,         IconColorGroup.YELLOW));
        mIcons.put(114, new FinanceItemIcon(114, R.drawable.icon_cost_item_accessories_unpressed,   IconColorGroup.VIOLET));
        mIcons.put(115, new FinanceItemIcon(115, R.drawable.icon_cost_item_him4istka_unpressed,     IconColorGroup.BLUE));
        mIcons.put(116, new FinanceItemIcon(116, R.drawable.icon_cost_item_atele_unpressed,         IconColorGroup.RED));
        mIcons.put(117, new FinanceItemIcon(117, R.drawable.icon_cost_item_manicur_unpressed,       IconColorGroup.RED));
        mIcons.put(118, new FinanceItemIcon(118, R.drawable.icon_cost_item_pedicur_unpressed,       IconColorGroup.GREEN));
        mIcons.put(119, new FinanceItemIcon(119, R.drawable.icon_cost_item_cutting_unpressed,       IconColorGroup.YELLOW));
        mIcons.put(120, new FinanceItemIcon(120, R.drawable.icon_cost_item_spa_unpressed,           IconColorGroup.GREEN));
        mIcons.put(121, new FinanceItemIcon(121, R.drawable.icon_cost_item_massaz_unpressed,        IconColorGroup.VIOLET));
        mIcons.put(122, new FinanceItemIcon(122, R.drawable.icon_cost_item_cosmetolog_unpressed,    IconColorGroup.VIOLET));
        mIcons.put(123, new FinanceItemIcon(123, R.drawable.icon_cost_item_dietolog_unpressed,      IconColorGroup.GREEN));
        mIcons.put(140, new FinanceItemIcon(140, R.drawable.icon_cost_item_cutting2_unpressed,      IconColorGroup.VIOLET));
        mIcons.put(141, new FinanceItemIcon(141, R.drawable.icon_cost_item_manicur2_unpressed,      IconColorGroup.RED));
//      Car
        mIcons.put(59, new FinanceItemIcon(59, R.drawable.icon_cost_item_car_wash_unpressed,    IconColorGroup.BLUE));
        mIcons.put(60, new FinanceItemIcon(60, R.drawable.icon_cost_item_car_gas_unpressed,     IconColorGroup.YELLOW));
        mIcons.put(61, new FinanceItemIcon(61, R.drawable.icon_cost_item_car_parking_unpressed, IconColorGroup.BLUE));
        mIcons.put(62, new FinanceItemIcon(62, R.drawable.icon_cost_item_car_repair_unpressed,  IconColorGroup.GREEN));
        mIcons.put(63, new FinanceItemIcon(63, R.drawable.icon_cost_item_car_penalty_unpressed, IconColorGroup.YELLOW));
        mIcons.put(64, new FinanceItemIcon(64, R.drawable.icon_cost_item_car_check_unpressed,   IconColorGroup.VIOLET));
        mIcons.put(65, new FinanceItemIcon(65, R.drawable.icon_cost_item_car_insurance_unpressed, IconColorGroup.BLUE));
        mIcons.put(66, new FinanceItemIcon(66, R.drawable.icon_cost_item_car_tax_unpressed,     IconColorGroup.GREEN));
        mIcons.put(125, new FinanceItemIcon(125, R.drawable.icon_cost_item_car_zap4asti_unpressed, IconColorGroup.VIOLET));
        mIcons.put(126, new FinanceItemIcon(126, R.drawable.icon_cost_item_car_weels_unpressed,   IconColorGroup.BLUE));
        mIcons.put(143, new FinanceItemIcon(143, R.drawable.icon_cost_item_car_oil_unpressed,   IconColorGroup.YELLOW));
//      Transport
        mIcons.put(67, new FinanceItemIcon(67, R.drawable.icon_cost_item_taxi_unpressed,        IconColorGroup.YELLOW));
        mIcons.put(68, new FinanceItemIcon(68, R.drawable.icon_cost_item_transport_cost_unpressed, IconColorGroup.GREEN));
        mIcons.put(124, new FinanceItemIcon(124, R.drawable.icon_cost_item_paid_road_unpressed,     IconColorGroup.BLUE));
        mIcons.put(127, new FinanceItemIcon(127, R.drawable.icon_cost_item_rent_car_unpressed,      IconColorGroup.RED));
        mIcons.put(128, new FinanceItemIcon(128, R.drawable.icon_cost_item_autobus_unpressed,       IconColorGroup.BLUE));
        mIcons.put(129, new FinanceItemIcon(129, R.drawable.icon_cost_item_metro_unpressed,         IconColorGroup.RED));
        mIcons.put(130, new FinanceItemIcon(130, R.drawable.icon_cost_item_train_unpressed,         IconColorGroup.GREEN));
        mIcons.put(131, new FinanceItemIcon(131, R.drawable.icon_cost_item_airplain_unpressed,      IconColorGroup.BLUE));
        mIcons.put(132, new FinanceItemIcon(132, R.drawable.icon_cost_item_parahod_unpressed,       IconColorGroup.YELLOW));
//      Flat
        mIcons.put(69, new FinanceItemIcon(69, R.drawable.icon_cost_item_decoration_unpressed,  IconColorGroup.VIOLET));
        mIcons.put(70, new FinanceItemIcon(70, R.drawable.icon_cost_item_promtovari_unpressed,  IconColorGroup.BLUE));
        mIcons.put(71, new FinanceItemIcon(71, R.drawable.icon_cost_item_other_tovari_unpressed, IconColorGroup.GREEN));
        mIcons.put(72, new FinanceItemIcon(72, R.drawable.icon_cost_item_cleaning_unpressed,    IconColorGroup.YELLOW));
        mIcons.put(73, new FinanceItemIcon(73, R.drawable.icon_cost_item_gazon_unpressed,       IconColorGroup.GREEN));
        mIcons.put(74, new FinanceItemIcon(74, R.drawable.icon_cost_item_furniture_unpressed,   IconColorGroup.BLUE));
        mIcons.put(75, new FinanceItemIcon(75, R.drawable.icon_cost_item_technics_unpressed,    IconColorGroup.BLUE));
        mIcons.put(76, new FinanceItemIcon(76, R.drawable.icon_cost_item_flat_repiar_unpressed, IconColorGroup.BLUE));
        mIcons.put(77, new FinanceItemIcon(77, R.drawable.icon_cost_item_flat_insurance_unpressed,IconColorGroup.GREEN));
        mIcons.put(78, new FinanceItemIcon(78, R.drawable.icon_cost_item_flat_tax_unpressed,    IconColorGroup.GREEN));
//      Medicine
        mIcons.put(79, new FinanceItemIcon(79, R.drawable.icon_cost_item_drags_unpressed,       IconColorGroup.GREEN));
        // Icon 139 sits in the medicine block but goes into the Flat group list below, not
        // Medicine. The section comments do not decide group membership.
        mIcons.put(139, new FinanceItemIcon(139, R.drawable.icon_cost_item_promtovari2_unpressed, IconColorGroup.YELLOW));
        mIcons.put(80, new FinanceItemIcon(80, R.drawable.icon_cost_item_analysis_unpressed,    IconColorGroup.BLUE));
        mIcons.put(81, new FinanceItemIcon(81, R.drawable.icon_cost_item_doctor_unpressed,      IconColorGroup.VIOLET));
        mIcons.put(82, new FinanceItemIcon(82, R.drawable.icon_cost_item_hospital_unpressed,    IconColorGroup.BLUE));
        mIcons.put(83, new FinanceItemIcon(83, R.drawable.icon_cost_item_medicine_insurance_unpressed,  IconColorGroup.GREEN));
//      Education
        mIcons.put(84, new FinanceItemIcon(84, R.drawable.icon_cost_item_babysister_unpressed,  IconColorGroup.VIOLET));
        mIcons.put(85, new FinanceItemIcon(85, R.drawable.icon_cost_item_sadik_unpressed,       IconColorGroup.YELLOW));
        mIcons.put(86, new FinanceItemIcon(86, R.drawable.icon_cost_item_books_unpressed,       IconColorGroup.BLUE));
        mIcons.put(87, new FinanceItemIcon(87, R.drawable.icon_cost_item_traning_unpressed,     IconColorGroup.VIOLET));
        mIcons.put(88, new FinanceItemIcon(88, R.drawable.icon_cost_item_school_unpressed,      IconColorGroup.VIOLET));
        mIcons.put(89, new FinanceItemIcon(89, R.drawable.icon_cost_item_kursi_unpressed,       IconColorGroup.RED));
        mIcons.put(90, new FinanceItemIcon(90, R.drawable.icon_cost_item_institute_unpressed,   IconColorGroup.BLUE));
        mIcons.put(133, new FinanceItemIcon(133, R.drawable.icon_cost_item_stationary_unpressed, IconColorGroup.VIOLET));
        mIcons.put(134, new FinanceItemIcon(134, R.drawable.icon_cost_item_repetitor_unpressed,  IconColorGroup.YELLOW));
        mIcons.put(135, new FinanceItemIcon(135, R.drawable.icon_cost_item_magazine_unpressed, IconColorGroup.YELLOW));
        mIcons.put(136, new FinanceItemIcon(136, R.drawable.icon_cost_item_child_sport_unpressed, IconColorGroup.YELLOW));
        mIcons.put(142, new FinanceItemIcon(142, R.drawable.icon_cost_item_child_sport2_unpressed, IconColorGroup.VIOLET));
//      Pets
        mIcons.put(91, new FinanceItemIcon(91, R.drawable.icon_cost_item_pets_food_unpressed,   IconColorGroup.GREEN));
        mIcons.put(92, new FinanceItemIcon(92, R.drawable.icon_cost_item_pets_toilet_unpressed, IconColorGroup.YELLOW));
        mIcons.put(93, new FinanceItemIcon(93, R.drawable.icon_cost_item_pets_dress_unpressed,  IconColorGroup.BLUE));
        mIcons.put(94, new FinanceItemIcon(94, R.drawable.icon_cost_item_pets_cut_unpressed,    IconColorGroup.VIOLET));
        mIcons.put(95, new FinanceItemIcon(95, R.drawable.icon_cost_item_pets_doctor_unpressed, IconColorGroup.RED));
        mIcons.put(96, new FinanceItemIcon(96, R.drawable.icon_cost_item_pets_insurance_unpressed,  IconColorGroup.GREEN));
        mIcons.put(97, new FinanceItemIcon(97, R.drawable.icon_cost_item_pets_other_unpressed,  IconColorGroup.GREEN));
//      Finance
        mIcons.put(98, new FinanceItemIcon(98, R.drawable.icon_cost_item_finance_unpressed,     IconColorGroup.GREEN));
        mIcons.put(99, new FinanceItemIcon(99, R.drawable.icon_cost_item_bank_uslugi_unpressed, IconColorGroup.VIOLET));
        mIcons.put(100, new FinanceItemIcon(100, R.drawable.icon_cost_item_bank_komissia_unpressed, IconColorGroup.RED));
//      Utilities
        mIcons.put(138, new FinanceItemIcon(138, R.drawable.icon_cost_item_ohrana2_unpressed,  IconColorGroup.BLUE));
        mIcons.put(102, new FinanceItemIcon(102, R.drawable.icon_cost_item_ohrana_unpressed, IconColorGroup.BLUE));
        mIcons.put(103, new FinanceItemIcon(103, R.drawable.icon_cost_item_zakaz_edi_unpressed,  IconColorGroup.VIOLET));
        mIcons.put(104, new FinanceItemIcon(104, R.drawable.icon_cost_item_google_play_unpressed,  IconColorGroup.GREEN));
        mIcons.put(105, new FinanceItemIcon(105, R.drawable.icon_cost_item_app_store_unpressed, IconColorGroup.BLUE));
        mIcons.put(106, new FinanceItemIcon(106, R.drawable.icon_cost_item_cafe_unpressed, IconColorGroup.GREEN));
        mIcons.put(107, new FinanceItemIcon(107, R.drawable.icon_cost_item_relax_sport_unpressed, IconColorGroup.GREEN));
//      Presents
        mIcons.put(108, new FinanceItemIcon(108, R.drawable.icon_cost_item_presents_birthday_unpressed, IconColorGroup.BLUE));
        mIcons.put(109, new FinanceItemIcon(109, R.drawable.icon_cost_item_presents_holidays_unpressed, IconColorGroup.RED));
        mIcons.put(110, new FinanceItemIcon(110, R.drawable.icon_cost_item_presents_toys_unpressed, IconColorGroup.YELLOW));
        mIcons.put(111, new FinanceItemIcon(111, R.drawable.icon_cost_item_flowers_unpressed, IconColorGroup.RED));
        mIcons.put(112, new FinanceItemIcon(112, R.drawable.icon_cost_item_presents_other_unperssed, IconColorGroup.VIOLET));
//      Food
        mIcons.put(145, new FinanceItemIcon(145, R.drawable.icon_cost_item_milk_unpressed, IconColorGroup.YELLOW));
        mIcons.put(146, new FinanceItemIcon(146, R.drawable.icon_cost_item_fruit_unpressed, IconColorGroup.YELLOW));
        mIcons.put(147, new FinanceItemIcon(147, R.drawable.icon_cost_item_veget_unpressed, IconColorGroup.RED));
        mIcons.put(148, new FinanceItemIcon(148, R.drawable.icon_cost_item_fish1_unpressed, IconColorGroup.RED));
        mIcons.put(149, new FinanceItemIcon(149, R.drawable.icon_cost_item_fish2_unpressed, IconColorGroup.RED));
        mIcons.put(150, new FinanceItemIcon(150, R.drawable.icon_cost_item_meat1_unpressed, IconColorGroup.RED));
        mIcons.put(151, new FinanceItemIcon(151, R.drawable.icon_cost_item_meat2_unpressed, IconColorGroup.RED));
        mIcons.put(152, new FinanceItemIcon(152, R.drawable.icon_cost_item_cake_unpressed, IconColorGroup.VIOLET));
        mIcons.put(153, new FinanceItemIcon(153, R.drawable.icon_cost_item_semi_fished1_unpressed, IconColorGroup.BLUE));
        mIcons.put(154, new FinanceItemIcon(154, R.drawable.icon_cost_item_drink1_unpressed, IconColorGroup.GREEN));
        mIcons.put(155, new FinanceItemIcon(155, R.drawable.icon_cost_item_drink2_unpressed, IconColorGroup.GREEN));
        
        // A new map is created on each initIcons call. It is a plain HashMap, so iterating it does
        // not follow the order in which the groups are added below.
        mIconsByGroupMap = new HashMap<Group, List<FinanceItemIcon>>();
        
        // Group ids 1 to 15 follow the order of the blocks here, so they differ from the icon ids.
        // Food is group 1 but its icon is 0, and Education is group 12 while Medicine is 13. Group
        // names are read from App.getInstance() string resources.
        Group group = new Group(1, App.getInstance().getString(R.string.cost_group_food_name));
        List<FinanceItemIcon> list = new ArrayList<FinanceItemIcon>();
        // A group list starts with the group's matching low-id icon where one exists, then its
        // item icons in a fixed order. That list order is what callers of getCostIconsByGroup see.
        list.add(mIcons.get(0));
        list.add(mIcons.get(17));
        list.add(mIcons.get(18));
        list.add(mIcons.get(103));
        list.add(mIcons.get(145));
        list.add(mIcons.get(146));
        list.add(mIcons.get(147));
        list.add(mIcons.get(148));
        list.add(mIcons.get(149));
        list.add(mIcons.get(150));
        list.add(mIcons.get(151));
        list.add(mIcons.get(152));
        list.add(mIcons.get(153));
        list.add(mIcons.get(154));
        list.add(mIcons.get(155));
        mIconsByGroupMap.put(group, list);

//      Utilities
        group = new Group(2, App.getInstance().getString(R.string.cost_group_komunalka_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(1));
        list.add(mIcons.get(19));
        list.add(mIcons.get(20));
        list.add(mIcons.get(21));
        list.add(mIcons.get(22));
        list.add(mIcons.get(23));
        list.add(mIcons.get(24));
        list.add(mIcons.get(25));
        list.add(mIcons.get(102));
        list.add(mIcons.get(138));
        mIconsByGroupMap.put(group, list);

//      Telecom
        group = new Group(3, App.getInstance().getString(R.string.cost_group_telecom_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(2));
        list.add(mIcons.get(26));
        list.add(mIcons.get(27));
        list.add(mIcons.get(28));
        list.add(mIcons.get(29));
        list.add(mIcons.get(104));
        list.add(mIcons.get(105));
        mIconsByGroupMap.put(group, list);

//      Relax
        group = new Group(4, App.getInstance().getString(R.string.cost_group_relax_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(3));
        list.add(mIcons.get(30));
        list.add(mIcons.get(31));
        list.add(mIcons.get(32));
        list.add(mIcons.get(33));
        list.add(mIcons.get(36));
        list.add(mIcons.get(37));
        list.add(mIcons.get(38));
        list.add(mIcons.get(39));
        list.add(mIcons.get(106));
        list.add(mIcons.get(107));
        mIconsByGroupMap.put(group, list);

//      Presents
        group = new Group(5, App.getInstance().getString(R.string.cost_group_presents_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(34));
        list.add(mIcons.get(35));
        list.add(mIcons.get(108));
        list.add(mIcons.get(109));
        list.add(mIcons.get(111));
        mIconsByGroupMap.put(group, list);

//      Holidays
        group = new Group(6, App.getInstance().getString(R.string.cost_group_holidays_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(4));
        list.add(mIcons.get(40));
        list.add(mIcons.get(41));
        list.add(mIcons.get(42));
        list.add(mIcons.get(43));
        list.add(mIcons.get(44));
        list.add(mIcons.get(45));
        list.add(mIcons.get(46));
        mIconsByGroupMap.put(group, list);

//      Bad habbits
        group = new Group(7, App.getInstance().getString(R.string.cost_group_badhabits_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(8));
        list.add(mIcons.get(47));
        list.add(mIcons.get(48));
        mIconsByGroupMap.put(group, list);

//      Look
        group = new Group(8, App.getInstance().getString(R.string.cost_group_look_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(5));
        list.add(mIcons.get(6));
        list.add(mIcons.get(7));
        list.add(mIcons.get(50));
        list.add(mIcons.get(51));
        list.add(mIcons.get(52));
        list.add(mIcons.get(53));
        list.add(mIcons.get(54));
        list.add(mIcons.get(56));
        list.add(mIcons.get(57));
        list.add(mIcons.get(58));
        list.add(mIcons.get(113));
        list.add(mIcons.get(114));
        list.add(mIcons.get(115));
        list.add(mIcons.get(116));
        list.add(mIcons.get(117));
        list.add(mIcons.get(118));
        list.add(mIcons.get(119));
        list.add(mIcons.get(120));
        list.add(mIcons.get(121));
        list.add(mIcons.get(122));
        list.add(mIcons.get(123));
        list.add(mIcons.get(141));
        mIconsByGroupMap.put(group, list);

//      Car
        group = new Group(9, App.getInstance().getString(R.string.cost_group_car_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(9));
        list.add(mIcons.get(59));
        list.add(mIcons.get(60));
        list.add(mIcons.get(61));
        list.add(mIcons.get(62));
        list.add(mIcons.get(63));
        list.add(mIcons.get(64));
        list.add(mIcons.get(65));
        list.add(mIcons.get(66));
        list.add(mIcons.get(125));
        list.add(mIcons.get(126));
        mIconsByGroupMap.put(group, list);

//      Transport
        group = new Group(10, App.getInstance().getString(R.string.cost_group_transport_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(10));
        list.add(mIcons.get(67));
        list.add(mIcons.get(68));
        list.add(mIcons.get(124));
        list.add(mIcons.get(127));
        list.add(mIcons.get(128));
        list.add(mIcons.get(129));
        list.add(mIcons.get(130));
        list.add(mIcons.get(131));
        list.add(mIcons.get(132));
        mIconsByGroupMap.put(group, list);

//      Flat
        group = new Group(11, App.getInstance().getString(R.string.cost_group_flat_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(11));
        list.add(mIcons.get(69));
        list.add(mIcons.get(70));
        list.add(mIcons.get(71));
        list.add(mIcons.get(72));
        list.add(mIcons.get(73));
        list.add(mIcons.get(74));
        list.add(mIcons.get(75));
        list.add(mIcons.get(76));
        list.add(mIcons.get(77));
        list.add(mIcons.get(78));
        list.add(mIcons.get(139));
        mIconsByGroupMap.put(group, list);

//      Education
        group = new Group(12, App.getInstance().getString(R.string.cost_group_education_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(13));
        list.add(mIcons.get(84));
        list.add(mIcons.get(85));
        list.add(mIcons.get(86));
        list.add(mIcons.get(87));
        list.add(mIcons.get(88));
        list.add(mIcons.get(89));
        list.add(mIcons.get(90));
        list.add(mIcons.get(133));
        list.add(mIcons.get(134));
        list.add(mIcons.get(135));
        list.add(mIcons.get(136));
        list.add(mIcons.get(142));
        mIconsByGroupMap.put(group, list);

//      Medicine
        group = new Group(13, App.getInstance().getString(R.string.cost_group_medicine_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(12));
        list.add(mIcons.get(79));
        list.add(mIcons.get(80));
        list.add(mIcons.get(81));
        list.add(mIcons.get(82));
        list.add(mIcons.get(83));
        mIconsByGroupMap.put(group, list);

//      Pets
        group = new Group(14, App.getInstance().getString(R.string.cost_group_pets_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(14));
        list.add(mIcons.get(91));
        list.add(mIcons.get(92));
        list.add(mIcons.get(93));
        list.add(mIcons.get(94));
        list.add(mIcons.get(95));
        list.add(mIcons.get(96));
        list.add(mIcons.get(97));
        mIconsByGroupMap.put(group, list);

//      Finance
        group = new Group(15, App.getInstance().getString(R.string.cost_group_finance_name));
        list = new ArrayList<FinanceItemIcon>();
        list.add(mIcons.get(98));
        list.add(mIcons.get(99));
        list.add(mIcons.get(100));
        mIconsByGroupMap.put(group, list);
    }

    /**
     * Builds a new list on each call, in ascending key order because SparseArray keeps its keys
     * sorted. So 137 follows 136 and 144 follows 143, wherever they were put. Changing the
     * returned list does not affect mIcons, but the icon objects are shared. Throws
     * NullPointerException if init has not run.
     */
    public List<FinanceItemIcon> getCostIcons() {
        List<FinanceItemIcon> costIcons = new ArrayList<FinanceItemIcon>(mIcons.size());
        for(int i = 0, size = mIcons.size(); i < size; i++)
            costIcons.add(mIcons.valueAt(i));
        return costIcons;
    }

    /**
     * Returns the internal map itself, not a copy, so a change made by one caller is seen by all
     * later callers. Returns null before init.
     */
    public Map<Group, List<FinanceItemIcon>> getCostIconsByGroup() {
        return mIconsByGroupMap;
    }

    /**
     * Returns null for an id that was never put, such as 55 or 101. Group-table keys like -1 are
     * not found here either.
     */
    public FinanceItemIcon getCostIconById(int id) {
        return mIcons.get(id);
    }

//    Group Icons
    private void initGroupIcons() {
        // Rebuilds the group icon table with no capacity hint. Keys are -1 for the no-group
        // default, 0 to 16, and 34 and 98, which reuse the item icon ids for presents and finance
        // but point to group drawables.
        mGroupIcons = new SparseArray<FinanceItemIcon>();
//        Default (NO GROUP)
        mGroupIcons.put(-1, new FinanceItemIcon(-1, R.drawable.icon_cost_group_no_group_unpressed,  IconColorGroup.YELLOW));
        mGroupIcons.put(0, new FinanceItemIcon(0, R.drawable.icon_cost_group_food_unpressed,       IconColorGroup.GREEN));
        mGroupIcons.put(1, new FinanceItemIcon(1, R.drawable.icon_cost_group_komunalka_unpressed,  IconColorGroup.GREEN));
        mGroupIcons.put(2, new FinanceItemIcon(2, R.drawable.icon_cost_group_telecom_unpressed,    IconColorGroup.BLUE));
        mGroupIcons.put(3, new FinanceItemIcon(3, R.drawable.icon_cost_group_relax_unpressed,      IconColorGroup.YELLOW));
        mGroupIcons.put(4, new FinanceItemIcon(4, R.drawable.icon_cost_group_holidays_unpressed,   IconColorGroup.GREEN));
        mGroupIcons.put(5, new FinanceItemIcon(5, R.drawable.icon_cost_group_look_unpressed,       IconColorGroup.BLUE));
        mGroupIcons.put(6, new FinanceItemIcon(6, R.drawable.icon_cost_group_look2_unpressed,      IconColorGroup.VIOLET));
        mGroupIcons.put(7, new FinanceItemIcon(7, R.drawable.icon_cost_group_look3_unpressed,      IconColorGroup.RED));
        mGroupIcons.put(8, new FinanceItemIcon(8, R.drawable.icon_cost_group_badhabits_unpressed,  IconColorGroup.RED));
        mGroupIcons.put(9, new FinanceItemIcon(9, R.drawable.icon_cost_group_car_unpressed,        IconColorGroup.BLUE));
        mGroupIcons.put(10, new FinanceItemIcon(10, R.drawable.icon_cost_group_transport_unpressed,   IconColorGroup.GREEN));
        mGroupIcons.put(11, new FinanceItemIcon(11, R.drawable.icon_cost_group_flat_unpressed,        IconColorGroup.YELLOW));
        mGroupIcons.put(12, new FinanceItemIcon(12, R.drawable.icon_cost_group_medicine_unpressed,    IconColorGroup.RED));
        mGroupIcons.put(13, new FinanceItemIcon(13, R.drawable.icon_cost_group_education_unpressed,   IconColorGroup.GREEN));
        mGroupIcons.put(14, new FinanceItemIcon(14, R.drawable.icon_cost_group_pets_unpressed,        IconColorGroup.YELLOW));
        mGroupIcons.put(15, new FinanceItemIcon(15, R.drawable.icon_cost_group_charity_unpressed,     IconColorGroup.BLUE));
        mGroupIcons.put(16, new FinanceItemIcon(16, R.drawable.icon_cost_group_other_unpressed,       IconColorGroup.VIOLET));
//      Addition
        mGroupIcons.put(34, new FinanceItemIcon(34, R.drawable.icon_cost_group_presents_unpressed,   IconColorGroup.BLUE));
        mGroupIcons.put(98, new FinanceItemIcon(98, R.drawable.icon_cost_group_finance_unpressed,    IconColorGroup.GREEN));
    }

    /**
     * Copies values by ascending key, as getCostIcons does: -1, then 0 to 16, then 34 and 98, for
     * 20 entries. The list is new, but the icons in it are shared.
     */
    public List<FinanceItemIcon> getGroupIcons() {
        List<FinanceItemIcon> groupIcons = new ArrayList<FinanceItemIcon>(mGroupIcons.size());
        for(int i = 0, size = mGroupIcons.size(); i < size; i++)
            groupIcons.add(mGroupIcons.valueAt(i));
        return groupIcons;
    }

    /**
     * Returns null for any key not put in initGroupIcons, for example 17.
     */
    public FinanceItemIcon getGroupIconById(int id) {
        return mGroupIcons.get(id);
    }
//    Others
    public List<CostGroupElement> getCostGroupElements() {
        // Returns the internal list as is, in resource order. Adding or removing entries through
        // it changes the helper's data for every caller.
        return costGroupElements;
    }

    /**
     * Like getCostGroupElements, this hands out the live list built by initCostElements, not a
     * copy.
     */
    public List<CostElement> getCostElements() {
        return costElements;
    }

    /**
     * Keeps the items whose stored group UUID equals groupId. A null groupId matches none, since
     * UUID.equals(null) is false. Example: passing the UUID parsed from COST_GROUP_FOOD_ID selects
     * the items whose group_uuid resource entry is that string.
     */
    public List<CostElement> getCostElementsByGroup(final UUID groupId) {
        return ListFilter.findAll(costElements, new ListFilter.Filter<CostElement>() {
            @Override
            public boolean match(CostElement object) {
                return object.getCostGroupId().equals(groupId);
            }
        });
    }

    /**
     * Matches on string form. UUID.toString() gives lowercase hex, so an id written with uppercase
     * hex letters finds nothing, and a null id matches no element. This fits the COST_GROUP_*
     * string constants.
     */
    public CostGroupElement getCostGroupElement(final String id) {
        return ListFilter.find(costGroupElements, new ListFilter.Filter<CostGroupElement>() {
            @Override
            public boolean match(CostGroupElement object) {
                return object.getId().toString().equals(id);
            }
        });
    }

    /**
     * Compares by value, so any UUID with the same bits matches, such as one built from the same
     * string with UUID.fromString.
     */
    public CostGroupElement getCostGroupElement(final UUID id) {
        return ListFilter.find(costGroupElements, new ListFilter.Filter<CostGroupElement>() {
            @Override
            public boolean match(CostGroupElement object) {
                return object.getId().equals(id);
            }
        });
    }

    /**
     * Applies the same lowercase string rule to items. Group and item ids overlap in value, so
     * passing a group id string here can match an item that has the same value.
     */
    public CostElement getCostElement(final String id) {
        return ListFilter.find(costElements, new ListFilter.Filter<CostElement>() {
            @Override
            public boolean match(CostElement object) {
                return object.getId().toString().equals(id);
            }
        });
    }

    /**
     * Only this overload checks for null first and returns null without scanning. The other
     * overloads just find no match for a null id.
     */
    public CostElement getCostElement(final UUID id) {
        if(id == null)
            return null;
        return ListFilter.find(costElements, new ListFilter.Filter<CostElement>() {
            @Override
            public boolean match(CostElement object) {
                return object.getId().equals(id);
            }
        });
    }
}
