/*
 * Checks that the plugin fills Person's text fields from dictionary tables, whether each text is
 * looked up by SQL or read from cached tables, and that results other than the entity pass through
 * untouched. All tests share one Spring context and one plugin, so state one test puts into the
 * plugin's cache list or its configuration is seen by the others. That is why the order-1 test
 * must run before any query, and why the cached-tables test removes its tables again in a finally
 * block.
 */
package com.gitee.cydania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.gitee.cydania.example.ExampleApplication;
import com.gitee.cydania.example.Person;
import com.gitee.cydania.annotation.DictText;
import com.gitee.cydania.example.PersonMapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DictTextResultSetHandlerPluginTest {

    @Autowired
    private PersonMapper personMapper;

    @Autowired
    private DictTextResultSetHandlerPlugin plugin;

    @Autowired
    private SqlSessionTemplate sqlSessionTemplate;

    // Runs first, so that no query has loaded the cached table yet.
    @Test
    @Order(1)
    void refresherLoadsCachedTablesOnceStarted() throws InterruptedException {
        List<Map<String, String>> cities = null;
        // Polls up to 50 times, 100 ms apart (about five seconds), until the cache holds the city
        // rows, because they are filled in the background after startup and not on this thread.
        for (int i = 0; i < 50 && cities == null; i++) {
            Thread.sleep(100);
            cities = plugin.timedCache.get("city", false);
        }
        // Each cached row is a map from column name to its value as a string.
        assertEquals(List.of(Map.of("id", "1", "name", "Hangzhou"), Map.of("id", "2", "name", "Beijing")), cities);
    }

    @Test
    void fillsTextsBySqlPerValue() {
        assertTexts(selectAll(personMapper));
    }

    @Test
    void fillsTheSameTextsFromCachedTables() {
        List<String> tables = List.of("sex", "dept", "title", "role");
        // Adding these names makes the plugin read the four tables from its cache instead of
        // issuing SQL per value.
        plugin.cacheTableNameList.addAll(tables);
        try {
            assertTexts(selectAll(personMapper));
            // Each table being present in the cache shows the texts came through the cache path
            // and still match the SQL path.
            tables.forEach(table -> assertNotNull(plugin.timedCache.get(table, false)));
        } finally {
            // Without this removal, later tests would silently use the cache too.
            plugin.cacheTableNameList.removeAll(tables);
        }
    }

    @Test
    void leavesResultsThatAreNotTheEntityUnchanged() {
        // selectCount yields a Long, not a Person, so the plugin must return it as it is; the data
        // has three rows.
        assertEquals(3L, personMapper.selectCount(null));
    }

    static class MisnamedPlaceholder {
        @DictText(tableName = "title", otherColumn = "name", otherValue = "${titleNo}", target = "titleName")
        Long titleId;
        String titleName;
    }

    interface MisnamedPlaceholderMapper {
        @Select("select title_id from person order by id")
        List<MisnamedPlaceholder> selectAll();
    }

    // A placeholder naming no field stays as it is, so no title has that name; one whose field was
    // not selected counts as blank, so titles are looked up by their id alone.
    @Test
    void placeholdersWithoutAValueLeaveTheQueryWorking() {
        // Registers the mapper on the shared MyBatis configuration at run time, since it is a
        // nested interface outside the mapper scan.
        sqlSessionTemplate.getConfiguration().addMapper(MisnamedPlaceholderMapper.class);
        // A lookup that hangs fails the test after ten seconds instead of blocking the whole run.
        List<MisnamedPlaceholder> rows = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> sqlSessionTemplate.getMapper(MisnamedPlaceholderMapper.class).selectAll());
        assertEquals(Arrays.asList(null, null, null), rows.stream().map(row -> row.titleName).toList());
        // Only id and title_id are selected, so deptId stays null; for example, Bob's title 1
        // gives Sales manager here instead of Research lead, because no dept narrows it.
        List<Person> people = personMapper.selectList(new QueryWrapper<Person>().select("id", "title_id").orderByAsc("id"));
        assertEquals(List.of("Sales manager", "Sales manager", "Engineer"), people.stream().map(Person::getTitleName).toList());
    }

    /**
     * Ordering by id keeps the rows in the order assertTexts expects.
     */
    static List<Person> selectAll(PersonMapper personMapper) {
        return personMapper.selectList(new QueryWrapper<Person>().orderByAsc("id"));
    }

    // Bob's title 1 is looked up under his dept 2; Anna's dept 9 and title 2 under it have no row.
    static void assertTexts(List<Person> people) {
        // String.join writes a null text as "null"; the role column shows comma-separated ids
        // turned into comma-joined names.
        assertEquals(List.of(
                "female|Sales|S01|Sales manager|admin,editor|Hangzhou",
                "male|Research|R01|Research lead|viewer|Beijing",
                "male|null|null|null|editor,viewer|Hangzhou"), people.stream()
                .map(p -> String.join("|", p.getSexText(), p.getDeptName(), p.getDeptCode(), p.getTitleName(), p.getRoleNames(), p.getCityName()))
                .toList());
    }
}
