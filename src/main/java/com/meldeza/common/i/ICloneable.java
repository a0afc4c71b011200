/*
 * Narrows clone() so implementers return the type parameter O instead of Object.
 */
package com.meldeza.common.i;

/**
 * 统一{@link Object#clone()}方法，限定返回值类型。
 */
public interface ICloneable <O extends Object> {
    O clone();
}
