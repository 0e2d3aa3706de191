/*
 * On application start, gets the "dataSource" bean and the dict-text plugin bean, then starts a
 * background thread that fills the plugin's timed cache. Once a minute the thread opens one
 * connection and checks each table in the plugin's cache list. It reloads every table whose entry
 * has expired or was never loaded, putting all its rows into the cache. The plugin reads the same
 * cache during queries and can also load a table itself.
 */
package com.gitee.cydania;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartEventListener implements ApplicationListener<ApplicationStartedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ApplicationStartEventListener.class);

    @Override
    public void onApplicationEvent(ApplicationStartedEvent applicationStartedEvent) {
        // 定时更新缓存
        DataSource dataSource = (DataSource) SpringContextHolder.getBean("dataSource");
        // The plugin bean must be registered in the Spring context, since its cache table list and
        // timed cache are read and filled directly here.
        DictTextResultSetHandlerPlugin dictTextResultSetHandlerPlugin = SpringContextHolder.getBean(DictTextResultSetHandlerPlugin.class);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Connection conn = dataSource.getConnection()) {
                    // 查询缓存数据
                    for (String tableName : dictTextResultSetHandlerPlugin.cacheTableNameList) {
                        // Passing false reads the entry without refreshing its last-access time,
                        // so expiry counts from when it was put. A null therefore means the entry
                        // has expired or was never loaded, and only then is the table queried
                        // again.
                        List<Map<String, String>> cacheList = dictTextResultSetHandlerPlugin.timedCache.get(tableName, false);
                        if (cacheList == null) {
                            try (PreparedStatement ps = conn.prepareStatement(String.format(DictTextResultSetHandlerPlugin.CACHE_SQL, tableName)); ResultSet rs = ps.executeQuery()) {
                                List<Map<String, String>> list = DictTextResultSetHandlerPlugin.rsToList(rs);
                                // 放入缓存
                                dictTextResultSetHandlerPlugin.timedCache.put(tableName, list);
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                log.debug("更新缓存数据成功");
                try {
                    // Waits one minute (1000 * 60 ms) between passes, so a lapsed table is
                    // reloaded within about a minute unless a query through the plugin loads it
                    // first.
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // A daemon thread, so that it keeps no JVM alive once the application has ended.
        thread.setDaemon(true);
        thread.start();
        // Logged as soon as the thread is started, which can be before its first pass has
        // finished.
        log.info("mybatis-plus-wrapper---->加载缓存成功");
    }
}
