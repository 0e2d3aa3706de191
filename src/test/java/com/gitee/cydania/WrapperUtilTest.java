/*
 * Checks how WrapperUtil.buildQueryWrapper turns an object's annotated fields into a MyBatis-Plus
 * where clause. Each nested class is a small entity showing one rule: the operator per type, where
 * a column name comes from, skipping of null and blank values, and groups. assertWrapper compares
 * both the generated SQL text and the bound parameter values in the order they were added. Clauses
 * appear in field declaration order, joined by AND unless a group says otherwise.
 */
package com.gitee.cydania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.gitee.cydania.annotation.ConditionType;
import com.gitee.cydania.annotation.Group;
import com.gitee.cydania.annotation.Wrapper;
import com.gitee.cydania.annotation.WrapperGroups;
import com.gitee.cydania.annotation.WrapperType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class WrapperUtilTest {

    /**
     * Each field gives one clause; the expected SQL lists them in this order.
     */
    static class Operators {
        @Wrapper
        Integer eq = 1;
        @Wrapper(WrapperType.NE)
        Integer ne = 2;
        @Wrapper(WrapperType.LIKE)
        String like = "a";
        @Wrapper(WrapperType.NOT_LIKE)
        String notLike = "b";
        @Wrapper(WrapperType.LIKE_LEFT)
        String likeLeft = "c";
        @Wrapper(WrapperType.LIKE_RIGHT)
        String likeRight = "d";
        @Wrapper(WrapperType.LT)
        Integer lt = 3;
        @Wrapper(WrapperType.GT)
        Integer gt = 4;
        @Wrapper(WrapperType.LE)
        Integer le = 5;
        @Wrapper(WrapperType.GE)
        Integer ge = 6;
        /**
         * A comma string is split into separate string values, so "7,8" binds "7" and "8".
         */
        @Wrapper(WrapperType.IN)
        String in = "7,8";
        @Wrapper(WrapperType.NOT_IN)
        String[] notIn = {"9"};
        /**
         * IN accepts a comma string, an array or a list alike, each value becoming one
         * placeholder.
         */
        @Wrapper(WrapperType.IN)
        List<Integer> inList = List.of(10, 11);
    }

    @Test
    void eachTypeGivesItsOperator() {
        // LIKE wraps the value in %, LIKE_LEFT puts % before it and LIKE_RIGHT after it, so "a",
        // "c" and "d" bind "%a%", "%c" and "d%".
        assertWrapper("(eq = ? AND ne <> ? AND like LIKE ? AND not_like NOT LIKE ? AND like_left LIKE ? AND like_right LIKE ?"
                        + " AND lt < ? AND gt > ? AND le <= ? AND ge >= ? AND in IN (?,?) AND not_in NOT IN (?) AND in_list IN (?,?))",
                List.of(1, 2, "%a%", "%b%", "%c", "d%", 3, 4, 5, 6, "7", "8", "9", 10, 11), new Operators());
    }

    /**
     * TableField's name wins over columnName, and a field with neither is turned into snake case,
     * so userName becomes user_name.
     */
    static class Columns {
        @TableField("from_table_field")
        @Wrapper(columnName = "ignored")
        String a = "a";
        @Wrapper(columnName = "from_column_name")
        String b = "b";
        @Wrapper
        String userName = "c";
    }

    @Test
    void columnNameComesFromTableFieldThenColumnNameThenSnakeCase() {
        assertWrapper("(from_table_field = ? AND from_column_name = ? AND user_name = ?)", List.of("a", "b", "c"), new Columns());
    }

    /**
     * By default a null or a whitespace-only value adds no clause; each flag set to false keeps
     * it.
     */
    static class Ignored {
        @Wrapper
        String nullIgnored = null;
        @Wrapper(ignoreNull = false)
        String nullKept = null;
        @Wrapper
        String blankIgnored = " ";
        @Wrapper(ignoreBlank = false)
        String blankKept = " ";
    }

    @Test
    void nullAndBlankAreIgnoredUnlessTold() {
        // Arrays.asList is used because List.of rejects the null parameter.
        assertWrapper("(null_kept = ? AND blank_kept = ?)", Arrays.asList(null, " "), new Ignored());
    }

    /**
     * Inside group g the conditions are joined by OR, and the group itself is joined to the rest
     * by OR; the null field c is skipped within it.
     */
    @WrapperGroups(groups = {@Group(group = "g", conditionType = ConditionType.OR, splicingType = ConditionType.OR)})
    static class OrGroup {
        @Wrapper
        String name = "n";
        @Wrapper(group = "g")
        Integer a = 1;
        @TableField("from_table_field")
        @Wrapper(group = "g")
        Integer b = 2;
        @Wrapper(group = "g")
        Integer c = null;
    }

    @Test
    void orGroupIsSplicedWithOrAndItsColumnsNamedLikeTheOthers() {
        assertWrapper("(name = ? OR (a = ? OR from_table_field = ?))", List.of("n", 1, 2), new OrGroup());
    }

    /**
     * The group's only field is null, so it must vanish entirely instead of leaving empty
     * parentheses.
     */
    @WrapperGroups(groups = {@Group(group = "g")})
    static class SkippedGroup {
        @Wrapper(WrapperType.LIKE_RIGHT)
        String name = "A";
        @Wrapper(group = "g")
        Integer sex = null;
    }

    @Test
    void groupWhoseFieldsAreAllSkippedAddsNoClause() {
        assertWrapper("(name LIKE ?)", List.of("A%"), new SkippedGroup());
    }

    private static void assertWrapper(String sql, List<Object> params, Object entity) {
        QueryWrapper<Object> wrapper = WrapperUtil.buildQueryWrapper(entity);
        assertEquals(sql, wrapper.getTargetSql());
        // The parameters are named MPGENVAL1, MPGENVAL2 and so on, in the order they are added.
        TreeMap<Integer, Object> byNumber = new TreeMap<>();
        // substring(8) strips the eight-letter prefix to leave the number; sorting numerically
        // puts MPGENVAL10 after MPGENVAL9, where a string sort would not.
        wrapper.getParamNameValuePairs().forEach((name, value) -> byNumber.put(Integer.valueOf(name.substring(8)), value));
        assertEquals(params, new ArrayList<>(byNumber.values()));
    }
}
