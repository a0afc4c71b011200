/*
 * Rebuilds the result of the base generation, run with currency 0, into a single group. Each
 * source group whose element id appears in the switch becomes one new Cost made from the mapped
 * cost element. For that cost, the calendar amounts of all person costs in the old group are
 * summed per owner into one new PersonCost with a monthly calendar from the first day of the
 * current month. Groups without a mapping are dropped with their costs, and the returned model
 * holds one NOGROUP group containing every new cost and forbids adding groups.
 */
package com.meldeza.pf.helpers.generate;

import android.util.Pair;

import com.meldeza.common.base.Date;
import com.meldeza.common.base.ItemEx;
import com.meldeza.pf.App;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.PersonCost;
import com.meldeza.pf.data.models.cost.CostGenerateModel;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.utils.ListHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Deprecated
public class NoGroupSimpleCostGeneratorRu extends AbsSimpleCostGenerator {

    /**
     * Always passes currency id 0; the NotRu subclass converts amounts around this.
     */
    public NoGroupSimpleCostGeneratorRu(List<Person> listPerson, BigDecimal incomeAmount) {
        super(listPerson, 0, incomeAmount);
        App.SystemLog("NoGroupSimpleCostGeneratorRu");
    }

    @Override
    public CostGenerateModel generate() {
        CostGenerateModel generateModel = super.generate();

        List<CostGroup> costGroups = generateModel.getCostGroups();

        List<Cost> newCosts = new ArrayList<>();
        // Holds, per new cost, the merged per-owner person costs and calendars; only costs that
        // get them are put here, so the cost built for element 116 has no entry.
        Map<Cost, List<Pair<PersonCost, Calendar>>> costPersonCostMap = new HashMap<>();
        //по группам надо все пересоздать
        for (CostGroup costGroup : costGroups) {
            String costGroupGlobalElementId = costGroup.getGroupElementId().toString();
            String costElementId = null;
            // Maps a group element id to a cost element id; any id not listed leaves costElementId
            // null, so that group and all its costs are left out of the result.
            switch (costGroupGlobalElementId) {
                case "00000000-0000-0000-0000-000000000001":
                    costElementId = "00000000-0000-0000-0000-000000000111";
                    break;
                case "00000000-0000-0000-0000-000000000002":
                    costElementId = "00000000-0000-0000-0000-000000000112";
                    break;
                case "00000000-0000-0000-0000-000000000003":
                    costElementId = "00000000-0000-0000-0000-000000000113";
                    break;
                case "00000000-0000-0000-0000-000000000004":
                    costElementId = "00000000-0000-0000-0000-000000000114";
                    break;
                case "00000000-0000-0000-0000-000000000005":
                    costElementId = "00000000-0000-0000-0000-000000000115";
                    break;
                case "00000000-0000-0000-0000-000000000006":
                    costElementId = "00000000-0000-0000-0000-000000000116";
                    break;
                case "00000000-0000-0000-0000-000000000007":
                    costElementId = "00000000-0000-0000-0000-000000000117";
                    break;
                case "00000000-0000-0000-0000-000000000008":
                    costElementId = "00000000-0000-0000-0000-000000000118";
                    break;
                case "00000000-0000-0000-0000-000000000009":
                    costElementId = "00000000-0000-0000-0000-000000000119";
                    break;
                case "00000000-0000-0000-0000-000000000010":
                    costElementId = "00000000-0000-0000-0000-000000000120";
                    break;
                case "00000000-0000-0000-0000-000000000011":
                    costElementId = "00000000-0000-0000-0000-000000000121";
                    break;
                case "00000000-0000-0000-0000-000000000012":
                    costElementId = "00000000-0000-0000-0000-000000000122";
                    break;
                case "00000000-0000-0000-0000-000000000013":
                    costElementId = "00000000-0000-0000-0000-000000000123";
                    break;
                case "00000000-0000-0000-0000-000000000014":
                    costElementId = "00000000-0000-0000-0000-000000000124";
                    break;
                case "00000000-0000-0000-0000-000000000016":
                    costElementId = "00000000-0000-0000-0000-000000000127";
                    break;
            }
            if (null != costElementId) {
                //создаем cost
                Cost cost = Cost.fromElement(CostHelper.getInstance().getCostElement(costElementId), 0);
                // Added before the check below, so the skipped element still gets its Cost in the
                // group but no entry in costPersonCostMap.
                newCosts.add(cost);
                //для ранее созданных costGroup делаем новое РЗ
                if (costElementId.equals("00000000-0000-0000-0000-000000000116"))
                    continue;   //для этого элемента РЗ пока не надо

                // Collects the person-cost and calendar pairs of every cost in the old group, so
                // all of the group's costs collapse into the one new cost.
                List<Cost> costsInOldCostGroup = generateModel.getCosts(costGroup);
                List<Pair<PersonCost, Calendar>> personCostsAndCalendarsInOldCostGroup = new ArrayList<>();
                for (Cost c : costsInOldCostGroup) {
                    personCostsAndCalendarsInOldCostGroup.addAll(generateModel.getPersonCostsAndCalendars(c));
                }

                //отсортировали по владельцам
                Collections.sort(personCostsAndCalendarsInOldCostGroup, (o1, o2) -> o1.first.getOwnerId().compareTo(o2.first.getOwnerId()));
                //складываем персональные платежи для одного владельца
                UUID ownerId = ItemEx.UNKNOWN_ID;
                // pClPair is the pair being summed for the current owner. ownerId starts at
                // ItemEx.UNKNOWN_ID, so the first row normally opens a new pair. Leading rows
                // whose owner equals UNKNOWN_ID find no pair yet, and the null check below skips
                // their amounts.
                Pair<PersonCost, Calendar> pClPair = null;
                List<Pair<PersonCost, Calendar>> newPersonCostAndCalendarList = new ArrayList<>();
                // Relies on the sort above, because a new pair opens only when the owner changes;
                // unsorted input would split one owner into several pairs. Example: owners A, B, A
                // with amounts 10, 7, 5 sort to A, A, B and give A 15 and B 7.
                for (int i = 0, size = personCostsAndCalendarsInOldCostGroup.size(); i < size; i++) {
                    if (!personCostsAndCalendarsInOldCostGroup.get(i).first.getOwnerId().equals(ownerId)) {
                        ownerId = personCostsAndCalendarsInOldCostGroup.get(i).first.getOwnerId();
                        PersonCost newPersonCost = new PersonCost();
                        newPersonCost.setOwnerId(ownerId);
                        // Each owner's amounts are added onto the starting amount of this fresh
                        // every-month calendar.
                        Calendar newCalendar = Calendar.emptyEveryMonthCalendar(0, Date.today().firstDayOfMonth());

                        pClPair = new Pair<>(newPersonCost, newCalendar);
                        newPersonCostAndCalendarList.add(pClPair);
                    }
                    if (pClPair != null)
                        pClPair.second.setAmount(pClPair.second.getAmount().add(
                                personCostsAndCalendarsInOldCostGroup.get(i).second.getAmount()));
                }
                //добавили рег платежи и календари для нового cost
                costPersonCostMap.put(cost, newPersonCostAndCalendarList);
            }
        }

        //выделый те или иные cost  удалил cost-group, всё поместил в NOGROUP
        CostGroup oldGroup;
        Map<CostGroup, List<Cost>> newCostGroupCostMap = new HashMap<>();
        oldGroup = new CostGroup();
        // A fresh group object carrying only NOGROUP_ID; the groups from the base model are not
        // kept.
        oldGroup.setId(CostHelper.NOGROUP_ID);
        //обновили группу костов
        newCostGroupCostMap.put(oldGroup, newCosts);

        // A new model is returned instead of generateModel, so only the single group, the new
        // costs and the merged person costs survive.
        CostGenerateModel generatedModel = new CostGenerateModel(ListHelper.<CostGroup>wrap(oldGroup), newCostGroupCostMap);
        generatedModel.setCostPersonCostMap(costPersonCostMap);
        generatedModel.setEnableCreateCostGroup(false);//флаг, который скажет, что в эту модель нельзя добаить новых элементов, то есть новых групп
        return generatedModel;
    }

}
