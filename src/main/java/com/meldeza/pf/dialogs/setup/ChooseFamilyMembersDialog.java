/*
 * Lets the user pick one row from ChooseFamilyMembersAdapter and reports the choice through
 * Callback, together with the budget type given at construction. The list is built in onCreate. A
 * click dismisses the dialog, maps the position to the row's type id and invokes the callback.
 */
package com.meldeza.pf.dialogs.setup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldeza.common.Utils;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class ChooseFamilyMembersDialog
    extends Dialog {

  private ChooseFamilyMembersAdapter adapter;
  private ListView listView;
  private Callback callback;
  private int budgetType;
  /**
   * Set on the first click, so the callback fires at most once per dialog instance even if more
   * clicks arrive before the dismissal takes effect.
   */
  private boolean pressed = false;

  public ChooseFamilyMembersDialog(@NonNull Context context,
                                   int budgetId,
                                   Callback callback) {
    super(context, R.style.AlertDialogTheme);
    this.callback = callback;
    budgetType = budgetId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_choose_family_members);

    listView = (ListView) findViewById(R.id.list);

    adapter = new ChooseFamilyMembersAdapter(getContext());

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent,
                              View view,
                              int position,
                              long id) {
        dismiss();
        int budgetSubType = adapter.getBudgetType(position);
        if (!pressed) {
          pressed = true;
          // budgetType is passed back unchanged from the constructor; only the second argument
          // depends on which row was clicked.
          callback.onSelectBudgetSubType(budgetType, budgetSubType);
        }
      }
    });

    Utils.setTypeface(this, R.id.title, App.getMediumTypeface());
  }

  public interface Callback {
    void onSelectBudgetSubType(int budgetType, int budgetSubType);
  }
}
