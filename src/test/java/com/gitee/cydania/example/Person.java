/*
 * Describes a person row, used both to build queries from its Wrapper fields and to receive texts
 * from dictionary tables through its DictText fields. The fields marked exist = false are not
 * columns; ids carries a filter value, and the others are the targets the texts are written into.
 */
package com.gitee.cydania.example;

import com.baomidou.mybatisplus.annotation.TableField;
import com.gitee.cydania.annotation.DictText;
import com.gitee.cydania.annotation.Group;
import com.gitee.cydania.annotation.Wrapper;
import com.gitee.cydania.annotation.WrapperGroups;
import com.gitee.cydania.annotation.WrapperType;

import lombok.Data;

@Data
@WrapperGroups(groups = {@Group(group = "dept")})
public class Person {

    private Long id;

    @Wrapper(WrapperType.LIKE_RIGHT)
    private String name;

    // Not a column: its comma list becomes an IN filter on id.
    @TableField(exist = false)
    @Wrapper(value = WrapperType.IN, columnName = "id")
    private String ids;

    @DictText(tableName = "sex", target = "sexText")
    private Integer sex;

    // Two text columns fill two targets in the same order: name to deptName and code to deptCode.
    @Wrapper(group = "dept")
    @DictText(tableName = "dept", textColumn = "name,code", target = "deptName,deptCode")
    private Long deptId;

    // The title is narrowed by this row's deptId, so it needs deptId to be selected.
    @DictText(tableName = "title", otherColumn = "dept_id", otherValue = "${deptId}", target = "titleName")
    private Long titleId;

    // Several role ids in one string each get a name, joined with commas.
    @DictText(tableName = "role", commaSeparate = true, target = "roleNames")
    private String roleIds;

    @DictText(tableName = "city", target = "cityName")
    private Long cityId;

    @TableField(exist = false)
    private String sexText;

    @TableField(exist = false)
    private String deptName;

    @TableField(exist = false)
    private String deptCode;

    @TableField(exist = false)
    private String titleName;

    @TableField(exist = false)
    private String roleNames;

    @TableField(exist = false)
    private String cityName;
}
