/*
 * Keeps a set of weakly held observers of T and delivers insert, update and remove events to them
 * on the main thread. Each notify call posts a task to a main-looper Handler, so delivery is
 * asynchronous and follows posting order; the task snapshots the set under the observers lock and
 * calls observers outside it. Collected observers are skipped at delivery and pruned only by add.
 */
package com.meldeza.common.content;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ContentObserverPool<T> {
	private static final String TAG = "ContentObserverPool";
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Set<WeakReference<ContentObserver<T>>> observers = new HashSet<>();

	public void add(ContentObserver<T> contentObserver) {
		WeakReference<ContentObserver<T>> ref;
		boolean contains = false;
		synchronized (observers) {
			Iterator<WeakReference<ContentObserver<T>>> i = observers.iterator();
			// Scans the whole set, dropping cleared references and detecting an existing
			// registration by identity, so adding the same observer twice keeps one entry.
			while (i.hasNext()) {
				ref = i.next();
				if (ref.get() == null)
					i.remove();
				else if (ref.get() == contentObserver)
					contains = true;
			}
			if (!contains)
				observers.add(new WeakReference<>(contentObserver));
		}
	}

	/**
	 * Matches by identity; removing an observer that is not registered leaves the set unchanged.
	 */
	public void remove(ContentObserver<T> contentObserver) {
		WeakReference<ContentObserver<T>> f = null;
		synchronized (observers) {
			for (WeakReference<ContentObserver<T>> r : observers) {
				ContentObserver<T> registered = r.get();
				if (registered != null)
					if (registered == contentObserver)
						f = r;
			}
			if (f != null)
				observers.remove(f);
		}
	}

	public void notifyItemUpdate(T item) {
		// Observers receive null as previous.
		notifyItemUpdate(item, null);
	}

	/**
	 * Observers added after this call but before the posted task runs still receive the event,
	 * because the snapshot is taken when the task runs.
	 */
	public void notifyItemUpdate(T item, T previous) {
		synchronized (observers) {
			// The set is copied under the lock on the main thread, and the copy is iterated.
			handler.post(() -> {
				ContentObserver<T> observer;
				WeakReference<ContentObserver<T>> ref;
				Iterator<WeakReference<ContentObserver<T>>> i;
				synchronized (observers) {
					i = new ArrayList<>(observers).iterator();
				}
				while (i.hasNext()) {
					ref = i.next();
					if ((observer = ref.get()) != null)
						observer.onUpdate(item, previous);
				}
			});
		}
	}

	public void notifyRemoveItem(T item) {
		synchronized (observers) {
			handler.post(() -> {
				ContentObserver<T> observer;
				WeakReference<ContentObserver<T>> ref;
				Iterator<WeakReference<ContentObserver<T>>> i;
				synchronized (observers) {
					i = new ArrayList<>(observers).iterator();
				}
				while (i.hasNext()) {
					ref = i.next();
					if ((observer = ref.get()) != null)
						observer.onRemove(item);
				}
			});
		}
	}

	public void notifyInsertItem(T item) {
		synchronized (observers) {
			handler.post(() -> {
				ContentObserver<T> observer;
				WeakReference<ContentObserver<T>> ref;
				Iterator<WeakReference<ContentObserver<T>>> i;
				synchronized (observers) {
					i = new ArrayList<>(observers).iterator();
				}
				while (i.hasNext()) {
					ref = i.next();
					if ((observer = ref.get()) != null)
						observer.onInsert(item);
				}
			});
		}
	}
}
