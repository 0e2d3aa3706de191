/*
 * Gives Person the generic MyBatis-Plus BaseMapper queries, picked up by the example package's
 * mapper scan.
 */
package com.gitee.cydania.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface PersonMapper extends BaseMapper<Person> {
}
