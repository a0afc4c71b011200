/*
 * Carries one popup choice: an action string, usually one of the constants below, plus optional
 * string arguments read back by index.
 */
package com.meldeza.pf.dialogs.popup;

public class PopupViewAction {

    public final static String HIDE = "hide";
    public final static String DETAIL = "detail";
    public final static String EDIT = "edit";
    public final static String DELETE = "delete";
    public final static String RESTORE = "restore";
    public final static String SELECT = "select";
    public final static String VISIBLE = "visible";
    public final static String GET_CREDIT = "getCredit";
    public final static String PAY_CREDIT = "payCredit";

    private String action;
    private String[] items;

    /**
     * Leaves items null, so getItems returns null and getString or getInt would then throw.
     */
    public PopupViewAction(String action) {
        this.action = action;
    }

    public PopupViewAction(String action, String item) {
        this.action = action;
        this.items = new String[]{item};
    }

    public PopupViewAction(String action, String[] items) {
        this.action = action;
        this.items = items;
    }

    public String getAction() {
        return action;
    }

    public String[] getItems() { return items; }

    public String getString(int i) {
        return items[i];
    }

    /**
     * Parses the item as a decimal int, e.g. "42" gives 42; a non-numeric item throws
     * NumberFormatException.
     */
    public int getInt(int i) {
        return Integer.valueOf(items[i]);
    }
}
