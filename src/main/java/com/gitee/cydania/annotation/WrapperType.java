/*
 * Operators for @Wrapper, each mapped to the QueryWrapper method of the camel-cased name.
 */
package com.gitee.cydania.annotation;

public enum WrapperType {
    /**
     * eq
     */
    EQ,
    NE,
    LIKE,
    NOT_LIKE,
    LIKE_LEFT,
    LIKE_RIGHT,
    LT,
    GT,
    LE,
    GE,
    IN,
    NOT_IN
}
