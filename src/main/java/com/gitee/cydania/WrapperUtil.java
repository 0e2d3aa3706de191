/*
 * Builds a MyBatis-Plus QueryWrapper from an entity by reading, through reflection, each field
 * declared directly on its class that carries @Wrapper. Fields without a group are added straight
 * to the outer query in declaration order. Grouped fields are gathered into one nested clause per
 * Group listed in the class's @WrapperGroups. Members of a group are joined by its conditionType,
 * and the clause is attached by its splicingType. getColumnName picks the column, getCondition
 * decides from the null and blank settings whether a value counts, and invokeMethod calls the
 * QueryWrapper operator named by the WrapperType.
 */
package com.gitee.cydania;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.gitee.cydania.annotation.ConditionType;
import com.gitee.cydania.annotation.Group;
import com.gitee.cydania.annotation.Wrapper;
import com.gitee.cydania.annotation.WrapperGroups;
import com.gitee.cydania.annotation.WrapperType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class WrapperUtil {

    /**
     * The entity must not be null, because getClass is called on it before anything else.
     */
    public static <T> QueryWrapper<T> buildQueryWrapper(T entity) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        Class<?> entityClass = entity.getClass();
        WrapperGroups wrapperGroupsAnnotation = entityClass.getAnnotation(WrapperGroups.class);
        Field[] fields = entityClass.getDeclaredFields();
        // The keys are annotation instances, and annotations with equal attribute values are
        // equal, so fields with identical @Wrapper settings share one list.
        Map<Wrapper, List<Field>> wrapperFieldMap = new LinkedHashMap<>();
        // 遍历实体类所有字段
        for (Field field : fields) {
            // Needed to read private fields, and reset to false once the value has been used.
            field.setAccessible(true);
            Wrapper wrapper = field.getAnnotation(Wrapper.class);
            if (wrapper != null) {
                try {
                    Object value = field.get(entity);
                    String columnName = getColumnName(field, wrapper);
                    // A false condition is still passed to the operator, and MyBatis-Plus then
                    // leaves that clause out of the SQL.
                    boolean condition = isCondition(wrapper, value);
                    // 组装 Wrapper，eq、gt、ge、lt、le、ne、like、likeLeft、likeRight 等操作符
                    if (StringUtils.isBlank(wrapper.group())) {
                        // Ungrouped conditions go on the outer wrapper, where consecutive calls
                        // are joined with AND.
                        invokeMethod(queryWrapper, wrapper, value, columnName, condition);
                    } else {
                        List<Field> fieldList = wrapperFieldMap.get(wrapper);
                        if (fieldList == null) {
                            wrapperFieldMap.put(wrapper, new LinkedList<Field>() {
                                {
                                    add(field);
                                }
                            });
                        } else {
                            fieldList.add(field);
                            wrapperFieldMap.put(wrapper, fieldList);
                        }
                    }
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    // A reflection failure is printed and only that field is left out; building
                    // continues.
                    e.printStackTrace();
                }
                field.setAccessible(false);
            }
        }
        // 正式组装 wrapper group
        if (wrapperGroupsAnnotation != null && wrapperGroupsAnnotation.groups().length > 0) {
            for (Group group : wrapperGroupsAnnotation.groups()) {
                long count = Arrays.stream(fields)
                        .filter(field -> field.getAnnotation(Wrapper.class) != null)
                        .filter(field -> group.group().equals(field.getAnnotation(Wrapper.class).group()))
                        .count();
                if (count == 0L) {
                    continue;
                }
                // Counts this group's fields that would apply.
                long applicableCount = Arrays.stream(fields)
                        .filter(field -> field.getAnnotation(Wrapper.class) != null && group.group().equals(field.getAnnotation(Wrapper.class).group()))
                        .filter(field -> {
                            // Here a read failure is rethrown as a RuntimeException instead of
                            // being printed, which aborts the whole build.
                            try {
                                field.setAccessible(true);
                                boolean condition = isCondition(field.getAnnotation(Wrapper.class), field.get(entity));
                                field.setAccessible(false);
                                return condition;
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        })
                        .count();
                // Adds the nested clause only when at least one of this group's fields would apply.
                if (applicableCount > 0) {
                    // Receives the nested wrapper that and() or or() creates, and fills what ends
                    // up inside its parentheses.
                    Consumer<QueryWrapper<T>> consumer = tQueryWrapper -> {
                        int len = fields.length;
                        // Walks every field by index and filters by group name, so a group's
                        // members keep declaration order.
                        for (int i = 0; i < len; i++) {
                            Field field = fields[i];
                            Wrapper wrapper = field.getAnnotation(Wrapper.class);
                            if (wrapper != null && group.group().equals(wrapper.group())) {
                                try {
                                    field.setAccessible(true);
                                    Object val = field.get(entity);
                                    invokeMethod(tQueryWrapper, wrapper, val, getColumnName(field, wrapper), isCondition(wrapper, val));
                                    field.setAccessible(false);
                                    // For an OR group, or() after a member makes the next
                                    // condition join with OR instead of AND, e.g. (c = ? OR d =
                                    // ?).
                                    if (group.conditionType() == ConditionType.OR) {
                                        if (i < len - 1) {
                                            tQueryWrapper.or();
                                        }
                                    }
                                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    // With splicingType AND the clause is added as AND (...); with OR it is added
                    // as OR (...).
                    if (group.splicingType() == ConditionType.AND) {
                        queryWrapper.and(consumer);
                    } else if (group.splicingType() == ConditionType.OR) {
                        queryWrapper.or(consumer);
                    }
                }
            }
        }
        return queryWrapper;
    }

    /**
     * A missing annotation means the field never counts as applicable.
     */
    private static boolean isCondition(Wrapper wrapper, Object val) {
        if (wrapper == null) {
            return false;
        }
        return getCondition(wrapper.ignoreNull(), wrapper.ignoreBlank(), val);
    }

    private static String getColumnName(Field field, Wrapper wrapper) {
        // 优先使用字段上 @TableField 注解的列名
        // Without an explicit name, camel case becomes snake case, e.g. userName to user_name.
        TableField tableField = field.getAnnotation(TableField.class);
        // A @TableField with exist=false is passed over even when it has a value, so the @Wrapper
        // columnName or the derived name is used.
        if (tableField != null && tableField.exist() && StringUtils.isNotBlank(tableField.value())) {
            return tableField.value();
        }
        return StringUtils.isNotBlank(wrapper.columnName()) ? wrapper.columnName() : StringUtils.camelToUnderline(field.getName());
    }

    private static <T> void invokeMethod(QueryWrapper<T> queryWrapper, Wrapper annotation, Object val, String columnName, boolean condition) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (WrapperType.IN == annotation.value() || WrapperType.NOT_IN == annotation.value()) {
            // The enum name maps to the method name, e.g. NOT_IN becomes notIn. The column's
            // generic type erases to Object, hence that parameter type.
            Method method = queryWrapper.getClass().getMethod(StringUtils.underlineToCamel(annotation.value().toString()), boolean.class, Object.class, Collection.class);
            // A String "1,2,3" becomes the list [1, 2, 3]; any other type, null included, makes no
            // call and adds no condition.
            if (val instanceof String[]) {
                method.invoke(queryWrapper, condition, columnName, Arrays.asList((String[]) val));
            } else if (val instanceof String) {
                method.invoke(queryWrapper, condition, columnName, Arrays.asList(val.toString().split(",")));
            } else if (val instanceof Collection) {
                method.invoke(queryWrapper, condition, columnName, val);
            }
        } else {
            // The remaining operators all take the form (condition, column, value), e.g. LIKE_LEFT
            // becomes likeLeft.
            Method method = queryWrapper.getClass().getMethod(StringUtils.underlineToCamel(annotation.value().toString()), boolean.class, Object.class, Object.class);
            method.invoke(queryWrapper, condition, columnName, val);
        }
    }

    /**
     * Examples: null with ignoreNull=true gives false; "  " with ignoreBlank=true gives false; ""
     * with ignoreBlank=false gives true; 0 always gives true.
     */
    private static boolean getCondition(boolean ignoreNull, boolean ignoreBlank, Object val) {
        if (val == null) {
            return !ignoreNull;
        }
        if (val instanceof String && StringUtils.isBlank((String) val)) {
            return !ignoreBlank;
        }
        return true;
    }

}
