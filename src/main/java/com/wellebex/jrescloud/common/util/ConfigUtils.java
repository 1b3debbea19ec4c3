package com.wellebex.jrescloud.common.util;

/**
 * Reads the library's settings from JVM system properties (-Dkey=value).
 */
public class ConfigUtils
{
    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        return null == value ? defaultValue : value.trim();
    }

    public static boolean isJresStartAsyncEnabled() {
        return Boolean.parseBoolean(get("jres.start.async.enabled", "false"));
    }
}
