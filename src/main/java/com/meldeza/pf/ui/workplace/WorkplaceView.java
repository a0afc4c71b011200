/*
 * Shows a four-page pager of income, account, cost and credit screens, with a frame above it where
 * a single edit view can be opened, and fades itself in and out at its laid-out position. Call
 * init after construction: it attaches the page adapter and page listener and stores the
 * controller that dialogs use. When the user changes page, the fab animates, the toolbar config is
 * swapped and first-time help appears after 300 ms. Changes made through setPage are silent. While
 * an edit view is open, toolbar updates and back handling go to it and paging is off until
 * onEndClose.
 */
package com.meldeza.pf.ui.workplace;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.github.clans.fab.FloatingActionButton;
import com.meldeza.common.Utils;
import com.meldeza.common.i.OnAnimationEndListener;
import com.meldeza.common.i.OnAnimationStartListener;
import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.ex.ViewPagerEx;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarListener;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.AppPreferences;
import com.meldeza.pf.HelpPreferences;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.dialogs.help.AccountHelpTutorial1Dialog;
import com.meldeza.pf.dialogs.help.CostHelpDialog;
import com.meldeza.pf.dialogs.help.CostHelpTutorial1Dialog;
import com.meldeza.pf.dialogs.help.CostHelpTutorial2Dialog;
import com.meldeza.pf.dialogs.help.CostHelpTutorial3Dialog;
import com.meldeza.pf.dialogs.help.CostHelpTutorial4Dialog;
import com.meldeza.pf.dialogs.help.CostMoveIconsHelpDialog;
import com.meldeza.pf.dialogs.help.CreditHelpTutorial1Dialog;
import com.meldeza.pf.dialogs.help.CreditHelpTutorial2Dialog;
import com.meldeza.pf.dialogs.help.IncomeHelpTutorial1Dialog;
import com.meldeza.pf.dialogs.help.IncomeHelpTutorial2Dialog;
import com.meldeza.pf.dialogs.settings.WorkplaceSettingsDialog;
import com.meldeza.pf.fragments.FragmentPagerAdapter;
import com.meldeza.pf.fragments.workplace.AccountFragment;
import com.meldeza.pf.fragments.workplace.CostFragment;
import com.meldeza.pf.fragments.workplace.CreditFragment;
import com.meldeza.pf.fragments.workplace.IncomeFragment;
import com.meldeza.pf.ui.widget.FragmentView;
import com.meldeza.pf.ui.workplace.transaction.TransactionView;
import com.meldeza.pf.ui.workplace.transaction.TransactionViewCallback;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WorkplaceView extends FragmentView implements View.OnClickListener, FragmentView.Listener {
    // Page indices are also positions in the pager and in PageAdapter. cfgToolbarConfigByPage,
    // tryShowHelp, onClick, updFabVisibility and the adapter all switch on these values, so
    // reordering pages means changing every one of them.
    public static final int INCOME_PAGE = 0;
    public static final int ACCOUNT_PAGE = 1;
    public static final int COST_PAGE = 2;
    public static final int CREDIT_PAGE = 3;

    // Action keys carried by the toolbar buttons and matched in the constructor's listener. Each
    // page's info button has its own key, so one shared listener can open the help for that page.
    private static final String OPEN_SETTINGS = "Open.Settings";
    private static final String INCOME_HELP = "Action.IncomeHelp";
    private static final String ACCOUNT_HELP = "Action.AccountHelp";
    private static final String COST_HELP = "Action.CostHelp";
    private static final String CREDIT_HELP = "Action.CreditHelp";
    private ToolbarConfig accountPageToolbarConfig;
    private ToolbarConfig incomePageToolbarConfig;
    // Taken from the top and bottom of the last layout. The open animation moves the view to
    // openY, and the close animation parks it at closeY, below its own area.
    private int openY;
    private int closeY;
    private ViewPagerEx pager;
    private FloatingActionButton fab;
    private ToolbarConfig costPageToolbarConfig;
    private ToolbarConfig creditPageToolbarConfig;
    private FrameLayout editFrame;
    private int fabMargin = 0;
    private FragmentView editView;
    // Config of the current page, set only by cfgToolbarConfigByPage. It stays null until setPage
    // runs or a page is selected by the user.
    private ToolbarConfig curToolbarConfig;
    private MainContentController controller;
    private FragmentManager mFragmentManager;
    private boolean mAnimatingFab;
    private int mMinCellWidth;
    private int mMinCellHeight;
    private int orientation = 1;
    // incPersonCount and decPersonCount also request a layout, but setPersonCount does not.
    private int personCount = 0;
    private PageAdapter pageAdapter;
    private AppPreferences appPref;
    private HelpPreferences helpPref;
    private WorkplaceViewCallback callback;

    @SuppressWarnings("unused")
    public void setCallback(WorkplaceViewCallback callback) {
        this.callback = callback;
    }

    public WorkplaceView(Context context) {
        this(context, null);
    }

    public WorkplaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Inflates the layout, looks up the pager, fab and edit frame, and builds the four page
    // toolbar configs around one shared listener. The controller is not known yet; the listener
    // reads the field when a button is pressed, so the controller is the one that init stored.
    public WorkplaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        me = this;
        appPref = new AppPreferences(context);

        inflate(context, R.layout.workplace_layout, this);

        fabMargin = context.getResources().getDimensionPixelSize(R.dimen.fab_margin_default);

        pager = findViewById(R.id.pager);
        // A limit of 5 is above the four pages, so every page fragment is kept once created, and
        // findCostFragment can find the cost fragment by tag from any page.
        pager.setOffscreenPageLimit(5);
        fab = findViewById(R.id.fab_new_item);
        editFrame = findViewById(R.id.edit_frame);

        Resources res = getResources();
        mMinCellWidth = res.getDimensionPixelSize(R.dimen.grid_min_icon_width);
        mMinCellHeight = res.getDimensionPixelSize(R.dimen.grid_min_icon_height);

        orientation = context.getResources().getInteger(R.integer.orientation);

        fab.setOnClickListener(this);

        // Dispatches on the action key of the pressed element. Back goes through goBack, so it
        // follows the same edit view, level-2 and close order as system back. Income and credit
        // help pick a tutorial by the move-icon saving preference.
        ToolbarListener listener = it -> {
            switch (it.getAction()) {
                case "Public.ToolbarAction.Back":
                    goBack();
                    break;
                case OPEN_SETTINGS:
                    new WorkplaceSettingsDialog(getContext(), controller).show();
                    break;
                case INCOME_HELP:
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        new IncomeHelpTutorial1Dialog(getContext(), controller).show();
                    } else {
                        new IncomeHelpTutorial2Dialog(getContext(), controller).show();
                    }
                    break;
                case ACCOUNT_HELP:
                    new AccountHelpTutorial1Dialog(getContext(), controller).show();
                    break;
                case COST_HELP:
                    new CostHelpDialog(getContext()).show();
                    break;
                case CREDIT_HELP:
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        new CreditHelpTutorial1Dialog(getContext(), controller).show();
                    } else {
                        new CreditHelpTutorial2Dialog(getContext(), controller).show();
                    }
                    break;
            }
        };

        // All four configs are built the same way: back nav button, page title on the left, then
        // settings and info buttons on the right. Only the title and the help key differ.
        accountPageToolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        accountPageToolbarConfig.setNavButton(new ToolbarImageButton(
                context,
                "Public.ToolbarAction.Back",
                R.drawable.__cm_ic_btn_back_regular));
        accountPageToolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.accounts)));
        accountPageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                OPEN_SETTINGS,
                R.drawable.ic_btn_settings_regular));
        accountPageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                ACCOUNT_HELP,
                R.drawable.ic_btn_info_regular));
        accountPageToolbarConfig.setToolbarListener(listener);

        incomePageToolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        incomePageToolbarConfig.setNavButton(new ToolbarImageButton(
                context,
                "Public.ToolbarAction.Back",
                R.drawable.__cm_ic_btn_back_regular));
        incomePageToolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.incomes)));
        incomePageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                OPEN_SETTINGS,
                R.drawable.ic_btn_settings_regular));
        incomePageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                INCOME_HELP,
                R.drawable.ic_btn_info_regular));
        incomePageToolbarConfig.setToolbarListener(listener);

        costPageToolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        costPageToolbarConfig.setNavButton(new ToolbarImageButton(
                context,
                "Public.ToolbarAction.Back",
                R.drawable.__cm_ic_btn_back_regular));
        costPageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                OPEN_SETTINGS,
                R.drawable.ic_btn_settings_regular));
        costPageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                COST_HELP,
                R.drawable.ic_btn_info_regular));
        costPageToolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.costs)));
        costPageToolbarConfig.setToolbarListener(listener);

        creditPageToolbarConfig = ToolbarConfigFactory.get(context, ToolbarStyle.DEFAULT);
        creditPageToolbarConfig.setNavButton(new ToolbarImageButton(
                context,
                "Public.ToolbarAction.Back",
                R.drawable.__cm_ic_btn_back_regular));
        creditPageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                OPEN_SETTINGS,
                R.drawable.ic_btn_settings_regular));
        creditPageToolbarConfig.addRightElement(new ToolbarImageButton(
                context,
                CREDIT_HELP,
                R.drawable.ic_btn_info_regular));
        creditPageToolbarConfig.addLeftElement(new ToolbarText(context, context.getString(R.string.credits)));
        creditPageToolbarConfig.setToolbarListener(listener);

        // Used by tryShowHelp to remember which tutorials were already shown.
        helpPref = new HelpPreferences(context);
    }

    // Must run before the pager is used. Notification starts off, so the page listener does
    // nothing until setPage turns it on. The controller is stored last, and the toolbar listener
    // and help dialogs read it from the field.
    public void init(FragmentManager mgr, MainContentController controller) {
        mFragmentManager = mgr;
        pageAdapter = new PageAdapter(mFragmentManager);
        pager.setAdapter(pageAdapter);
        pager.setNotifyChangePage(false);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Reacts only to changes made while the flag is on. setPage turns it off around
                // its own setCurrentItem, so jumping to a page in code skips the fab animation,
                // toolbar swap and help.
                if (pager.isNotifyChangePage()) {
                    updFabVisibility(i);
                    cfgToolbarConfigByPage(i);
                    toolbar.config(curToolbarConfig, 300);
                    // Help waits 300 ms, the same as the toolbar transition above, so the dialog
                    // appears after the toolbar has changed.
                    Utils.postDelayed(() -> {
                        tryShowHelp(i);
                    }, 300);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        this.controller = controller;
    }

    // Maps a page index to its config, for example COST_PAGE (2) to costPageToolbarConfig. An
    // unknown index returns early and leaves curToolbarConfig unchanged.
    private void cfgToolbarConfigByPage(int page) {
        ToolbarConfig cfg;
        switch (page) {
            case INCOME_PAGE:
                cfg = incomePageToolbarConfig;
                break;
            case ACCOUNT_PAGE:
                cfg = accountPageToolbarConfig;
                break;
            case COST_PAGE:
                cfg = costPageToolbarConfig;
                break;
            case CREDIT_PAGE:
                cfg = creditPageToolbarConfig;
                break;
            default:
                return;
        }
        curToolbarConfig = cfg;
    }

    // An open edit view takes priority, so its own toolbar stays shown. Otherwise the current page
    // config is applied over the given duration.
    @Override
    public void updToolbarByView(Toolbar toolbar, long duration) {
        if (editView != null && editView.isOpen()) {
            editView.updToolbarByView(toolbar, duration);
        } else {
            toolbar.config(curToolbarConfig, duration);
        }
    }

    // Jumps without smooth scrolling while notification is off, so only curToolbarConfig is
    // updated here. The flag is turned back on afterwards so later swipes do trigger
    // onPageSelected.
    private void setPage(int page) {
        cfgToolbarConfigByPage(page);
        pager.setNotifyChangePage(false);
        pager.setCurrentItem(page, false);
        pager.setNotifyChangePage(true);
    }


    // setPage runs first so the current item and curToolbarConfig are ready when beforeOpen builds
    // its animation and checks the page.
    public void setPageAndOpen(int page) {
        setPage(page);
        open();
    }

    // Builds the open animation but does not start it; setOpenAnimation receives it. The view
    // fades from 0 to 1 over 300 ms, and at the start it moves to openY and switches the toolbar.
    // On the cost page only the fade plays and the fab stays hidden at scale 0. On other pages the
    // fab then grows to scale 1, for 600 ms in all.
    @Override
    protected void beforeOpen() {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator opaAnim = ObjectAnimator.ofFloat(this, View.ALPHA, 0, 1);
        opaAnim.setDuration(300);
        opaAnim.addListener(new OnAnimationStartListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                me.setAlpha(0);
                me.setY(openY);
                toolbar.config(curToolbarConfig, 300);
            }
        });

        // show fab
        Interpolator interpolator = new DecelerateInterpolator();
        ObjectAnimator opaFab = ObjectAnimator.ofFloat(fab, View.SCALE_Y, 1);
        opaFab.setInterpolator(interpolator);
        opaFab.setDuration(300);
        ObjectAnimator opa2Fab = ObjectAnimator.ofFloat(fab, View.SCALE_X, 1);
        opa2Fab.setInterpolator(interpolator);
        opa2Fab.setDuration(300);

        AnimatorSet fabAnim = new AnimatorSet();
        fabAnim.playTogether(opa2Fab, opaFab);

        // Resets the fab before the animation so it pops in from nothing. On the cost page this
        // reset alone keeps it hidden.
        fab.setVisibility(INVISIBLE);
        fab.setScaleX(0);
        fab.setScaleY(0);

        if (pager.getCurrentItem() == COST_PAGE) {
            set.play(opaAnim);
        } else {
            fabAnim.addListener(new OnAnimationStartListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fab.setVisibility(VISIBLE);
                }
            });
            set.playSequentially(opaAnim, fabAnim);
        }

        setOpenAnimation(set);
    }

    // Shows the first-time help for the visible page only once opening has finished.
    @Override
    protected void afterOpen() {
        tryShowHelp(pager.getCurrentItem());
    }

    // Fades to 0 over 300 ms and moves the view to closeY only when the fade ends, so the jump is
    // never visible.
    @Override
    protected void beforeClose() {
        ObjectAnimator opaAnim = ObjectAnimator.ofFloat(this, View.ALPHA, 0);
        opaAnim.setDuration(300);
        opaAnim.addListener(new OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                me.setY(closeY);
            }
        });
        setCloseAnimation(opaAnim);
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    // The layout request also makes onLayout refresh openY and closeY.
    public void incPersonCount() {
        personCount++;
        requestLayout();
    }

    public void decPersonCount() {
        personCount--;
        requestLayout();
    }

    // Each page's main tutorial is shown at most once and marked in helpPref right after show. The
    // variant depends on the move-icon saving preference. The timing comes from callers:
    // afterOpen, or 300 ms after a user page change.
    private void tryShowHelp(int page) {
        switch (page) {
            case INCOME_PAGE:
                if (!helpPref.isIncomeHelpShown()) {
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        new IncomeHelpTutorial1Dialog(getContext(), controller).show();
                    } else {
                        new IncomeHelpTutorial2Dialog(getContext(), controller).show();
                    }
                    helpPref.setIncomeHelpShown(true);
                }
                break;
            case ACCOUNT_PAGE:
                if (!helpPref.isAccountHelpShown()) {
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        new AccountHelpTutorial1Dialog(getContext(), controller).show();
                    } else {
                        new AccountHelpTutorial1Dialog(getContext(), controller).show();
                    }
                    helpPref.setAccountHelpShown(true);
                }
                break;
            case COST_PAGE:
                // On the first cost visit one of four tutorials is chosen. Move-icon saving on
                // gives tutorial 1. Otherwise, with no transactions yet, tutorial 3 is shown if
                // the cost fragment's first icon type equals 4, else tutorial 4. With
                // transactions, tutorial 2 is shown.
                if (!helpPref.isCostHelpShown()) {
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        new CostHelpTutorial1Dialog(getContext(), controller).show();
                    } else {
                        if (!helpPref.hasTransactions()) {
                            if (findCostFragment().getFirstIconType() == 4) {
                                new CostHelpTutorial3Dialog(getContext()).show();
                            } else {
                                new CostHelpTutorial4Dialog(getContext()).show();
                            }
                        } else {
                            new CostHelpTutorial2Dialog(getContext(), controller).show();
                        }
                    }
                    helpPref.setCostHelpShown(true);

                } else if (!helpPref.isHelpShown("WorkplaceCostMoveIcon")) {
                    // The count is read before it is incremented, so a visit that reads 5 only
                    // raises it to 6, and the next visit shows the move-icons dialog and marks it
                    // shown for good.
                    int count = helpPref.getCostIconMoveHelpReq();
                    if (count > 5) {
                        CostMoveIconsHelpDialog dlg = new CostMoveIconsHelpDialog(getContext());
                        dlg.show();
                        helpPref.setHelpShown("WorkplaceCostMoveIcon");
                    } else {
                        helpPref.reqCostIconMoveHelpInc();
                    }
                }
                break;
            case CREDIT_PAGE:
                if (!helpPref.isCreditHelpShown()) {
                    if (appPref.isEnableSaveTransactByMoveIcon()) {
                        new CreditHelpTutorial1Dialog(getContext(), controller).show();
                    } else {
                        new CreditHelpTutorial2Dialog(getContext(), controller).show();
                    }
                    helpPref.setCreditHelpShown(true);
                }
                break;
        }
    }

    /**
     * Animates hiding the fab on the cost page and showing it on the others
     *
     * @param pos позиция страницы
     */
    private void updFabVisibility(int pos) {
        // On the cost page the fab shrinks to 0 with deceleration and becomes INVISIBLE when done.
        // On other pages it becomes VISIBLE at the start and grows to 1 with acceleration. Both
        // run 300 ms from the current scale, so a fab already visible on another page just stays
        // put.
        AnimatorSet animSet = new AnimatorSet();
        Animator.AnimatorListener lsn;
        if (pos == COST_PAGE) {
            Interpolator interpolator = new DecelerateInterpolator();
            ObjectAnimator opaFab = ObjectAnimator.ofFloat(fab, View.SCALE_Y, 0);
            opaFab.setInterpolator(interpolator);
            opaFab.setDuration(300);
            ObjectAnimator opa2Fab = ObjectAnimator.ofFloat(fab, View.SCALE_X, 0);
            opa2Fab.setInterpolator(interpolator);
            opa2Fab.setDuration(300);
            animSet.playTogether(opa2Fab, opaFab);
            lsn = new OnAnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    fab.setVisibility(INVISIBLE);
                }
            };
        } else {
            Interpolator interpolator = new AccelerateInterpolator();
            ObjectAnimator opaFab = ObjectAnimator.ofFloat(fab, View.SCALE_Y, 1);
            opaFab.setInterpolator(interpolator);
            opaFab.setDuration(300);
            ObjectAnimator opa2Fab = ObjectAnimator.ofFloat(fab, View.SCALE_X, 1);
            opa2Fab.setInterpolator(interpolator);
            opa2Fab.setDuration(300);
            animSet.playTogether(opa2Fab, opaFab);
            lsn = new OnAnimationStartListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    fab.setVisibility(VISIBLE);
                }
            };
        }
        animSet.addListener(lsn);
        animSet.start();
    }

    // Finds the fragment by the adapter's tag for position 2. FragmentManager returns null if no
    // fragment with that tag is attached.
    private CostFragment findCostFragment() {
        String tag = pageAdapter.getFragmentTag(COST_PAGE);
        return (CostFragment) mFragmentManager.findFragmentByTag(tag);
    }

    // Back is handled in this order: an open edit view goes back itself; then an open level 2 on
    // the cost page closes; then, when mMode is 1, the whole view closes and the cost fragment's
    // level 2 is reset too. Otherwise it returns false so the caller can handle back. True means
    // back was used here.
    @Override
    public boolean goBack() {
        CostFragment f = findCostFragment();

        if (editView != null && editView.isOpen()) {
            return editView.goBack();
        } else {
            if (pager.getCurrentItem() == COST_PAGE && f.isOpenLevel2()) {
                f.reqCloseLevel2();
            } else if (mMode == 1) {
                this.close();
                if (f != null) {
                    f.reqCloseLevel2();
                }
            } else {
                return false;
            }
        }
        return true;
    }

    // Records the laid-out bounds on every layout pass. When mMode is 2 it reapplies closeY, so a
    // relayout does not put a closed view back in place.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        openY = top;
        closeY = bottom;
        if (mMode == 2) {
            setY(closeY);
        }
    }

    // Only the fab is wired here. On the cost page it does nothing, since the fab is hidden there.
    // Each other page logs the tap, then asks the callback to create its item; with no callback
    // set, only the log is sent.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_new_item:
                UI.btnClick(() -> {
                    switch (pager.getCurrentItem()) {
                        case INCOME_PAGE: {
                            App.getInstance().sendUserActionLog("WorkplaceView", "Click", "Fab_Income", "");
                            if (callback != null) {
                                callback.reqCreateIncome();
                            }
                            break;
                        }
                        case COST_PAGE: {
                            break;
                        }
                        case ACCOUNT_PAGE: {
                            App.getInstance().sendUserActionLog("WorkplaceView", "Click", "Fab_Account", "");
                            if (callback != null) {
                                callback.reqCreateAccount();
                            }
                            break;
                        }
                        case CREDIT_PAGE: {
                            App.getInstance().sendUserActionLog("WorkplaceView", "Click", "Fab_Credit", "");
                            if (callback != null) {
                                callback.reqCreateCredit();
                            }
                            break;
                        }
                    }
                });
                break;
        }
    }

    // Called as the listener of the edit view. Paging is disabled so the pages cannot be swiped
    // under it; onEndClose enables it again.
    @Override
    public void onStartOpen(FragmentView af, long duration) {
        pager.setPagingEnabled(false);
    }

    @Override
    public void onEndOpen(FragmentView af) {

    }

    // Brings back the page toolbar with the same duration as the edit view's close animation.
    @Override
    public void onStartClose(FragmentView af, long duration) {
        if (toolbar == null) {
            App.Trace("WorkplaceView.onStartClose toolbar is null");
        }
        toolbar.config(curToolbarConfig, duration);
    }

    // Hides the keyboard through the edit view's window token before removing the view. Clearing
    // editView sends goBack and updToolbarByView back to page behavior.
    @Override
    public void onEndClose(FragmentView af) {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(af.getWindowToken(), 0);
        }
        editFrame.removeView(af);
        editView = null;
        pager.setPagingEnabled(true);
    }


    // Creates a fresh fragment for each page constant. Any other position returns null, and the
    // count is fixed at four to match.
    private static class PageAdapter extends FragmentPagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            switch (pos) {
                case INCOME_PAGE:
                    return new IncomeFragment();
                case ACCOUNT_PAGE:
                    return new AccountFragment();
                case COST_PAGE:
                    return new CostFragment();
                case CREDIT_PAGE:
                    return new CreditFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * Opens the transaction editor; a saved transaction without id is added, otherwise updated
     *
     * @param controller контроллер данных приложения
     */
    public void openTranForEdit(MainContentController controller, Transaction tran) {
        App.SystemLog("openTranForEdit");
        // The controller argument, not the field, is passed to the view and used in the save
        // callback.
        openEditView(new TransactionView(getContext(), tran, controller, new TransactionViewCallback() {
            @Override
            public void onSave(Transaction tran) {
                if (tran.getId() == null) {
                    controller.addTransaction(tran);
                } else {
                    controller.updTransaction(tran);
                }
            }
        }));
    }

    // Toolbar and listener are set before the view is added and opened, so onStartOpen reaches
    // this view. removeAllViews keeps at most one edit view in the frame. editView is assigned
    // before open, so back and toolbar updates go to it during its open animation.
    private void openEditView(FragmentView edit) {
        edit.setToolbar(toolbar);
        edit.setListener(this);
        editFrame.removeAllViews();
        editFrame.addView(edit);
        editView = edit;
        edit.open();
    }
}
