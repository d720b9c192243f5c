/*
 * Converts report function expressions between the display form, where fields appear as [name],
 * and the parsed form, where fields appear as $number$. It can also run a parsed expression once
 * for preview. parseFunctionExpr swaps names for numbers using a JSON name-to-number map, then
 * checks function names and bracket and quote pairing on the display text. It gathers every
 * problem into the caller's errorMsg instead of stopping at the first. preExecuteExpr renames each
 * $number$ to a variable p0, p1 and so on, and passes the code and values to an executeFunction
 * method found by reflection, while replaceFieldName maps numbers back to names.
 */
package kd.hr.hbp.business.service.function;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 报表函数子页面服务：显示表达式（字段写作 [名称]）与解析表达式（字段写作 $编码$）互转，以及表达式的预执行
 */
public class FunctionSubPageService {
    /**
     * Matches [text] with no nested brackets; group 1 is the inner text. Example: "[Age]+1"
     * matches "[Age]" with group "Age".
     */
    private static final Pattern FIELD_NAME = Pattern.compile("\\[([^\\[\\]]+)]");
    /**
     * Matches $text$ with at least one character between the dollar signs; group 1 is the field
     * number.
     */
    private static final Pattern FIELD_NUMBER = Pattern.compile("\\$([^$]+)\\$");
    private static final String RES_APP = "hrmp-hbp-business";

