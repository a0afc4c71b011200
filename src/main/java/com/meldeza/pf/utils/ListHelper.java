package com.meldeza.pf.utils;

import com.meldeza.common.i.ICloneable;
import com.meldeza.common.util.IMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class ListHelper<O> implements IMatcher<O> {
	
	/**
	 * Метод обновляет в списке элементы, которые соответствуют предоставленному
	 * по условию метода {@link #match}.
	 * 
	 * @param list список
	 * @param obj объект с новыми значениями
	 */
	public void updObjInList(List<O> list, O obj) {
		O iter;
		Iterator<O> lnks = list.iterator();
		while (lnks.hasNext()) {
			iter = lnks.next();
			if (match(iter, obj))
				update(iter, obj);
		}
	}

	/**
	 * Метод удаляет из списка элементы, которые соответствуют предоставленному
	 * по условию метода {@link #match}.
	 * 
	 * @param list список
	 * @param obj образец для удаления
	 */
	public void delObjFromList(List<O> list, O obj) {
		O iter;
		Iterator<O> lnks = list.iterator();
		while (lnks.hasNext()) {
			iter = lnks.next();
			if (match(iter, obj))
				lnks.remove();
		}
	}
	
	/**
	 * Обновляет в существующем объекте свойства из нового объекта
	 * @param existObj существующий объект
	 * @param newObj новый объект
	 */
	public abstract void update(O existObj, O newObj);

	/**
	 * Создает коллекцию и добавляет в нее предоставленный объект.
	 *
	 * @param obj T
	 * @return List
	 */
	public static <T> List<T> wrap(T obj) {
		List<T> res = new ArrayList<>(1);
		res.add(obj);
		return res;
	}

    public static <T extends ICloneable<T>> ArrayList<T> copy(Collection<T> list)
    {
        Iterator<T> iter = list.iterator();
        ArrayList<T> infoList = new ArrayList<>();
        while (iter.hasNext()) {
            T ai = iter.next();
            infoList.add(ai.clone());
        }
        return infoList;
    }
}
