/*
 * Base for objects keyed by an int id, with two sentinel ids (NEW_ID, ID_INDEFINITE), a removed
 * flag and a lazily created list of weakly held update listeners that NotifyUpdates calls with
 * this item.
 */
package com.meldeza.common.base;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Deprecated
public abstract class Item {
	public static final int NEW_ID = -1;
	public static final int ID_INDEFINITE = -100;
	protected int id;
	/**
	 * Stays null until the first listener is added and is set back to null when removal empties
	 * it; listeners are held weakly, so one not referenced elsewhere can be collected and silently
	 * stop receiving updates.
	 */
	private volatile List<WeakReference<OnItemUpdateListener>> listeners;

	private boolean removed = false;

	protected Item() {
	}

	public Item(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void addOnUpdateListener(OnItemUpdateListener listener) {
		if (listeners == null)
			listeners = new ArrayList<>();
		listeners.add(new WeakReference<>(listener));
	}

	public void removeOnUpdateListener(OnItemUpdateListener listener) {
		if (listeners != null) {
			// the list holds weak references, so match on the referenced listener
			Iterator<WeakReference<OnItemUpdateListener>> i = listeners.iterator();
			while (i.hasNext()) {
				WeakReference<OnItemUpdateListener> w = i.next();
				if (w != null && w.get() == listener)
					i.remove();
			}
			if (listeners.size() == 0)
				listeners = null;
		}
	}

	public boolean isNew() {
		return id == NEW_ID;
	}

	public void setNewId() {
		this.id = NEW_ID;
	}

	public boolean isIndefiniteId() {
		return id == ID_INDEFINITE;
	}

	public void setIndefiniteId() {
		this.id = ID_INDEFINITE;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	/**
	 * Cleared references are skipped, not pruned; each live listener gets onUpdate(this) in the
	 * order it was added.
	 */
	public void NotifyUpdates() {
		if (listeners != null) {
			OnItemUpdateListener l;
			for (WeakReference<OnItemUpdateListener> w : listeners) {
				if (w != null) {
					l = w.get();
					if (l != null)
						l.onUpdate(this);
				}
			}
		}
	}

	public interface OnItemUpdateListener<I extends Item> {
		void onUpdate(I item);
	}
}
