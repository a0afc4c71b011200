/*
 * Asks the user to confirm a currency as the default and returns its id through Listener on
 * confirmation. Everything is built in the constructor, which reads the currency's name resource
 * to fill the prompt. onClick then either reports the stored id or just closes the dialog.
 */
package com.meldeza.pf.dialogs.setup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;

public class SetupCurrencyDialog
    extends Dialog
    implements View.OnClickListener {

  private Listener listener;
  private int curId;

  public SetupCurrencyDialog(Context context, int currencyId, Listener listener) {
    super(context, R.style.AlertDialogTheme);

    // The layout is set here rather than in onCreate, so the findViewById calls below find their
    // views right away.
    setContentView(R.layout.dialog_setup_currency);

    this.curId = currencyId;
    this.listener = listener;

    TextView txt_desc = (TextView) findViewById(R.id.text1);
    txt_desc.setText(context.getString(R.string.dialog_set_default_currency_prompt, context.getString(Currency.get(currencyId).getNameStringId())));

    Button btn_ok = (Button) findViewById(R.id.btn_ok);
    Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

    btn_ok.setOnClickListener(this);
    btn_cancel.setOnClickListener(this);

    btn_ok.setTypeface(App.getMediumTypeface());

    Typeface regularTypeface = App.getRegularTypeface();
    txt_desc.setTypeface(regularTypeface);
    btn_cancel.setTypeface(regularTypeface);
  }


  @Override
  public void onClick(View v) {
    UI.btnClick(() -> {
      switch (v.getId()) {
        case R.id.btn_ok:
          // Reports the id captured at construction, not anything read from the views; cancel
          // closes without calling the listener.
          listener.onSetup(curId);
          dismiss();
          break;
        case R.id.btn_cancel:
          dismiss();
          break;
      }
    });
  }

  public interface Listener {
    void onSetup(int currencyId);
  }
}
