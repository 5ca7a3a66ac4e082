/*
 * Lenient readers for loosely typed maps from JS. Each getter accepts a null map or a missing key
 * and returns the default instead of throwing.
 */
package io.dcloud.uniplugin.util;

import java.util.Map;

/**
 * 读取 JS 传来的数据：值可能是 String，也可能是任意 Number（fastjson 给出 Integer、Long、BigDecimal 等）。
 */
public class DataUtil {

    public static String getStringValue(Map<String, Object> map, String key) {
        return getStringValue(map, key, null);
    }

    public static String getStringValue(Map<String, Object> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        // Other types, such as nested maps or lists, fall back to defaultValue rather than being
        // turned into text.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return defaultValue;
    }

    public static int getIntValue(Map<String, Object> map, String key, int defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Parsing as a double first lets decimal strings through: " 12.7 " yields 12,
                // truncated toward zero, while "abc" yields defaultValue.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
