/*
 * A MyBatis interceptor that runs after result objects are mapped and fills text fields from
 * lookup tables named by a @DictText annotation on a code field. intercept finds the statement's
 * single result type, opens one connection and passes each non-null annotated field to
 * handleDictField. For a table in the cache list, handleDictField matches the value against cached
 * rows in getCache. For any other table it runs one parameterised query per text column.
 * setFieldValue then writes the text into the target field. The cache list and timed cache are
 * shared with the startup listener, which reloads expired cached tables once a minute.
 */
package com.gitee.cydania;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.gitee.cydania.annotation.DictText;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.ibatis.executor.resultset.DefaultResultSetHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only handleResultSets(Statement) is wrapped, so the plugin sees the mapped objects MyBatis has
 * built, not raw JDBC rows.
 */
@Intercepts({
        @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})
})
public class DictTextResultSetHandlerPlugin implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(DictTextResultSetHandlerPlugin.class);

    // Default entry lifetime: 1000 * 60 * 5 ms, five minutes.
    private static final long DEFAULT_CACHE_TIME = 1000 * 60 * 5;
    // Formatted with the text column, table and key column; the key value itself is bound to the
    // placeholder.
    private static final String DICT_SQL = "select %s from %s where %s = ? ";
    // Appended when otherValue is non-blank, adding a second equality condition whose value is
    // bound as the last parameter.
    private static final String OTHER_WHERE = "and %s = ? ";
    // For comma-separated keys, group_concat merges the text of every matching row into one
    // string; the in list gets one placeholder per split value.
    private static final String COMMASEPARATE_SQL = "select group_concat(%s) from %s where %s in (%s) ";
    // Loads a whole table for the cache; rsToList keeps each row as a map from column name to
    // string.
    protected static final String CACHE_SQL = "select * from %s";
    // Tables served from timedCache rather than per-value queries; empty with the no-argument
    // constructor, so every lookup then queries the database.
    protected List<String> cacheTableNameList;
    // Keyed by table name; each entry expires cacheTime milliseconds after it is put.
    protected TimedCache<String, List<Map<String, String>>> timedCache;

    public DictTextResultSetHandlerPlugin() {
        this(DEFAULT_CACHE_TIME);
    }

    public DictTextResultSetHandlerPlugin(String... tableName) {
        this(DEFAULT_CACHE_TIME, tableName);
    }

    // cacheTime is in milliseconds and is the timeout of every cache entry; the table names become
    // the cached-table list.
    public DictTextResultSetHandlerPlugin(long cacheTime, String... tableName) {
        this.cacheTableNameList = Arrays.stream(tableName).collect(Collectors.toList());
        this.timedCache = CacheUtil.newTimedCache(cacheTime);
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The query runs first; everything below only post-processes its result.
        Object proceed = invocation.proceed();
        Object target = invocation.getTarget();
        if (proceed != null && target instanceof DefaultResultSetHandler) {
            // Only list results are processed; any other return value passes through unchanged.
            if (!(proceed instanceof List)) {
                return proceed;
            }
            // Reads DefaultResultSetHandler's private mappedStatement field by reflection.
            // Statements with no result map or with several are skipped, because one target type
            // is needed.
            MappedStatement ms = (MappedStatement) getFieldValueByObject(target, "mappedStatement");
            if (ms == null || ms.getResultMaps().size() != 1) {
                return proceed;
            }
            Class<?> type = ms.getResultMaps().get(0).getType();
            // Without a Spring context the "dataSource" bean cannot be looked up, so the results
            // are returned as they are.
            if (SpringContextHolder.getApplicationContext() == null) {
                return proceed;
            }
            DataSource dataSource = (DataSource) SpringContextHolder.getBean("dataSource");
            // One connection serves every lookup for this result list and is closed when
            // processing ends.
            try (Connection connection = dataSource.getConnection()) {
                for (Object obj : ((List<?>) proceed)) {
                    // Entries that are not instances of the result type, including null entries,
                    // are skipped.
                    if (!type.isInstance(obj)) {
                        continue;
                    }
                    // Only fields declared directly on the result type are scanned, so annotations
                    // on superclass fields are not seen.
                    Field[] fields = type.getDeclaredFields();
                    for (Field field : fields) {
                        field.setAccessible(true);
                        Object value = field.get(obj);
                        // Null code values are left alone, so their target fields keep whatever
                        // they already held.
                        if (value != null) {
                            if (field.getAnnotation(DictText.class) != null) {
                                if (handleDictField(connection, obj, fields, field, value)) {
                                    continue;
                                }
                            }
                            field.setAccessible(false);
                        }
                    }
                }
            }
        }
        return proceed;
    }

    // Returns true without setting anything when the annotation is unusable: a blank tableName or
    // target, or textColumn and target lists of different lengths. Returns false after the targets
    // are written.
    private boolean handleDictField(Connection conn, Object obj, Field[] fields, Field field, Object value) throws Exception {
        DictText dictText = field.getAnnotation(DictText.class);
        String tableName = dictText.tableName();
        String keyColumn = dictText.keyColumn();
        String textColumn = dictText.textColumn();
        String target = dictText.target();
        if (StringUtils.isBlank(tableName) || StringUtils.isBlank(target)) {
            return true;
        }
        String otherColumn = dictText.otherColumn();
        // ${field} references in otherValue are replaced with this object's field values before
        // the lookup.
        String otherValue = parseExpression(dictText.otherValue(), fields, obj);
        boolean commaSeparate = dictText.commaSeparate();
        // textColumn and target are parallel comma lists. For example, textColumn "name,code" with
        // target "typeName,typeCode" sets typeName from name and typeCode from code.
        String[] textColumnArr = textColumn.split(",");
        String[] targetArr = target.split(",");
        if (textColumnArr.length != targetArr.length) {
            log.warn("字段{}的textColumn和target数量不同", field.getName());
            return true;
        }
        if (cacheTableNameList.contains(tableName)) {
            // Read without updating last access. On null the table is reloaded with CACHE_SQL, and
            // the fresh list is used straight away for this field.
            List<Map<String, String>> cacheList = timedCache.get(tableName, false);
            if (cacheList == null) {
                try (PreparedStatement ps = conn.prepareStatement(String.format(CACHE_SQL, tableName)); ResultSet rs = ps.executeQuery()) {
                    List<Map<String, String>> list = rsToList(rs);
                    // 放入缓存
                    timedCache.put(tableName, list);
                    for (int i = 0, splitLength = textColumnArr.length; i < splitLength; i++) {
                        String singleTextColumn = textColumnArr[i];
                        String singleTarget = targetArr[i];
                        String foreignText = getCache(value, keyColumn, singleTextColumn, otherColumn, otherValue, commaSeparate, list);
                        setFieldValue(obj, fields, singleTarget, foreignText);
                    }
                }
            } else {
                for (int i = 0, splitLength = textColumnArr.length; i < splitLength; i++) {
                    String singleTextColumn = textColumnArr[i];
                    String singleTarget = targetArr[i];
                    String foreignText = getCache(value, keyColumn, singleTextColumn, otherColumn, otherValue, commaSeparate, cacheList);
                    setFieldValue(obj, fields, singleTarget, foreignText);
                }
            }
        } else {
            // Tables outside the cache list cost one query per text column for each row.
            for (int i = 0, splitLength = textColumnArr.length; i < splitLength; i++) {
                String singleTextColumn = textColumnArr[i];
                String singleTarget = targetArr[i];
                String sql;
                // 绑定到占位符的参数
                List<String> params = new ArrayList<>();
                if (commaSeparate) {
                    // The limit of -1 keeps trailing empty parts. For example, "1,2," gives three
                    // values "1", "2" and "" and three placeholders.
                    String[] values = value.toString().split(",", -1);
                    sql = String.format(COMMASEPARATE_SQL, singleTextColumn, tableName, keyColumn, String.join(",", Collections.nCopies(values.length, "?")));
                    params.addAll(Arrays.asList(values));
                } else {
                    sql = String.format(DICT_SQL, singleTextColumn, tableName, keyColumn);
                    params.add(value.toString());
                }
                // A blank otherValue adds no condition, including one whose ${...} resolved to ""
                // from a null field.
                if (!StringUtils.isBlank(otherValue)) {
                    // 拼where后面部分sql
                    sql = sql + String.format(OTHER_WHERE, otherColumn);
                    params.add(otherValue);
                }
                // 查询
                String foreignText;
                PreparedStatement ps = conn.prepareStatement(sql);
                for (int j = 0; j < params.size(); j++) {
                    ps.setString(j + 1, params.get(j));
                }
                try (ps; ResultSet rs = ps.executeQuery()) {
                    // Only the first column of the first row is used; no row gives null, which is
                    // still written to the target.
                    if (rs.next()) {
                        foreignText = rs.getString(1);
                    } else {
                        foreignText = null;
                    }
                }
                setFieldValue(obj, fields, singleTarget, foreignText);
            }
        }
        return false;
    }

    // Writes the text into the first field named target; if no field has that name, nothing is
    // set. The target field must accept a String value.
    private static void setFieldValue(Object obj, Field[] fields, String target, String foreignText) throws IllegalAccessException {
        List<Field> collect = Arrays.stream(fields).filter(f -> f.getName().equals(target)).collect(Collectors.toList());
        if (collect.size() > 0) {
            Field targetField = collect.get(0);
            targetField.setAccessible(true);
            targetField.set(obj, foreignText);
            targetField.setAccessible(false);
        }
    }

    @SneakyThrows
    private String parseExpression(String otherValue, Field[] fields, Object obj) {
        // Replaces each ${name} with the value of the object's field of that name. For example,
        // "${type}" with type = 3 gives "3". A null field gives "", and a name that no field has is
        // left as it is.
        String regex = "\\$\\{(.*?)}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(otherValue);
        while (matcher.find()) {
            // group() is the whole ${name} match; substring(2, length - 1) strips the "${" and the
            // closing "}".
            String itemName = matcher.group().substring(2, matcher.group().length() - 1);
            List<Field> collect = Arrays.stream(fields).filter(f -> f.getName().equals(itemName)).collect(Collectors.toList());
            if (collect.size() > 0) {
                Field field = collect.get(0);
                field.setAccessible(true);
                String value = Objects.toString(field.get(obj), "");
                field.setAccessible(false);
                // The matcher keeps scanning the original string while replace rewrites every copy
                // in otherValue, so a repeated ${name} is fully replaced on its first find.
                otherValue = otherValue.replace(matcher.group(), value);
            }
        }
        return otherValue;
    }

    // Resolves text from cached rows in four cases, depending on whether otherValue is blank and
    // whether commaSeparate is set. Keys are compared as strings, and the method returns null when
    // nothing matches.
    private static String getCache(Object value, String keyColumn, String textColumn, String otherColumn, String otherValue, boolean commaSeparate, List<Map<String, String>> cacheList) {
        String foreignText = null;
        if (StringUtils.isBlank(otherValue)) {
            if (!commaSeparate) {
                for (Map<String, String> cacheObj : cacheList) {
                    Object keyObj = cacheObj.get(keyColumn);
                    Object textObj = cacheObj.get(textColumn);
                    if (keyObj == null) {
                        // Every row must contain keyColumn under the exact name the result set
                        // metadata gave it. A row without it stops the lookup with an exception
                        // instead of quietly returning null.
                        throw new RuntimeException("请检查配置的keyColumn是否正确(数据库是否区分大小写)");
                    }
                    // Both sides go through String.valueOf, so a Long 3 matches a cached "3"; the
                    // first matching row wins.
                    if (String.valueOf(value).equals(String.valueOf(keyObj))) {
                        if (textObj != null) {
                            foreignText = textObj.toString();
                        }
                        break;
                    }
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                // Each part is checked against every row, so texts follow the order of the parts,
                // and a key found in several rows adds each text. For example, "1,2" with names A
                // and B gives "A,B", and a null text adds the word "null".
                for (String s : value.toString().split(",")) {
                    for (Map<String, String> cacheObj : cacheList) {
                        Object keyObj = cacheObj.get(keyColumn);
                        Object textObj = cacheObj.get(textColumn);
                        if (keyObj == null) {
                            throw new RuntimeException("请检查配置的keyColumn是否正确(数据库是否区分大小写)");
                        }
                        if (s.equals(String.valueOf(keyObj))) {
                            if (textObj == null) {
                                stringBuilder.append("null").append(",");
                                continue;
                            }
                            stringBuilder.append(textObj).append(",");
                        }
                    }
                }
                // Drops the trailing comma; when no part matched, the result is null rather than
                // "".
                foreignText = stringBuilder.length() > 0 ? stringBuilder.substring(0, stringBuilder.length() - 1) : null;
            }
        } else {
            if (!commaSeparate) {
                for (Map<String, String> cacheObj : cacheList) {
                    Object keyObj = cacheObj.get(keyColumn);
                    Object textObj = cacheObj.get(textColumn);
                    Object otherObj = cacheObj.get(otherColumn);
                    // Every row must have both keyColumn and otherColumn; the first row lacking
                    // either one ends the lookup with an exception.
                    if (keyObj != null && otherObj != null) {
                        // Both conditions must hold. For example, value 3 with otherValue "1"
                        // matches only a row whose key is "3" and whose other column is "1".
                        if (String.valueOf(value).equals(String.valueOf(keyObj)) && otherValue.equals(String.valueOf(otherObj))) {
                            if (textObj != null) {
                                foreignText = textObj.toString();
                            }
                            break;
                        }
                        continue;
                    }
                    throw new RuntimeException("请检查配置的keyColumn otherColumn是否正确(数据库是否区分大小写)");
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                for (String s : value.toString().split(",")) {
                    for (Map<String, String> cacheObj : cacheList) {
                        Object keyObj = cacheObj.get(keyColumn);
                        Object textObj = cacheObj.get(textColumn);
                        Object otherObj = cacheObj.get(otherColumn);
                        // In comma mode, any row missing either column also throws before it is
                        // compared.
                        if (keyObj == null || otherObj == null) {
                            throw new RuntimeException("请检查配置的keyColumn otherColumn是否正确(数据库是否区分大小写)");
                        }
                        if (s.equals(String.valueOf(keyObj))
                                && otherValue.equals(String.valueOf(otherObj))) {
                            if (textObj == null) {
                                stringBuilder.append("null").append(",");
                                continue;
                            }
                            stringBuilder.append(textObj).append(",");
                        }
                    }
                }
                foreignText = stringBuilder.length() > 0 ? stringBuilder.substring(0, stringBuilder.length() - 1) : null;
            }
        }
        return foreignText;
    }

    // Reads the remaining rows into maps keyed by metadata column name, with each value read by
    // getString, so SQL NULL becomes null. On SQLException the stack trace is printed and the rows
    // read so far are returned.
    protected static List<Map<String, String>> rsToList(ResultSet rs) {
        List<Map<String, String>> list = new ArrayList<>();
        try {
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            while (rs.next()) {
                Map<String, String> rowData = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnName(i), rs.getString(i));
                }
                list.add(rowData);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 通过反射获取指定对象里面的指定成员变量值
     *
     * @param object          对象
     * @param targetFieldName 成员属性
     * @return 指定对象里面的指定成员变量值
     */
    private static Object getFieldValueByObject(Object object, String targetFieldName) {
        // Searches only fields declared by the object's own class, not its superclasses; a missing
        // field or an access failure yields null.
        Class<?> objClass = object.getClass();
        // 直接用getField()是获取不到那些私有变量的值的
        Field[] fields = objClass.getDeclaredFields();
        for (Field field : fields) {
            try {
                if (!field.getName().equals(targetFieldName)) continue;
                field.setAccessible(true);
                return field.get(object);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
