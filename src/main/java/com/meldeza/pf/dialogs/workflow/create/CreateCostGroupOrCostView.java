/*
 * Shows the first workflow page with two buttons and forwards each tap to a
 * CreateCostOrCostGroupInterface: one button asks for a cost group, the other for a cost without a
 * group. The host must call setCallback first; until then, and for any other view id, a click does
 * nothing.
 */
package com.meldeza.pf.dialogs.workflow.create;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.dialogs.create.CreateCostOrCostGroupInterface;

public class CreateCostGroupOrCostView extends FrameLayout implements View.OnClickListener
{
	private CreateCostOrCostGroupInterface callback;
	
	public CreateCostGroupOrCostView(@NonNull Context context)
	{
		// Every constructor funnels into the three-argument one, where the layout is inflated and
		// the listeners are attached.
		this(context, null);
	}
	
	public CreateCostGroupOrCostView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public CreateCostGroupOrCostView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		// The layout is inflated with this view as parent, so the findViewById calls below find
		// the buttons and labels inside it.
		inflate(context, R.layout.widget_create_cost_group_or_cost, this);
		findViewById(R.id.btn_create_cost_group).setOnClickListener(this);
		findViewById(R.id.btn_create_cost_no_group).setOnClickListener(this);
		
		Typeface regular = App.getRegularTypeface();
		Utils.setTypeface(this, R.id.label1, regular);
		Utils.setTypeface(this, R.id.label2, regular);
	}
	
	public void setCallback(CreateCostOrCostGroupInterface callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void onClick(@NonNull View view)
	{
		Runnable onClickAction;
		switch (view.getId()) {
		case R.id.btn_create_cost_group:
			if (callback != null) {
				// The action is built as a Runnable so both buttons share the single UI.btnClick
				// call at the end.
				onClickAction = () -> callback.createCostGroup();
			} else {
				return;
			}
			break;
		case R.id.btn_create_cost_no_group:
			if (callback != null) {
				onClickAction = () -> callback.createCostNoGroup();
			} else {
				return;
			}
			break;
		default:
			return;
		}
		UI.btnClick(onClickAction);
	}
}
