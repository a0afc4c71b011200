/*
 * Filters lists through a Filter predicate: the static methods wrap the given list in a
 * short-lived private instance and delegate to findAll or find, and removeAll builds on findAll. A
 * null list counts as empty for both searches.
 */
package com.meldeza.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListFilter<T> {

    public static final class FilterArgs {

    }

    public interface Filter<O> {
        boolean match(O element);
    }

    /**
     * A Filter written as an rx-style predicate: subclasses implement call, and match delegates to
     * it, so it can be passed wherever a Filter is expected.
     */
    public static abstract class RecordPredicate<O> implements Filter<O> {

        public abstract boolean call(O element);

        @Override
        public boolean match(O element) {
            return call(element);
        }
    }

    private List<T> elements;

    private ListFilter(List<T> elements) {
        this.elements = elements;
    }

    /**
     * Always returns a new list that callers may change; a null filter returns a copy, so [a, b]
     * gives a new [a, b].
     */
    private List<T> findAll(Filter<T> filter) {
        List<T> result = new ArrayList<T>();
        if (elements != null) {
            if (filter != null) {
                for (T elem : this.elements) {
                    if (filter.match(elem)) {
                        result.add(elem);
                    }
                }
            } else {
                result.addAll(this.elements);
            }
        }
        return result;
    }

    public static  <E> List<E> findAll(List<E> elements, Filter<E> filter) {
        return new ListFilter<E>(elements).findAll(filter);
    }

    /**
     * Returns the first match in list order, or null when none matches, so null can't tell "no
     * match" from a matched null element.
     */
    private T find(Filter<T> filter) {
        T result = null;
        if (elements != null) {
            for (T elem : elements) {
                if (filter.match(elem)) {
                    result = elem;
                    break;
                }
            }
        }
        return result;
    }

    public static <E> E find(List<E> elements, Filter<E> filter) {
        return new ListFilter<E>(elements).find(filter);
    }

    /**
     * List.removeAll goes by equals, so every element equal to a match is removed, not only the
     * matched positions.
     */
    public static <E> void removeAll(List<E> elements, Filter<E> filter) {
        elements.removeAll(ListFilter.findAll(elements, filter));
    }

}
