package com.meldeza.pf.fragments.workplace;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.meldeza.common.ui.UI;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarButton;
import com.meldeza.pf.App;
import com.meldeza.pf.Host;
import com.meldeza.pf.R;
import com.meldeza.pf.app.Transaction;
import com.meldeza.pf.data.controller.plugins.ReportsPlugin;
import com.meldeza.pf.ui.workplace.PersonParallaxGrid;
import com.meldeza.pf.ui.workplace.WorkplaceView;
import com.meldeza.pf.ui.workplace.costs.ChoosePersonCostView;
import com.meldeza.pf.ui.workplace.costs.CostCells;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen's workplace the way a finger does: taps, long presses, dialogs. */
public final class WorkplaceDriver {
    private final Host host;
    private final Set<Activity> focusedActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Dialog> focusedDialogs = Collections.newSetFromMap(new IdentityHashMap<>());

    public WorkplaceDriver(Host host) {
        this.host = host;
    }

    /** Reads through the app's controller off the main thread, as the app does. */
    public static <T> T get(Single<T> single) {
        return single.subscribeOn(Schedulers.newThread()).toBlocking().value();
    }

    public static <T> List<T> list(Observable<T> items) {
        return items.toList().subscribeOn(Schedulers.newThread()).toBlocking().single();
    }

    /** The id of the person with the given name. */
    public static UUID person(String name) {
        return get(App.getInstance().getController().getPersons()
                .filter(p -> p.getName().equals(name)).toSingle()).getId();
    }

    /** A finance item's transactions (item types: 1 income, 2 account, 4 credit). */
    public static List<Transaction> transactions(int itemType, UUID id) {
        return list(new ReportsPlugin(App.getInstance().getController())
                .getFinanceItemTransactionsUnsafe(itemType, id));
    }

    public Activity activity() {
        return host.current();
    }

