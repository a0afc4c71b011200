/*
 * Runtime-retained marker annotation for fields; it carries no values, so its presence is all that
 * reflection can read.
 */
package com.meldeza.common.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Referenced {
}
