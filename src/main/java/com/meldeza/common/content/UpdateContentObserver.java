package com.meldeza.common.content;

/**
 * Класс используется, если вам интересно только уведомление об изменении
 * В остальных случаях нужно переопределить ContentObserver
 */
public abstract class UpdateContentObserver<T> implements ContentObserver<T> {

	/**
	 * No-op defaults, so subclasses implement only onUpdate.
	 */
	@Override
	public void onRemove(T item) {
	}

	@Override
	public void onInsert(T item) {
	}
}
