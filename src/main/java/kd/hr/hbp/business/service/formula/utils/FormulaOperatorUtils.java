/*
 * Maps formula editor button keys to the text each button inserts, and exposes the same table for
 * keyword highlighting. The table is filled once, when the class loads, from a fixed list of
 * key/value pairs. Keys missing from the table fall back to a rule that derives the inserted text
 * from the key itself.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 公式编辑器操作按钮对应插入的符号与关键字
 */
public class FormulaOperatorUtils {

    /**
     * LinkedHashMap keeps the order of the pair list below, so getOperators iterates the entries
     * in that order.
     */
    private static final Map<String, String> OPERATORS = new LinkedHashMap<>();

    static {
        String[][] pairs = {{"oper_plus", "+"}, {"oper_subtract", "-"}, {"oper_multiply", "*"}, {"oper_divide", "/"},
            {"oper_quot", "%"}, {"oper_point", "."}, {"oper_//", "//"}, {"oper_equal", "=="}, {"oper_unequal", "!="},
            {"oper_lt", "<"}, {"oper_gt", ">"}, {"oper_ltorequal", "<="}, {"oper_gtorequal", ">="},
            {"oper_parentheses", "()"}, {"oper_assign", "="}, {"oper_long_annotation", "/*  */"},
            {"condition_if", "if"}, {"condition_then", "then"}, {"condition_elseif", "elseif"},
            {"condition_else", "else"}, {"condition_endif", "endif"}, {"condition_and", "and"},
            {"condition_or", "or"}, {"condition_like", "like"}, {"condition_result", "result"},
            {"condition_null", "null"}, {"condition_exit", "exit"}, {"complex_while", "while"},
            {"complex_while_end", "endwhile"}, {"type_text", "text"}, {"type_int", "int"}, {"type_num", "num"},
            {"type_boolean", "boolean"}, {"type_date", "date"}, {"type_datetime", "datetime"},
            {"type_object", "object"}, {"type_arr_number", "num[]"}, {"type_arr_text", "text[]"},
            {"type_arr_boolean", "boolean[]"}, {"type_arr_int", "int[]"}, {"type_arr_date", "date[]"},
            {"type_arr_obj", "object[]"}, {"invoke_length", ".length()"}, {"op_export", "export"}};
        for (String[] pair : pairs) {
            OPERATORS.put(pair[0], pair[1]);
        }
    }

    private FormulaOperatorUtils() {
    }

    /** 按钮插入的值；数字等其余按钮插入其key下划线后的部分 */
    public static String getOperatorValue(String key) {
        String value = OPERATORS.get(key);
        // Keys not in the table insert the text after their first underscore: "num_7" inserts "7".
        // A key with no underscore gives indexOf -1, so substring(0) returns the whole key.
        return value != null ? value : key.substring(key.indexOf('_') + 1);
    }

    /** 编辑器高亮的关键字 */
    public static Map<String, String> getOperators() {
        return OPERATORS;
    }
}
