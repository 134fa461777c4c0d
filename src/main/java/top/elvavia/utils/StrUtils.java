package top.elvavia.utils;

import java.util.regex.Pattern;

public final class StrUtils {
    private StrUtils() {
    }

    /**
     * 按字符拆分（按字面匹配），保留所有空字段
     */
    public static String[] splitBy(String s, char c) {
        return splitBy(s, c, -1);
    }

    /**
     * 按字符拆分（按字面匹配），limit 的含义与 String.split 相同
     */
    public static String[] splitBy(String s, char c, int limit) {
        return Pattern.compile(Pattern.quote(String.valueOf(c))).split(s, limit);
    }

    /**
     * 按字符串拆分（按字面匹配），保留所有空字段
     */
    public static String[] splitBy(String s, String separator) {
        return Pattern.compile(Pattern.quote(separator)).split(s, -1);
    }

    /**
     * 将字符串中的每个字符 c 替换为 replacement
     */
    public static String replace(String s, char c, String replacement) {
        return s.replace(String.valueOf(c), replacement);
    }
}
