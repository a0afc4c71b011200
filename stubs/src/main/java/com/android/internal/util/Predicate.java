package com.android.internal.util;

/**
 * Stand-in for Android's hidden com.android.internal.util.Predicate, which older platforms had
 * and ACRA 4.9.2 (its log and stream readers) was built against; Android 15 no longer has it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
