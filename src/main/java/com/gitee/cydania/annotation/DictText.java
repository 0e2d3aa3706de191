/*
 * Runtime field annotation that holds a dictionary lookup: key, text and filter column names
 * (defaulting to id, name and dict_id), a table name, a target, and a comma-separation flag.
 */
package com.gitee.cydania.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 中间表字典
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DictText {

    String keyColumn() default "id";

    String textColumn() default "name";

    String target() default "";

    String tableName() default "";

    String otherColumn() default "dict_id";

    String otherValue() default "";

    boolean commaSeparate() default false;
}
