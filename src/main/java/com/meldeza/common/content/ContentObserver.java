package com.meldeza.common.content;

public interface ContentObserver<T> {

    /**
     * newItem is null when notifyItemUpdate is called with a single item.
     */
    void onUpdate(T oldItem, T newItem);

    void onRemove(T item);

    void onInsert(T item);
}
