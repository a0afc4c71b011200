/*
 * Edits a free-text comment. The dialog opens with the given text in an input field and, on
 * confirmation, passes the field's current contents to DialogCallback. The constructor sets the
 * window to resize for the soft keyboard, while views, typefaces and click handling are wired in
 * onCreate.
 */
package com.meldeza.pf.dialogs.transaction;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;

public class CommentDialog
    extends Dialog
    implements View.OnClickListener {

  private Button btn_ok;
  private Button btn_cancel;
  private EditText etComment;

  private String mText;
  private DialogCallback onResultListener;

  public CommentDialog(Context context,
                       String text,
                       DialogCallback callback) {
    super(context, R.style.AlertDialogTheme);
    onResultListener = callback;
    mText = text;
    // ADJUST_RESIZE makes the soft keyboard resize the dialog's window rather than lay over it
    // while the comment is typed.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_transaction_comment);

    btn_cancel = (Button) findViewById(R.id.btn_cancel);
    btn_ok = (Button) findViewById(R.id.btn_ok);
    etComment = (EditText) findViewById(R.id.etComment);
    // A null initial text shows as an empty field instead of being passed to setText.
    etComment.setText(mText == null ? "" : mText);

    Typeface m = App.getMediumTypeface();
    TextView tv_name = (TextView) findViewById(R.id.tv_prompt);
    tv_name.setTypeface(m);
    btn_ok.setTypeface(m);

    Typeface r = App.getRegularTypeface();
    btn_cancel.setTypeface(r);
    etComment.setTypeface(r);

    btn_cancel.setOnClickListener(this);
    btn_ok.setOnClickListener(this);

    // The layout-transition helper is only called on API 16 (JELLY_BEAN) and above; older devices
    // skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ViewGroup window = (ViewGroup) findViewById(R.id.window);
      Utils.setChangingLayoutTransition(window);
    }
  }

  @Override
  public void onClick(View view) {

    UI.btnClick(() -> {
          switch (view.getId()) {
            case R.id.btn_cancel:
              dismiss();
              break;
            // The comment passed back may be empty. Cancel closes without calling back, so the
            // callback only ever receives text the user confirmed.
            case R.id.btn_ok:
              dismiss();
              onResultListener.onSuccess(etComment.getText().toString());
              break;
          }
        }
    );
  }

  public interface DialogCallback {
    void onSuccess(String comment);
  }
}
