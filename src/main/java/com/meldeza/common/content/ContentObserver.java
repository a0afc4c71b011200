package com.meldeza.common.content;

public interface ContentObserver<T> {

    /**
     * previous is the version before the update, null when notifyItemUpdate(item) is used.
     */
    void onUpdate(T item, T previous);

    void onRemove(T item);

    void onInsert(T item);
}
