package top.elvavia.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串格式化器：格式中每一处与占位符模式匹配的文本都是一个占位符，按顺序填入参数
 */
public class StringFormatter {
    private final String format;
    private final Pattern placeholder;

    private StringFormatter(String format, Pattern placeholder) {
        this.format = format;
        this.placeholder = placeholder;
    }

    public static StringFormatter createFormat(String format, Pattern placeholder) {
        return new StringFormatter(format, placeholder);
    }

    /**
     * @param values 按顺序填入占位符的值；值不足时，其余占位符保持原样
     */
    public String function(String... values) {
        Matcher matcher = placeholder.matcher(format);
        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        while (matcher.find()) {
            matcher.appendReplacement(stringBuilder, Matcher.quoteReplacement(i < values.length ? values[i++] : matcher.group()));
        }
        return matcher.appendTail(stringBuilder).toString();
    }
}
