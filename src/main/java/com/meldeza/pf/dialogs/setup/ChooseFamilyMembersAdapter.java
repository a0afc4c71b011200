/*
 * Supplies the rows of a list of family-composition choices, each pairing a numeric type id with
 * up to four avatar images and a text label. The constructor builds a fixed list of seven rows.
 * getView renders a row by its position, and getBudgetType lets the owning dialog turn a clicked
 * position back into the row's type id. Rows are never added or removed after construction.
 */
package com.meldeza.pf.dialogs.setup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.pf.App;
import com.meldeza.pf.R;

import java.util.ArrayList;
import java.util.List;

class ChooseFamilyMembersAdapter
    extends BaseAdapter {
  private Context context;
  /**
   * Fixed after construction, so a list position always means the same row in getView and in
   * getBudgetType.
   */
  private List<BudgetTypeRow> rows;

  /**
   * A zero icon value marks an empty avatar slot, which getView hides instead of loading an image.
   */
  private class BudgetTypeRow {
    int budgetType;
    int icon1 = 0;
    int icon2 = 0;
    int icon3 = 0;
    int icon4 = 0;
    String text;

    BudgetTypeRow(int budgetType, int icon1, int icon2, int icon3, int icon4,
                  String text) {
      this.budgetType = budgetType;
      this.icon1 = icon1;
      this.icon2 = icon2;
      this.icon3 = icon3;
      this.icon4 = icon4;
      this.text = text;
    }
  }

  ChooseFamilyMembersAdapter(Context context) {
    this.context = context;
    rows = new ArrayList<>();

    // Row order here is the display order. Ids 101 to 106 and 199 are the values getBudgetType
    // hands back. Row text comes from string resources resolved once with the constructor's
    // context.
    rows.add(new BudgetTypeRow(101, // type id
                               R.drawable.ava2, // icon 1
                               R.drawable.ava3, // icon 2
                               0, // icon 3
                               0, // icon 4
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type1_v2))); // text

    rows.add(new BudgetTypeRow(102,
                               R.drawable.ava4,
                               R.drawable.ava5,
                               R.drawable.ava8,
                               0,
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type2)));

    rows.add(new BudgetTypeRow(103,
                               R.drawable.ava2,
                               R.drawable.ava3,
                               R.drawable.ava7,
                               0,
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type3)));

    rows.add(new BudgetTypeRow(104,
                               R.drawable.ava4,
                               R.drawable.ava5,
                               R.drawable.ava8,
                               R.drawable.ava9,
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type4)));

    rows.add(new BudgetTypeRow(105,
                               R.drawable.ava2,
                               R.drawable.ava3,
                               R.drawable.ava8,
                               R.drawable.ava10,
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type5)));

    rows.add(new BudgetTypeRow(106,
                               R.drawable.ava4,
                               R.drawable.ava5,
                               R.drawable.ava9,
                               R.drawable.ava7,
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type6)));

    rows.add(new BudgetTypeRow(199,
                               R.drawable.ava16,
                               0,
                               0,
                               0,
                               context.getString(
                                   R.string.settings_dialog_choose_family_members_type99)));

  }

  @Override
  public int getCount() {
    return rows.size();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  /**
   * Despite the parameter name, this takes a list position, as passed from an item click; position
   * 6 yields 199. A position outside 0 to 6 makes ArrayList.get throw IndexOutOfBoundsException.
   */
  int getBudgetType(int id) {
    return rows.get(id).budgetType;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A fresh row is inflated on every call and convertView is not reused, so slots hidden with
    // GONE never need to be made visible again for another row.
    View v = View.inflate(context, R.layout.row_budget_type_family, null);

    ImageView icon1 = (ImageView) v.findViewById(R.id.icon1);
    ImageView icon2 = (ImageView) v.findViewById(R.id.icon2);
    ImageView icon3 = (ImageView) v.findViewById(R.id.icon3);
    ImageView icon4 = (ImageView) v.findViewById(R.id.icon4);

    TextView text = (TextView) v.findViewById(R.id.text);
    text.setTypeface(App.getRegularTypeface());

    BudgetTypeRow item = rows.get(position);

    // For row 101, icon1 and icon2 show two avatars, while icon3 and icon4 hold zero and are set
    // to GONE, so they take no layout space.
    if (item.icon1 != 0) {
      icon1.setImageResource(item.icon1);
    } else {
      icon1.setVisibility(View.GONE);
    }

    if (item.icon2 != 0) {
      icon2.setImageResource(item.icon2);
    } else {
      icon2.setVisibility(View.GONE);
    }

    if (item.icon3 != 0) {
      icon3.setImageResource(item.icon3);
    } else {
      icon3.setVisibility(View.GONE);
    }

    if (item.icon4 != 0) {
      icon4.setImageResource(item.icon4);
    } else {
      icon4.setVisibility(View.GONE);
    }

    text.setText(item.text);

    return v;
  }


}