    /**
     * 解析显示表达式：[名称] 换为 $编码$，校验字段、函数与括号。
     *
     * @return expr 解析后的表达式，fields 用到的字段编码，baseDataMap / enumEntityNumMap / enumItemMap 用到的字段的映射；
     *         有错误时写入 errorMsg
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String expr, String fieldStr, Map<String, String> baseDataMap,
            Map<String, String> enumEntityNumMap, Map<String, List<String>> enumItemMap) {
        Map<String, Object> result = new LinkedHashMap<>(8);
        // An empty expression returns an empty map without running any other check.
        if (HRStringUtils.isEmpty(expr)) {
            errorMsg.append(ResManager.loadKDString("表达式不能为空。", "FunctionSubPageService_0", RES_APP));
            return result;
        }
        Map<String, String> nameToNumber = new LinkedHashMap<>(16);
        if (HRStringUtils.isNotEmpty(fieldStr)) {
            Map<String, String> fields = SerializationUtils.fromJsonString(fieldStr, Map.class);
            // A key wrapped in one pair of brackets is stored without them, so "[Age]" and "Age"
            // both map to the bare name.
            fields.forEach((name, number) -> nameToNumber.put(name.replaceAll("^\\[(.*)]$", "$1"), number));
        }
        Set<String> usedFields = new LinkedHashSet<>();
        StringBuffer parsed = new StringBuffer();
        Matcher matcher = FIELD_NAME.matcher(expr);
        while (matcher.find()) {
            String number = nameToNumber.get(matcher.group(1));
            // Unknown names are reported but still replaced, with the name itself as the number,
            // so parsing goes on and every unknown field is listed.
            if (number == null) {
                appendError(errorMsg, String.format(ResManager.loadKDString("字段[%s]不存在。", "FunctionSubPageService_1", RES_APP), matcher.group(1)));
                number = matcher.group(1);
            }
            usedFields.add(number);
            // quoteReplacement is needed because the replacement contains $, which
            // appendReplacement would otherwise read as a group reference. Example: [Age] with
            // number age becomes $age$.
            matcher.appendReplacement(parsed, Matcher.quoteReplacement("$" + number + "$"));
        }
        matcher.appendTail(parsed);
        // Both checks run on the original display text, not on the parsed text.
        checkFunctions(errorMsg, expr);
        checkParentheses(errorMsg, expr);
        result.put("expr", parsed.toString());
        result.put("fields", usedFields);
        // The incoming maps are keyed as $number$; subMap keeps only the used fields and re-keys
        // them by the bare number.
        result.put("baseDataMap", subMap(baseDataMap, usedFields));
        result.put("enumEntityNumMap", subMap(enumEntityNumMap, usedFields));
        // Only entries whose key is a bare field number in use are kept, and a null map leaves the
        // enumItemMap key out of the result.
        if (enumItemMap != null) {
            result.put("enumItemMap", enumItemMap.entrySet().stream().filter(entry -> usedFields.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        }
        return result;
    }

    /**
     * 预执行解析表达式：各 $编码$ 取 paramMap 中该编码的值，由给定的服务类（无则 HRFunctionHelper）的
     * executeFunction(String, Map) 计算；出错时写入 errorMsg 并返回 null
     */
    public Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg, String serviceClassName) {
        Map<String, String> variables = new LinkedHashMap<>(16);
        Map<String, Object> values = new LinkedHashMap<>(16);
        StringBuffer code = new StringBuffer();
        Matcher matcher = FIELD_NUMBER.matcher(expr);
        while (matcher.find()) {
            // Each distinct number gets one variable, named in order of first appearance, and
            // repeats reuse it. Example: "$a$+$b$*$a$" becomes "p0+p1*p0" with values for p0 and
            // p1.
            String variable = variables.computeIfAbsent(matcher.group(1), number -> "p" + variables.size());
            // A null paramMap, or a number absent from it, gives the variable a null value.
            values.put(variable, paramMap == null ? null : paramMap.get(matcher.group(1)));
            // Variable names contain no $ or backslash, so they need no quoting here.
            matcher.appendReplacement(code, variable);
        }
        matcher.appendTail(code);
        try {
            // With no class name, HRFunctionHelper is used; otherwise the class is loaded by name
            // and must have a public executeFunction(String, Map).
            Class<?> serviceClass = HRStringUtils.isEmpty(serviceClassName) ? HRFunctionHelper.class : Class.forName(serviceClassName);
            Method method = serviceClass.getMethod("executeFunction", String.class, Map.class);
            // A static method is invoked without an instance; an instance method needs a public
            // no-argument constructor.
            Object service = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : serviceClass.getConstructor().newInstance();
            return method.invoke(service, code.toString(), values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            appendError(errorMsg, e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            appendError(errorMsg, e.toString());
        }
        return null;
    }

    /** 解析表达式中的 $编码$ 换为 [名称] */
    public String replaceFieldName(String parsedExpr, List<Map<String, Object>> fields) {
        // Null or empty input is returned unchanged.
        if (HRStringUtils.isEmpty(parsedExpr)) {
            return parsedExpr;
        }
        Map<String, String> numberToName = new LinkedHashMap<>(16);
        // The first entry per number wins; names pass through String.valueOf, so a null name
        // appears as the text "null".
        fields.forEach(field -> numberToName.putIfAbsent((String) field.get("fieldNumber"), String.valueOf(field.get("fieldName"))));
        StringBuffer display = new StringBuffer();
        Matcher matcher = FIELD_NUMBER.matcher(parsedExpr);
        while (matcher.find()) {
            String name = numberToName.get(matcher.group(1));
            // Numbers with no known name keep their $number$ form; quoteReplacement protects $ and
            // backslashes in both the name and the unchanged match.
            matcher.appendReplacement(display, Matcher.quoteReplacement(name == null ? matcher.group() : "[" + name + "]"));
        }
        matcher.appendTail(display);
        return display.toString();
    }

    private void checkFunctions(StringBuilder errorMsg, String expr) {
        // The known function codes are loaded again on every call.
        Set<String> codes = HRFunctionHelper.loadFunctions(null, null, null).stream().map(FunctionItem::getUniqueCode)
            .collect(Collectors.toSet());
        // Field references are first replaced by F so that bracketed field names are not scanned
        // as calls; group 1 of HRFunctionHelper.FUNCTION_CALL is taken as the called name.
        Matcher matcher = HRFunctionHelper.FUNCTION_CALL.matcher(FIELD_NAME.matcher(expr).replaceAll("F"));
        while (matcher.find()) {
            String name = matcher.group(1);
            // The words and and or are never reported as unknown functions.
            if (name != null && !codes.contains(name) && !"and".equals(name) && !"or".equals(name)) {
                appendError(errorMsg, String.format(ResManager.loadKDString("函数%s不存在。", "FunctionSubPageService_2", RES_APP), name));
            }
        }
    }

    private void checkParentheses(StringBuilder errorMsg, String expr) {
        // Depth is counted only outside double quotes, and each quote toggles that state. Example:
        // ")(" drops depth to -1 at the first character, so the scan stops and the text is
        // reported even though the counts balance.
        int depth = 0;
        boolean quoted = false;
        for (char c : expr.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                break;
            }
        }
        // An unclosed quote is reported with the same message as unbalanced parentheses.
        if (depth != 0 || quoted) {
            appendError(errorMsg, ResManager.loadKDString("括号或引号不成对。", "FunctionSubPageService_3", RES_APP));
        }
    }

    /**
     * Looks up each used field under its $number$ key and returns the hits keyed by the bare
     * number; a null map gives an empty result.
     */
    private static Map<String, String> subMap(Map<String, String> map, Set<String> fields) {
        Map<String, String> sub = new LinkedHashMap<>(8);
        if (map != null) {
            fields.forEach(field -> {
                String value = map.get("$" + field + "$");
                if (value != null) {
                    sub.put(field, value);
                }
            });
        }
        return sub;
    }

    private static void appendError(StringBuilder errorMsg, String message) {
        // Messages are separated by the platform line separator, with none before the first.
        if (errorMsg.length() > 0) {
            errorMsg.append(System.lineSeparator());
        }
        errorMsg.append(message);
    }
}
