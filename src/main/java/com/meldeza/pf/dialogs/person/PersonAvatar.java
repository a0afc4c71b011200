package com.meldeza.pf.dialogs.person;

/**
 * One offered avatar: its id (the index PersonHelper stores, saved as "icon://id") and the
 * drawable it shows.
 */
public class PersonAvatar {

    private final int id;
    private final int resId;

    public PersonAvatar(int id, int resId) {
        this.id = id;
        this.resId = resId;
    }

    public int getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }
}
