/*
 * Builds the cost editing screen: a name field, an icon, a currency row, a scrolling panel of
 * participant icons and an embedded calendar view, with each user action forwarded to a
 * CostEditViewCallback. The dialog fills it in this order: setCallback, cfgViewByCost, setPersons,
 * then setPerson1Active, which marks the first sorted icon and asks the callback to select that
 * person. Participant icons are kept in two lists, and hidden ones join the panel only when the
 * plus cell is tapped. Calendar display and calendar events are delegated to ItemCalendarView.
 */
package com.meldeza.pf.dialogs.edit.cost;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.ui.widgets.scrolls.ParallaxScroll;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Currency;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.calendar.Calendar;
import com.meldeza.pf.app.costs.Cost;
import com.meldeza.pf.dialogs.edit.ItemCalendarView;
import com.meldeza.pf.helpers.CostHelper;
import com.meldeza.pf.images.ImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CostEditView extends FrameLayout implements CostEditViewInterface, View.OnClickListener {
	private TextView nameTextView;
	private ImageView icon;
	private TextView currencyTextView;
	private CostEditViewCallback callback;
	private ParallaxScroll personPanel;
	/**
	 * Иконки участников, показанные в панели.
	 */
	private final List<PersonIcon> personIcons = new ArrayList<>();
	/**
	 * Icons for persons without a cost; they are built up front but stay out of the panel until
	 * the plus cell is tapped.
	 */
	private final List<PersonIcon> invisiblePersonIcons = new ArrayList<>();
	private ItemCalendarView calendarView;

	public CostEditView(@NonNull Context context) {
		super(context);
		inflate(context, R.layout.edit_cost_default, this);
		nameTextView = findViewById(R.id.name);
		icon = findViewById(R.id.icon);
		currencyTextView = findViewById(R.id.currency);
		personPanel = findViewById(R.id.persons_panel);
		calendarView = findViewById(R.id.calendar);
		icon.setOnClickListener(this);
		findViewById(R.id.currency_layout).setOnClickListener(this);
		nameTextView.setTypeface(App.getMediumTypeface());
		Typeface regularTypeface = App.getRegularTypeface();
		currencyTextView.setTypeface(regularTypeface);
		Utils.setTypeface(this, R.id.currency_label, regularTypeface);
		Utils.setTypeface(this, R.id.owner_label, regularTypeface);
		nameTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, including setText from setName, reaches the callback, so the
				// cost's name follows the field; changes made before setCallback are dropped by
				// this check.
				if (callback != null) {
					callback.onNameChanged(s.toString());
				}
			}
		});
	}

	public void setCallback(CostEditViewCallback callback) {
		this.callback = callback;
		// The calendar view gets the same callback, so its amount, date and enable requests reach
		// the dialog.
		if (calendarView != null) {
			calendarView.setCallback(callback);
		}
	}

	@Override
	public void setPersons(List<Person> values, List<Person> hiddenPersons) {
		// Icons are appended to the existing list without clearing it first.
		for (Person person : values) {
			PersonIcon personIcon = new PersonIcon(getContext(), person);
			personPanel.addView(personIcon);
			personIcons.add(personIcon);
		}
		for (Person person : hiddenPersons) {
			PersonIcon personIcon = new PersonIcon(getContext(), person);
			invisiblePersonIcons.add(personIcon);
		}
		// The plus cell appears only when at least one person is hidden.
		if (hiddenPersons.size() > 0) {
			personPanel.addView(new PlusBtn(getContext()));
		}
		// The transition is set after the initial adds, so those adds are not animated, while
		// icons added later by the plus cell are.
		personPanel.setLayoutTransition(new LayoutTransition());
	}

	@Override
	public void setPerson1Active() {
		if (personIcons.size() > 0) {
			// The list is sorted with the Cell order comparator, then the first icon is marked and
			// its person selected; with an empty list, nothing happens.
			Collections.sort(personIcons, ParallaxScroll.Cell.order);
			PersonIcon personIcon = personIcons.get(0);
			personIcon.marker.setVisibility(VISIBLE);
			if (callback != null) {
				callback.onPersonSelect(personIcon.personId);
			}
		}
	}

	@Override
	public void cfgViewByCost(Cost cost) {
		setName(cost.getName());
		setCostIcon(CostHelper.getInstance().getCostIconById(cost.getIconId()).getResId());
		setCurrency(Currency.get(cost.getCurId()));
	}

	@Override
	public void setName(String name) {
		nameTextView.setText(name);
	}

	@Override
	public void setCostIcon(int resId) {
		icon.setImageResource(resId);
	}

	@Override
	public void setCurrency(Currency currency) {
		currencyTextView.setText(currency.getIso_code());
	}

	@Override
	public void setCalendar(Calendar calendar) {
		calendarView.setCalendar(calendar);
	}

	@Override
	public void cfgCalendar(Calendar calendar) {
		calendarView.cfgCalendar(calendar);
	}

	@Override
	public void onClick(View v) {
		// Only the icon and the currency row are registered with this listener; each tap becomes a
		// picker request to the callback.
		switch (v.getId()) {
			case R.id.icon:
				if (callback != null) {
					callback.reqAdjustIcon();
				}
				break;
			case R.id.currency_layout:
				if (callback != null) {
					callback.reqAdjustCurrency();
				}
				break;
		}
	}

	/**
	 * A panel cell for one person: a round photo, a marker shown while the person is selected, and
	 * the person's sort1 value as its order id.
	 */
	private class PersonIcon extends ParallaxScroll.Cell implements OnClickListener {
		private View marker;
		private UUID personId;
		private int position;

		public PersonIcon(Context context, Person person) {
			super(context);
			personId = person.getId();
			position = person.getSort1();
			inflate(context, R.layout.icon_person_edit_cost_view, this);
			ImageView icon = findViewById(R.id.photo);
			marker = findViewById(R.id.marker);
			marker.setVisibility(GONE);
			icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
			setOnClickListener(this);
		}

		@Override
		public int getOrderId() {
			return position;
		}

		@Override
		public void onClick(View v) {
			// Only the clicked icon keeps its marker visible; hidden icons are skipped until they
			// are moved into personIcons.
			for (PersonIcon icon : personIcons) {
				icon.marker.setVisibility(icon.equals(v) ? View.VISIBLE : View.GONE);
			}
			if (callback != null) {
				callback.onPersonSelect(personId);
			}
		}
	}

	/**
	 * A cell that reveals hidden persons. It reuses the person icon layout with a plus image and a
	 * fixed order id of 999, and tapping it removes the cell and moves every hidden icon into the
	 * panel and into personIcons.
	 */
	private class PlusBtn extends ParallaxScroll.Cell implements View.OnClickListener {
		public PlusBtn(Context context) {
			super(context);
			inflate(context, R.layout.icon_person_edit_cost_view, this);
			ImageView image = findViewById(R.id.photo);
			image.setImageResource(R.drawable.btn_add_person_cost);
			findViewById(R.id.marker).setVisibility(GONE);
			setOnClickListener(this);
		}

		@Override
		public int getOrderId() {
			return 999;
		}

		@Override
		public void onClick(View v) {
			personPanel.removeView(v);
			for (PersonIcon icon : invisiblePersonIcons) {
				personPanel.addView(icon);
				personIcons.add(icon);
			}
		}
	}
}
