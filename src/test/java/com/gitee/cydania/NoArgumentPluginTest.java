/*
 * Starts a separate Spring Boot context on its own named in-memory H2 database in MySQL mode, with
 * the plugin built by its no-argument constructor, and expects exactly the same texts as the main
 * test, including the city names that now come by SQL.
 */
package com.gitee.cydania;

import com.gitee.cydania.example.PersonMapper;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

// A host that declares the plugin with no arguments: it caches no table and looks every text up by SQL.
@SpringBootTest(classes = NoArgumentPluginTest.Host.class,
        properties = "spring.datasource.url=jdbc:h2:mem:noargs;MODE=MySQL;DATABASE_TO_LOWER=TRUE")
class NoArgumentPluginTest {

    /**
     * Declares no component scan, so the holder and the listener are imported by hand, while
     * mappers come from the example package scan.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @MapperScan("com.gitee.cydania.example")
    @Import({SpringContextHolder.class, ApplicationStartEventListener.class})
    static class Host {
        @Bean
        DictTextResultSetHandlerPlugin dictTextResultSetHandlerPlugin() {
            return new DictTextResultSetHandlerPlugin();
        }
    }

    @Autowired
    private PersonMapper personMapper;

    @Test
    void fillsTextsWithoutCachedTables() {
        // Reuses the main test's query and assertions, so both hosts must give identical rows.
        DictTextResultSetHandlerPluginTest.assertTexts(DictTextResultSetHandlerPluginTest.selectAll(personMapper));
    }
}
