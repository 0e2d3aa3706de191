package com.gitee.cydania.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 条件
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Wrapper {

    /**
     * 条件
     */
    WrapperType value() default WrapperType.EQ;

    /**
     * 数据库字段名
     */
    String columnName() default "";

    /**
     * ignoreBlank=true 忽略空字符串
     */
    boolean ignoreBlank() default true;

    /**
     * ignoreNull=true 忽略 null
     */
    boolean ignoreNull() default true;


    /**
     * group 必须在 {@link com.gitee.cydania.annotation.WrapperGroups} 中声明
     * 没有设置 group 就相当于在外层一个个拼接
     */
    String group() default "";


}
