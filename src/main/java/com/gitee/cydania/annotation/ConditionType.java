package com.gitee.cydania.annotation;

/**
 * condition type
 *
 * @Description And conditions are spliced with AND |
 * Or conditions are concatenated with OR
 */
public enum ConditionType {
    /**
     * and
     */
    AND,

    /**
     * or
     */
    OR
}
