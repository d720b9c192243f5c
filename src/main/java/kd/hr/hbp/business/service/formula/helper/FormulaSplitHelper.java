/*
 * Splits formula text into segments for replacement and offers a tokenizer for the text between
 * items. getOriginalNodes scans character by character, copying quoted strings whole and cutting
 * out each category word followed by a bracketed name.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * 公式文本切分：公式项 分类[名称] 一段，其余文本一段；双引号字符串内不切分
 */
public class FormulaSplitHelper {

    /**
     * The final dot alternative matches any single character, newlines included under DOTALL, so
     * the tokens cover the whole input without gaps. Unterminated strings and block comments run
     * to the end of the input.
     */
    private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"?|//[^\\n]*|/\\*.*?(?:\\*/|$)"
        + "|\\d+(?:\\.\\d+)?|[\\p{L}_][\\p{L}\\p{N}_]*|==|!=|<>|<=|>=|\\[]|\\s+|.", Pattern.DOTALL);

    /** 非公式项文本的记号：字符串、注释、数字、单词、运算符、空白，各为一个 */
    public static List<String> getTokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    /**
     * @param exp        公式文本
     * @param categories 公式项的分类；为null时任何 标识符[非空内容] 都是公式项
     */
    public List<OriginalNode> getOriginalNodes(String exp, Set<String> categories) {
        List<OriginalNode> nodes = new ArrayList<>();
        if (exp == null) {
            return nodes;
        }
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < exp.length()) {
            char c = exp.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (end < exp.length() && exp.charAt(end) != '"') {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // string. An unterminated string runs to the end of the text.
                    end += exp.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, exp.length());
                text.append(exp, i, end);
                i = end;
                continue;
            }
            int close = c == '[' ? exp.indexOf(']', i) : -1;
            int start = text.length();
            // The category is the run of letters, digits and underscores directly before the
            // current character in the pending text.
            while (start > 0 && isWordChar(text.charAt(start - 1))) {
                start--;
            }
            String category = text.substring(start);
            // An item needs at least one character between the brackets, a non-empty category and,
            // when categories are given, a known one; its name ends at the first ']' after the
            // bracket. Tracing CI[Base pay]*2 yields item CI[Base pay] with name Base pay, then
            // text *2.
            if (close > i + 1 && !category.isEmpty() && (categories == null || categories.contains(category))) {
                text.setLength(start);
                addText(nodes, text);
                nodes.add(new OriginalNode(category + exp.substring(i, close + 1), category, exp.substring(i + 1, close)));
                i = close + 1;
                continue;
            }
            text.append(c);
            i++;
        }
        addText(nodes, text);
        return nodes;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static void addText(List<OriginalNode> nodes, StringBuilder text) {
        if (text.length() > 0) {
            nodes.add(new OriginalNode(text.toString(), null, null));
            text.setLength(0);
        }
    }
}
