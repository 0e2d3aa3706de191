package com.gitee.cydania.annotation;

/**
 * For example, select * from t where (a = ? and b = ?) and ((c = ?) or (d = ?))
 */
public @interface Group {
    /**
     * group
     */
    String group();

    /**
     * conditionType
     */
    ConditionType conditionType() default ConditionType.AND;

    /**
     * splicingType
     */
    ConditionType splicingType() default ConditionType.AND;
}