    /**
     * Lets time pass on the main thread (delayed clicks, animations) in small steps, giving the
     * app's background threads real time meanwhile, until the condition holds and the app takes
     * taps again. What background threads bring takes no time on the main thread's clock, so it
     * can show before UI's lock against double taps opens (a message 25 or 200 ms after the last
     * tap), and a tap then would be dropped; a user, who has to see it first, taps later.
     */
    public void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            host.step();
            focus();
            if (condition.getAsBoolean() && takesTaps()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; in front: " + host.current() + ", dialog " + dialog()
                        + (takesTaps() ? "" : ", taps locked"));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether UI's lock against double taps is open (UI.btnClick and UI.safeClick drop a tap while it is shut). */
    private static boolean takesTaps() {
        try {
            Field lock = UI.class.getDeclaredField("lockWindow");
            lock.setAccessible(true);
            return !lock.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the window focus to the activity in front and to a dialog that has just been shown,
     * as Android does (Robolectric does not), so that their first-focus work runs.
     */
    private void focus() {
        Activity activity = host.current();
        if (activity != null && focusedActivities.add(activity)) {
            activity.onWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.isShowing() && focusedDialogs.add(dialog)) {
            dialog.onWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the given time pass on the main thread, and the app's background work go on. */
    public void pass(long ms) {
        long[] left = {ms / 50};
        until(() -> --left[0] <= 0, 60000);
        host.settle(200, 20000);
    }

    /** Opens the drawer with the toolbar's menu button and picks the item with the given id. */
    public void menu(int itemId) {
        DrawerLayout drawer = activity().findViewById(R.id.drawer_layout);
        toolbar(null, "Public.ToolbarAction.Menu");
        frames(1000);
        if (!drawer.isDrawerOpen(Gravity.LEFT)) {
            throw new AssertionError("the drawer did not open");
        }
        activity().findViewById(itemId).performClick();
        frames(1000);
        pass(1000);
    }

    /**
     * Lets the given time pass frame by frame, drawing the screen each frame as Android's renderer
     * does (Robolectric draws nothing), so that views that move while drawn (the drawer) move.
     */
    public void frames(long ms) {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            host.step();
            decor.draw(canvas);
        }
    }

    /** Presses a main-screen button (btn_incomes, btn_accounts, btn_costs) and waits for the page. */
    public void open(int buttonId) {
        activity().findViewById(buttonId).performClick();
        WorkplaceView workplace = activity().findViewById(R.id.workplace);
        until(workplace::isOpen, 20000);
        pass(1000);
    }

    /** The item cell (account, income, credit) whose item has the given id. */
    public PersonParallaxGrid.ItemCell<?> cell(String itemId) {
        List<PersonParallaxGrid.ItemCell<?>> cells = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), PersonParallaxGrid.ItemCell.class, cells);
        for (PersonParallaxGrid.ItemCell<?> cell : cells) {
            if (itemId.equals(cell.getItemId())) {
                return cell;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    /** The shown cost or cost-group cell of the cost page for the given item. */
    public View costCell(UUID itemId) {
        return CostCells.find(activity().getWindow().getDecorView(), itemId);
    }

    /** The "+" cell of the cost page's open level (the second level's when open). */
    public View plusCell() {
        List<View> cells = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), View.class, cells);
        cells.removeIf(v -> !v.getClass().getSimpleName().equals("PlusBtn") || !v.isShown());
        return cells.get(cells.size() - 1);
    }

    public static <T> void collect(View view, Class<?> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add((T) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }

    /** Holds a finger on the view until a long press is recognised, then lifts it. */
    public void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        pass(500);
    }

    /**
     * Drags the icon onto the target view and holds it there, as a finger does. The drag is
     * started by the app (a scroll on the icon); Android's drag-and-drop delivery, which Robolectric
     * lacks, is played here as ViewRootImpl plays it: the window hears the drag start, the finger's
     * location over the target, the drop and the end.
     */
    public void drag(View icon, View target, String clipLabel) {
        drag(icon, target, clipLabel, null);
    }

    /** As drag(icon, target, clipLabel), the drag carrying the dragged item's id as its clip text. */
    public void drag(View icon, View target, String clipLabel, String clipText) {
        long down = SystemClock.uptimeMillis();
        float x = icon.getWidth() / 2f;
        float y = icon.getHeight() / 2f;
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, x + 40, y + 40, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_MOVE, x + 120, y + 120, 0));
        ClipDescription description = new ClipDescription(clipLabel, new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        ClipData clip = clipText == null ? null : new ClipData(description, new ClipData.Item(clipText));
        View root = activity().getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float tx = at[0] + target.getWidth() / 2f;
        float ty = at[1] + target.getHeight() / 2f;
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, 0, 0, description));
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_LOCATION, tx, ty, description));
        pass(1000);
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, tx, ty, description, clip));
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED, 0, 0, description));
        icon.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
        pass(500);
    }

    private static DragEvent dragEvent(int action, float x, float y, ClipDescription description) {
        return dragEvent(action, x, y, description, null);
    }

    private static DragEvent dragEvent(int action, float x, float y, ClipDescription description, ClipData clip) {
        return DragEvent.obtain(action, x, y, 0, 0, 0, null, description, clip, null, null, true);
    }

    /** Taps the view once and waits out the double-tap time. */
    public void tap(View view) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(ViewConfiguration.getDoubleTapTimeout() + 500);
    }

    /** Long-presses the item's icon and picks an entry (btn_edit, btn_hide, ...) from its menu. */
    public void itemMenu(String itemId, int entryId) {
        until(() -> cell(itemId) != null, 10000);
        PersonParallaxGrid.ItemCell<?> cell = cell(itemId);
        longPress(cell.findViewById(R.id.icon));
        click(entryId);
    }

    /** The dialog on top. */
    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The showing dialog of the given type shown last (another may have been shown over it and closed). */
    public Dialog shown(Class<? extends Dialog> type) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = dialog;
            }
        }
        return found;
    }

    /** Clicks the view with the given id in the dialog on top, once it is there, and lets the app react. */
    public void click(int viewId) {
        until(() -> dialog() != null && dialog().findViewById(viewId) != null, 10000);
        View view = dialog().findViewById(viewId);
        pass(300);
        view.performClick();
        pass(1000);
    }

    /** Picks the row of the list or grid that shows the given text, once the list shows it. */
    public void pickItem(AbsListView list, String text) {
        until(() -> find(list, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                pass(1000);
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in " + list);
    }

    /**
     * Picks the person for the cost just picked in the cost dialog (GetPersonCostDialog), which
     * loads the cost's persons first: waits until the dialog has closed by itself (the cost has
     * one person) or holds the person's row (null: the first row shown), taps the row and waits
     * for the dialog to close.
     */
    public void pickPerson(Dialog dialog, String name) {
        Predicate<View> row = v -> v instanceof ChoosePersonCostView.PersonRow && (name == null
                ? v.getVisibility() == View.VISIBLE
                : ((ChoosePersonCostView.PersonRow) v).getPerson() != null
                        && name.equals(((ChoosePersonCostView.PersonRow) v).getPersonName()));
        until(() -> !dialog.isShowing() || find(dialog.getWindow().getDecorView(), row) != null, 20000);
        if (dialog.isShowing()) {
            find(dialog.getWindow().getDecorView(), row).performClick();
            until(() -> !dialog.isShowing(), 20000);
        }
    }

    /**
     * Whether the transaction editor (a TransactionView) in the view has loaded its transaction:
     * its item fields take taps from then on.
     */
    public static boolean loaded(View editor) {
        return editor.findViewById(R.id.item_in).hasOnClickListeners()
                || editor.findViewById(R.id.item_out).hasOnClickListeners();
    }

    /** Types an amount on the keyboard view (digit keys btn0..btn9) of the dialog on top. */
    public void type(String digits) {
        for (char c : digits.toCharArray()) {
            int id = activity().getResources().getIdentifier("btn" + c, "id", activity().getPackageName());
            dialog().findViewById(id).performClick();
            pass(300);
        }
    }

    /** Presses the toolbar button with the given action, in the dialog on top or else the screen. */
    public void toolbar(Dialog dialog, String action) {
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        View button = find(root, v -> v instanceof ToolbarButton && v.isShown()
                && action.equals(((ToolbarButton) v).getAction()));
        if (button == null) {
            throw new AssertionError("no toolbar button " + action);
        }
        View inner = ((ViewGroup) button).getChildAt(0);
        inner.performClick();
        pass(1000);
    }

    /** Turns on, in the page's workplace settings, the switch that shows hidden items. */
    public void showHidden(int switchId) {
        toolbar(null, "Open.Settings");
        click(switchId);
        dialog().dismiss();
        pass(500);
    }

    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }


}
