/*
 * Runtime-retained annotation on types, giving a table name and a Synchronized flag that
 * reflection reads from the annotated class.
 */
package com.meldeza.common.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String Name();

    boolean Synchronized();
}
