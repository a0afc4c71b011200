/*
 * Dialog that edits a cost group's name and icon. The constructor copies the group's current icon
 * id, and the icon grid overwrites it when an icon is picked. Save rejects an empty name with a
 * toast. Otherwise it writes the name and icon into the same CostGroup object, passes that object
 * to the listener and dismisses.
 */
package com.meldeza.pf.dialogs.edit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.costs.CostGroup;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.ui.grid.ElementIconGrid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CostGroupEditDialog extends Dialog implements ElementIconGrid.OnIconSelectListener{

	private DialogListener dialogListener;
    private CostGroup costGroup;
    private TextView nameTextView;
    private int iconId;

	public CostGroupEditDialog(Context context, CostGroup editGroup, DialogListener dialogListener) {
		super(context, R.style.BaseDialogTheme);
		this.dialogListener = dialogListener;
		this.costGroup = editGroup;
		// Starting from the group's icon means saving without picking keeps the old icon.
		this.iconId = editGroup.getIconId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_cost_group);

        final Window window = getWindow();
        if (window != null) {
        	// SOFT_INPUT_ADJUST_NOTHING keeps the dialog from resizing or panning when the
        	// keyboard appears.
        	window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        nameTextView = findViewById(R.id.name);
        final ImageButton btnSave = findViewById(R.id.btn_save);
        final ElementIconGrid iconGrid = findViewById(R.id.icon_grid);

        nameTextView.setText(costGroup.getName());

        //Typefaces
        final Typeface proxBold = App.getMediumTypeface();
        TextView headerText = findViewById(R.id.header_text);
		headerText.setTypeface(proxBold);

        final Typeface cond40 = App.getRegularTypeface();
        nameTextView.setTypeface(cond40);

        //Icon GRID
		Map<Group, List<FinanceItemIcon>> groupMap = new HashMap<>();
        // All group icons go under one empty Group, giving the grid a single section.
        groupMap.put(Group.empty(), CostHelper.getInstance().getGroupIcons());
        iconGrid.setIcons(groupMap);
        iconGrid.setShowIndicator(true);
        iconGrid.setOnIconSelectListener(this);

        btnSave.setOnClickListener(v -> UI.btnClick(() -> {
			final String title = nameTextView.getText().toString();

			// Only an exactly empty name is refused; the dialog then stays open.
			if (title.equals("")) {
				Toast.makeText(getContext(),
						getContext().getString(R.string.dialog_cost_group_edit_empty_name_warning),
						Toast.LENGTH_SHORT).show();
			} else {
				// The passed-in group is changed in place, so the caller's object already holds
				// the new values when onSave runs.
				costGroup.setName(title);
				costGroup.setIconId(iconId);
				if (dialogListener != null) {
					dialogListener.onSave(costGroup);
				}
				// Dismisses even when no listener was given.
				dismiss();
			}
		}));
    }

	@Override
	public void onSelect(int iconId) {
		this.iconId = iconId;
	}

	public interface DialogListener {
		void onSave(CostGroup editGroup);
	}
}
