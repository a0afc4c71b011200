/*
 * Base editor view that inflates a shared layout with an item icon, a name field, an owner photo
 * and a scrolling person panel, then places the subclass's parameters view below them. Subclasses
 * receive name edits through onNameTextChanged, icon taps through onIconClick and person picks
 * through onPersonSelect. Tapping the owner photo slides the parameters layout down by the panel's
 * height to uncover the person row, or back up, but opening happens only after
 * setEnablePersonPanel(true). personPanelVisibility follows the last finished slide.
 */
package com.meldeza.pf.dialogs.edit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.widgets.scrolls.ParallaxScroll;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.images.ImageCache;

import java.util.List;

abstract public class AbsEditItemView<I> extends FrameLayout implements AbsEditItemInterface, View.OnClickListener {
	
	private static final int PERSON_PANEL_GONE = 0;
	private static final int PERSON_PANEL_VISIBLE = 1;
	
	private TextView itemName;
	private ImageView icon;
	private ImageView ownerPhoto;
	private ParallaxScroll personPanel;
	private ViewGroup parametersLayout;
	
	/**
	 * Если false, то панелька с фотками персонажей никогда не открывается
	 */
	private boolean enablePersonPanel = false;
	
	private ObjectAnimator animPersonPanel;
	
	/**
	 * Updated only when a slide ends, so the owner photo toggle decides from the last finished
	 * state, not the one in progress.
	 */
	private int personPanelVisibility = PERSON_PANEL_GONE;
	
	public AbsEditItemView(Context context) {
		super(context);
		
		inflate(context, R.layout.widget_edit_item, this);
		
		icon = findViewById(R.id.icon);
		ownerPhoto = findViewById(R.id.owner_photo);
		itemName = findViewById(R.id.name);
		personPanel = findViewById(R.id.persons_panel);
		parametersLayout = findViewById(R.id.parameters_layout);
		
		// Runs inside this constructor, so the subclass's own field initializers and constructor
		// body have not run yet when onViewCreate is called.
		parametersLayout.addView(onViewCreate(context));
		// Called after the subclass view is attached but before click and text listeners are set.
		onViewCreated();
		
		icon.setOnClickListener(this);
		ownerPhoto.setOnClickListener(this);
		
		itemName.setTypeface(App.getMediumTypeface());
		
		Typeface cond40 = App.getRegularTypeface();
		Utils.setTypeface(this, R.id.owner_label, cond40);
		
		// setText fires TextWatchers, so setItemName also reaches onNameTextChanged, not just user
		// typing.
		itemName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				onNameTextChanged(s.toString());
			}
		});
	}
	
	protected abstract View onViewCreate(Context context);
	
	protected abstract void onNameTextChanged(String name);
	
	protected abstract void onPersonSelect(Person person);
	
	protected abstract void onIconClick();
	
	/**
	 * После создания вьюшки. Запускается еще до первого отображения на экране. Можно, например, иницилизировать адаптеры и т.п.
	 */
	protected void onViewCreated() {}
	
	/**
	 * Если true, то панелька с фотками персонажей открывается как обычно.
	 */
	public boolean isEnablePersonPanel() {
		return enablePersonPanel;
	}

	public void setEnablePersonPanel(boolean enablePersonPanel) {
		this.enablePersonPanel = enablePersonPanel;
	}

	@Override
	public void setPersons(List<Person> persons) {
		// Each call appends icons without removing earlier ones, so passing the same list twice
		// shows every person twice.
		for (Person person : persons) {
			PersonIcon personIcon = new PersonIcon(getContext(), person);
			personIcon.setOnClickListener(onPersonIconClickListener);
			personPanel.addView(personIcon);
		}
	}

	@Override
	public void setOwnerPhoto(Person person) {
		// A null person shows the empty-photo placeholder instead of a bitmap.
		if (person != null) {
			ownerPhoto.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
		} else {
			ownerPhoto.setImageResource(R.drawable.icon_photo_empty);
		}
	}

	@Override
	public void setItemIcon(int iconId) {
		// iconId is used directly as a drawable resource id.
		icon.setImageResource(iconId);
	}

	@Override
	public void setItemName(String text) {
		itemName.setText(text);
	}
	
	@Override
	public void setNameCanChange(boolean status) {
		// Disabling stops edits but leaves the current text shown.
		itemName.setEnabled(status);
	}
	
	public boolean isPersonPanelOpen() {
		return personPanelVisibility == PERSON_PANEL_VISIBLE;
	}
	
	public void openPersonPanel() {
		
		// With the panel disabled the tap does nothing and the state stays PERSON_PANEL_GONE.
		if (!enablePersonPanel) {
			return;
		}
		
		if (animPersonPanel != null && animPersonPanel.isRunning()) animPersonPanel.cancel();
		
		// Uses the panel's measured height at call time, so the parameters layout moves down just
		// far enough to uncover it.
		animPersonPanel = ObjectAnimator.ofFloat(parametersLayout, TRANSLATION_Y, personPanel.getHeight());
		animPersonPanel.setDuration(200);
		animPersonPanel.addListener(new OnAnimationStartEndListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				App.SystemLog("animPersonPanelOpen.started");
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				personPanelVisibility = PERSON_PANEL_VISIBLE;
			}
		});
			
		animPersonPanel.start();
		
		
	}
	
	public void closePersonPanel() {
		
		// Closing is not gated by enablePersonPanel, so an already-open panel can always be slid
		// back.
		if (animPersonPanel != null && animPersonPanel.isRunning()) animPersonPanel.cancel();
		
		// Translation 0 returns the parameters layout to its laid-out position, covering the panel
		// again.
		animPersonPanel = ObjectAnimator.ofFloat(parametersLayout, TRANSLATION_Y, 0);
		animPersonPanel.setDuration(200);
		animPersonPanel.addListener(new OnAnimationStartEndListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				App.SystemLog("animPersonPanelClose.started");
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				personPanelVisibility = PERSON_PANEL_GONE;
			}
		});
		
		animPersonPanel.start();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
			case R.id.icon:
				onIconClick();
				break;
				
			case R.id.owner_photo:
				// Opens when the last finished state is gone; any other state closes.
				if (personPanelVisibility == PERSON_PANEL_GONE) {
					openPersonPanel();
				} else {
					closePersonPanel();
				}
				break;
				
			default:
				break;
		}
		
	}
	
	/**
	 * Shared by every person icon: it reports the tapped icon's person, then slides the panel
	 * shut.
	 */
	private final OnClickListener onPersonIconClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Person person = ((PersonIcon) v).getPerson();
			onPersonSelect(person);
			closePersonPanel();
		}
	};
	
	/**
	 * Фото персонажа, которое используется в {@link #personPanel personPanel}
	 */
	private final static class PersonIcon extends ParallaxScroll.Cell {
		
		Person person;
		ImageView icon;
		
		PersonIcon(Context context, Person person) {
			super(context);
			
			this.person = person;
			
			inflate(context, R.layout.edit_item_person_panel_icon, this);
			
			icon = findViewById(R.id.icon);
			icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
		}
		
		@Override
		public int getOrderId() {
			// Gives the person's sort1 value as this cell's order id.
			return person.getSort1();
		}
		
		public Person getPerson() {
			return person;
		}
	}
	
}
