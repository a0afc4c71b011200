/*
 * Shows a pickable list of items above a create panel. The panel slides between a compact "create
 * new" button and an expanded form with a name field and an icon grid. Tapping a row sends that
 * row's adapter item to the callback's onSelect. The create button opens the form, or, when
 * forceCreate is set, calls onCreate at once. The complete button checks that a name was typed and
 * an icon chosen before calling onCreate. onLayout records the two Y positions the animations move
 * between. mMode records which transition finished last, so tryToClose can fold the form back
 * before the host closes.
 */
package com.meldeza.pf.dialogs.create;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeza.common.i.OnAnimationStartEndListener;
import com.meldeza.common.ui.UI;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Group;
import com.meldeza.pf.app.finance.FinanceItemIcon;
import com.meldeza.pf.ui.grid.ElementIconGrid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemListView<I> extends FrameLayout implements View.OnClickListener, ElementIconGrid.OnIconSelectListener {
	
	private static final int CREATE_MODE = 1;
	private static final int SELECT_MODE = 2;
	/**
	 * Marks that no icon has been picked in the grid yet; the complete button refuses to create
	 * while mIconId holds it.
	 */
	private static final int INDEFINITE_ID = -1;
	
	private FrameLayout headerLayout;
	private LinearLayout iconsLayoutWrap;
	private FrameLayout createItemLayout;
	private LinearLayout createItemBtn;
	private FrameLayout divider1;
	private FrameLayout divider2;
	private ElementIconGrid iconGrid;
	private EditText editTextCreate;
	private ImageButton btnCreate;
	private TextView headerText;
	private TextView createItemLabel;
	private ListView list;
	
	/**
	 * Если true, то нажатие на кнопку "создать новый" сразу вызывает callback.onCreate с пустым именем,
	 * не открывая форму создания
	 */
	private boolean forceCreate = false;
	
	/**
	 * Both targets are refreshed on every layout pass: close moves createItemLayout back to its
	 * own laid-out top, and open moves it up to the top of the icon area.
	 */
	private float selectModeY;
	private float createModeY;
	/**
	 * Changes only when an open or close animation ends, so during a transition it still holds the
	 * previous mode.
	 */
	private int mMode = SELECT_MODE;
	/**
	 * Written by the grid's onSelect and reset to INDEFINITE_ID when close finishes.
	 */
	private int mIconId = INDEFINITE_ID;
	
	/**
	 * Holds the latest open or close set so a new transition can cancel one still running.
	 */
	private AnimatorSet anim;
    private ItemAdapter<I> adapter;
    
    private ItemListViewCallback<I> callback;

	public ItemListView(Context context) {
        this(context, null);
    }

    public ItemListView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ItemListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.widget_create_item_from_list,this);

        headerLayout = findViewById(R.id.header);
        iconsLayoutWrap = findViewById(R.id.icons_layout_wrap);
        createItemLayout = findViewById(R.id.create_item_layout);
        createItemBtn = findViewById(R.id.create_item_btn);
        divider1 = findViewById(R.id.divider1);
        divider2 = findViewById(R.id.divider2);
        iconGrid = findViewById(R.id.icon_grid);
        editTextCreate = findViewById(R.id.create_item_input);
        btnCreate = findViewById(R.id.create_item_btn_complete);
        headerText = findViewById(R.id.header_text);
        createItemLabel = findViewById(R.id.create_item_label);
        list = findViewById(R.id.list);

        headerText.setTypeface(App.getMediumTypeface());
        Typeface regularTypeface = App.getRegularTypeface();
        createItemLabel.setTypeface(regularTypeface);
        editTextCreate.setTypeface(regularTypeface);
        createItemBtn.setOnClickListener(this);
        btnCreate.setOnClickListener(this);

        iconGrid.setShowIndicator(true);
        iconGrid.setOnIconSelectListener(this);

        // The handler reads adapter, so setItemsAdapter must have been called before rows can be
        // clicked.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read before UI.btnClick so the deferred action captures the clicked
                // row's item.
                final I item = adapter.getItem(position);

                UI.btnClick(() -> {
                    // With no callback set, the selection is ignored.
                    if (callback != null) callback.onSelect(item);
                });
            }
        });
    }

    /**
     * Если true, то нажатие на "создать новый" сразу вызывает callback.onCreate вместо открытия формы создания
     */
    public void setForceCreate(boolean forceCreate) {
    	this.forceCreate = forceCreate;
	}

    void setCallback(ItemListViewCallback<I> callback) {
        this.callback = callback;
    }

    void setTitle(String title) {
        headerText.setText(title);
    }

    void setCreateBtnLabel(String str) {
        createItemLabel.setText(str);
    }

    /**
     * Wraps a flat icon list in a one-entry map under a Group with id 1 and an empty name, because
     * the grid only takes grouped icons.
     */
    void setIcons(List<FinanceItemIcon> icons) {
        Map<Group, List<FinanceItemIcon>> map = new HashMap<>();
        Group group = new Group(1,"");
        map.put(group, icons);
        iconGrid.setIcons(map);
    }

    void setIcons(Map<Group, List<FinanceItemIcon>> icons) {
        iconGrid.setIcons(icons);
    }

    void setItemsAdapter(ItemAdapter<I> itemsAdapter) {
        this.adapter = itemsAdapter;
        list.setAdapter(itemsAdapter);
    }

    private void open() {
    	
    	// Cancelling an Animator also fires its onAnimationEnd, so a close cut short here still
    	// resets the form and mode before this open starts.
    	if (anim != null && anim.isRunning()) anim.cancel();

        anim = new AnimatorSet();
        
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(createItemLayout, Y, createModeY);
        yAnim.setInterpolator(new DecelerateInterpolator(1.5f));
        
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(iconsLayoutWrap, ALPHA, 1F);
        
        anim.addListener(new OnAnimationStartEndListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The form's views are swapped in at the start rather than the end, so they are
				// already visible while the panel slides up and the icons fade in.
				iconsLayoutWrap.setVisibility(View.VISIBLE);
				divider1.setVisibility(View.GONE);
				divider2.setVisibility(View.VISIBLE);
				editTextCreate.setVisibility(View.VISIBLE);
				createItemBtn.setVisibility(View.GONE);
				btnCreate.setVisibility(View.VISIBLE);
				createItemLayout.setBackgroundResource(R.drawable.bg_dialog_create_item_from_list_create_item_open);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The mode switches only after the slide, so tryToClose still returns true if
				// called mid-open.
				mMode = CREATE_MODE;
				
				//Открываем клавиатуру для ввода
				if (editTextCreate.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                    	imm.showSoftInput(editTextCreate, 0);
                    }
                }
			}
		});
        anim.playTogether(yAnim, alphaAnim);
        anim.start();
        
    }
    
    /**
     * Reverses open: the compact button returns at the start, while the icon area is hidden and
     * the form is reset only at the end, after the fade to 0 alpha.
     */
    private void close() {
    	
    	if (anim != null && anim.isRunning()) anim.cancel();
    	
    	anim = new AnimatorSet();
        
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(createItemLayout, Y, selectModeY);
        
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(iconsLayoutWrap, ALPHA, 0F);
        
        anim.addListener(new OnAnimationStartEndListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.GONE);
				editTextCreate.setVisibility(View.GONE);
				createItemBtn.setVisibility(View.VISIBLE);
				btnCreate.setVisibility(View.GONE);
				createItemLayout.setBackgroundResource(R.drawable.bg_dialog_create_item_from_list_create_item);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				iconsLayoutWrap.setVisibility(View.INVISIBLE);
				// Clearing the text, the grid selection and mIconId here means the next open
				// starts with a blank form.
				editTextCreate.setText("");
				iconGrid.clear();
				mIconId = INDEFINITE_ID;
				mMode = SELECT_MODE;
			}
		});
        anim.playTogether(yAnim, alphaAnim);
        anim.start();
    }
    
    /**
     * Если открыта форма создания (текущее состояние - CREATE_MODE),
     * закрываем её и отдаем false
     * @return разрешение закрыть виджет
     */
    boolean tryToClose() {
    	// In create mode this starts close and returns false, so the host keeps the widget; for
    	// example, a back press closes the form first and a second press is allowed through.
    	if (mMode == CREATE_MODE) {
			close();
			return false;
    	}
    	return true;
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			
			case R.id.create_item_btn:
                // When forceCreate is true, no form is shown and onCreate gets an empty name and
                // icon id 1 with no validation.
                UI.btnClick(!forceCreate ? this::open : () -> {
                    //При попытке открыть сразу окно для создания отдаем пустое имя
                    callback.onCreate("", 1);
                });
				break;
				
			case R.id.create_item_btn_complete:
				
				String title = editTextCreate.getText().toString();
				
				boolean fill;
				
				// Only an exactly empty string is rejected, so a name of spaces passes. The name
				// is checked before the icon, so with both missing only the name warning shows.
				if (title.equals("")) {
					Toast.makeText(getContext(),
							getContext().getString(R.string.dialog_create_item_from_list_warning_no_name),
							Toast.LENGTH_SHORT).show();
					fill = false;
				} else if (mIconId == INDEFINITE_ID) {
					Toast.makeText(getContext(),
							getContext().getString(R.string.dialog_create_item_from_list_warning_no_icon),
							Toast.LENGTH_SHORT).show();
					fill = false;
				} else {
					fill = true;
				}
				
				// The form is not closed after a successful create; it keeps its text and icon
				// until close runs.
				if (fill && callback != null) callback.onCreate(title, mIconId);
				
				break;

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// The base layout runs first so the children's tops are current when they are read.
		super.onLayout(changed, left, top, right, bottom);
		
		selectModeY = createItemLayout.getTop();
		createModeY = iconsLayoutWrap.getTop();
	}

	@Override
	public void onSelect(int iconId) {
		// Stores the picked icon for the complete button; close resets it.
		mIconId = iconId;
	}

	/**
	 * onSelect reports an existing row; onCreate reports a new name with an icon id.
	 */
	public interface ItemListViewCallback<E> {
	    void onSelect(E item);
	    void onCreate(String name, int iconId);
    }
	
}
