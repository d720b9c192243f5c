/*
 * Recognises a date-time constant written as {ts'...'} in a join condition. The trimmed text must
 * match the wrapper exactly, and its content must be a real date and time in uuuu-MM-dd HH:mm:ss
 * form.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 关联条件表达式工具
 */
public class JoinExprUtil {
    private static final Pattern DATE_EXPR = Pattern.compile("^\\{ts'(.+)'}$");
    /**
     * STRICT resolving with uuuu rejects an impossible day, such as the 30th of February, instead
     * of moving it to a valid one.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);

    private JoinExprUtil() {
    }

    /** 是否日期常量写法 {ts'yyyy-MM-dd HH:mm:ss'}，且日期时间有效 */
    public static boolean isDateExpr(String value) {
        // Null counts as empty text, so it is never a date constant.
        Matcher matcher = DATE_EXPR.matcher(value == null ? "" : value.trim());
        if (!matcher.matches()) {
            return false;
        }
        try {
            LocalDateTime.parse(matcher.group(1), DATE_TIME);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
