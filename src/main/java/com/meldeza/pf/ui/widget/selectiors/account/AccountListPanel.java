/*
 * Slides up a panel where the user picks a person, then one of that person's accounts, with a
 * switch for whether the choice is the default. setPersonAccounts sorts persons with
 * Person.orderBySort1 and, for each, adds a PersonIcon to the person strip and an AccountGrid page
 * to the pager, so icon index and page index match. Tapping a person icon highlights it and moves
 * the pager to its page. An account tap comes back through onSelect, goes to Callback with the
 * switch state, and closes the panel. open does nothing until setPersonAccounts has run, and the
 * slide animations move Y between openY and closeY, which each layout recomputes.
 */
package com.meldeza.pf.ui.widget.selectiors.account;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Switch;

import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.widgets.scrolls.ParallaxScroll;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Person;
import com.meldeza.pf.app.finance.Account;
import com.meldeza.pf.images.ImageCache;
import com.meldeza.pf.ui.widget.FragmentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AccountListPanel extends FragmentView implements AccountGrid.Callback {

    public interface Callback {
        /**
         * isDefault is the switch state at the moment of selection.
         */
        void onPersonAccountSelect(Person person, Account account, boolean isDefault);
    }

    // ------------------------------------------------------------------------

    private ParallaxScroll personsPanel;
    private AccountPager accountPager;
    private Switch btnSetDefault;
    private List<PersonIcon> personIcons = new ArrayList<>();
    private AccountPageAdapter adapter;
    private Callback callback;
    /**
     * Replaced on each open and close, so it holds whichever animation was built last.
     */
    private ObjectAnimator anim;
    /**
     * Set by setPersonAccounts and never cleared here; open() is ignored while it is false.
     */
    private boolean complete = false;
    /**
     * Layout top of the panel, where the open animation ends.
     */
    private int openY;
    /**
     * One panel height below openY, where the close animation ends.
     */
    private int closeY;

    // ------------------------------------------------------------------------

    private class PersonIcon extends ParallaxScroll.Cell implements View.OnClickListener {

        /**
         * Person's sort1 value, handed to ParallaxScroll through getOrderId.
         */
        private int position;
        /**
         * Index of this person's AccountGrid in the adapter, equal to this icon's index in
         * personIcons.
         */
        private int page;
        private View selectionLayout;

        // --------------------------------------------------------------------

        public PersonIcon(Context context, Person person, int page) {
            super(context);

            inflate(context, R.layout.view_account_list_person_icon, this);

            ImageView icon = (ImageView) findViewById(R.id.icon);
            selectionLayout = findViewById(R.id.selection);

            icon.setImageBitmap(ImageCache.getInstance().getRoundBitmap(person.getPhotoUri()));
            this.position = person.getSort1();
            this.page = page;

            setOnClickListener(this);
        }

        // --------------------------------------------------------------------

        private void select() {

            // Hides every highlight, this icon's too, then shows only this one, so exactly one
            // person is marked.
            for(PersonIcon pi: personIcons) {
                pi.selectionLayout.setVisibility(View.INVISIBLE);
            }

            selectionLayout.setVisibility(View.VISIBLE);
            // The pager was set with paging disabled in the constructor, and this call is how
            // person taps change the page.
            accountPager.setCurrentItem(page, true);
        }

        // --------------------------------------------------------------------

        @Override
        public int getOrderId() {
            return position;
        }

        // --------------------------------------------------------------------

        @Override
        public void onClick(View v) {
            select();
        }

        // --------------------------------------------------------------------

    }

    // ------------------------------------------------------------------------

    public AccountListPanel(Context context) {
        this(context, null);
    }

    public AccountListPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountListPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.widget_transction_accounts_list, this);
        personsPanel = (ParallaxScroll) findViewById(R.id.persons_panel);
        accountPager = (AccountPager) findViewById(R.id.pager);
        btnSetDefault = (Switch) findViewById(R.id.btn_default);

        // Person icons drive page changes through select().
        accountPager.setPagingEnabled(false);
        Utils.setTypeface(this, R.id.header, App.getMediumTypeface());
        Utils.setTypeface(this, R.id.btn_default_label, App.getRegularTypeface());
    }

    // ------------------------------------------------------------------------

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // ------------------------------------------------------------------------

    @Override
    protected void beforeOpen() {
        // Opening makes the panel clickable as soon as it starts to slide in.
        anim = ObjectAnimator.ofFloat(this, View.Y, openY);
        anim.addListener(new OnAnimationStartListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setClickable(true);
            }
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(200);
        setOpenAnimation(anim);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void beforeClose() {
        anim = ObjectAnimator.ofFloat(this, View.Y, closeY);
        anim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Stays clickable until the slide-out finishes, and only then turns off.
                setClickable(false);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(250);
        setCloseAnimation(anim);
    }

    // ------------------------------------------------------------------------

    public void setAccountIsDefault(boolean b) {
        // Sets the state that the next onSelect passes on as isDefault.
        btnSetDefault.setChecked(b);
    }

    // ------------------------------------------------------------------------

    @Override
    public void open() {
        if(!complete) return;
        super.open();
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // For example, top 600 and height 900 give openY 600 and closeY 1500, fully below its
        // laid-out spot.
        openY = getTop();
        closeY = getTop() + getHeight();

        // When mMode equals 2, the panel is moved back to closeY after every layout, so a
        // re-layout does not show it at its laid-out position.
        if(mMode == 2) {
            setY(closeY);
        }
    }

    // ------------------------------------------------------------------------

    public void setPersonAccounts(Map<Person,List<Account>> accounts) {

        // Taken from the pager so the grid's column count matches the pager's height formula.
        int columns = accountPager.getColumns();

        int pageId = 0;
        adapter = new AccountPageAdapter();

        // Drops the previous person icons before rebuilding; the old adapter is replaced below.
        for(PersonIcon old : personIcons) {
            personsPanel.removeView(old);
        }
        personIcons.clear();

        List<Person> persons = new ArrayList<>();
        persons.addAll(accounts.keySet());
        // Sorting fixes the page order instead of relying on the map's key order.
        Collections.sort(persons, Person.orderBySort1);

        for(Person p : persons) {
            // pageId runs 0, 1, 2 in the same order the grids are added to the adapter.
            PersonIcon pi = new PersonIcon(getContext(), p, pageId++);
            personIcons.add(pi);
            personsPanel.addView(pi);

            AccountGrid grid = new AccountGrid(getContext(), p, accounts.get(p), columns, this);
            adapter.addGrid(grid);
        }

        accountPager.setAdapter(adapter);

        // With an empty map nothing is selected and the pager has no pages.
        if(personIcons.size() > 0) {
            personIcons.get(0).select();
        }

        // The person strip shows only when there are two or more persons.
        personsPanel.setVisibility(personIcons.size() < 2 ? View.GONE : View.VISIBLE);

        // Set even for an empty map, so open() then proceeds.
        complete = true;
    }

    // ------------------------------------------------------------------------

    @Override
    public void onSelect(Person person, Account account) {
        if(callback != null) {
            callback.onPersonAccountSelect(person, account, btnSetDefault.isChecked());
        }
        // Closes whether or not a callback is set.
        close();
    }

    // ------------------------------------------------------------------------

}
