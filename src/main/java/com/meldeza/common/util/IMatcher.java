/*
 * Two-argument predicate telling whether two values of type O match.
 */
package com.meldeza.common.util;

public interface IMatcher<O> {
    boolean match(O o1, O o2);
}
