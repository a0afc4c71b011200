/*
 * Immutable pairing of an ItemEx subtype with three long stamps for its creation, update and
 * deletion. The constructor sets all four values, and the getters return them unchanged, handing
 * back the item reference itself.
 */
package com.meldeza.common.db;

import com.meldeza.common.base.ItemEx;

public class UpdItemEntry<I extends ItemEx> {
    private I item;
    private long create_stamp, update_stamp, delete_stamp;

    public UpdItemEntry(I item, long create_stamp, long update_stamp, long delete_stamp){
        this.item = item;
        this.create_stamp = create_stamp;
        this.update_stamp = update_stamp;
        this.delete_stamp = delete_stamp;
    }

    public I getItem(){
        return item;
    }

    public long getCreateStamp(){
        return create_stamp;
    }

    public long getUpdateStamp(){
        return update_stamp;
    }

    public long getDeleteStamp(){
        return delete_stamp;
    }
}
