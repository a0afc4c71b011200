/*
 * Unchecked exception with no extra state beyond a fixed serialVersionUID.
 */
package com.meldeza.common.exceptions;

/**
 * 使用了不该使用的方法
 */
public final class IllegalUseMethodException extends RuntimeException {
    private static final long serialVersionUID = 7258160662958433192L;

}
