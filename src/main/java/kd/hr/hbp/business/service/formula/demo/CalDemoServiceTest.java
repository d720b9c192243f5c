/*
 * Runs a parsed formula on given item values as a trial calculation. Inputs are converted to their
 * items' types and set in a JEXL MapContext. The stored script then runs with the functions listed
 * in dependentfunc and a data-grade function on a fixed entity. The result variable, or the
 * script's return value if result is unset, is typed as the result item, and exported items are
 * read back from the same context. Each accumulator is then computed from these results; any
 * exception leaves an empty result map and the message in the calculation record.
 */
package kd.hr.hbp.business.service.formula.demo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.function.helper.DataGradeFunction;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式试算：以各项的值执行公式的可执行代码，结果按结果项的数据类型、精度与舍入取值，再算累加器
 */
public class CalDemoServiceTest {

    /** 试算公式的数据分级所在实体（公式试算页面的数据分级树列出的） */
    private static final String DATA_GRADE_ENTITY = "hbp_datagrade_unittest";

    /**
     * Only static methods; no instances.
     */
    private CalDemoServiceTest() {
    }

    /**
     * @param formula       公式数据（executeexp、resultitemuniquecode、dependentfunc、dependentcustitem、exportitem）
     * @param params        项的唯一编码到值
     * @param calItemVOMap  项的定义，按唯一编码
     * @param customParams  自定义项的值，可为null
     * @param addSumVOMap   公式依赖的累加器
     * @return 计算结果；计算失败时结果为空，消息在计算记录中
     */
    public static CalResultDetailVO calFormulaTest(DynamicObject formula, Map<String, Object> params,
        Map<String, CalItemVO> calItemVOMap, Map<String, Object> customParams, Map<String, AddSumVO> addSumVOMap) {
        CalResultDetailVO detail = new CalResultDetailVO();
        // The caller's accumulators are updated in place.
        detail.setAddSumMap(addSumVOMap);
        try {
            MapContext context = new MapContext();
            // Inputs are converted without result rounding or text-length checks; a code with no
            // definition keeps its raw value.
            params.forEach((code, value) -> context.set(code, toType(value, calItemVOMap.get(code), false)));
            if (customParams != null) {
                customParams.forEach((code, value) -> context.set(code, toType(value, calItemVOMap.get(code), false)));
            }
            Set<String> functionCodes = split(formula.getString("dependentfunc"));
            // All functions are loaded, then only those whose unique codes are listed in
            // dependentfunc are kept.
            List<FunctionItem> functions = HRFunctionHelper.loadFunctions(null, null, null).stream()
                .filter(function -> functionCodes.contains(function.getUniqueCode())).collect(Collectors.toList());
            Object value = HRFunctionHelper.execute(formula.getString("executeexp"), context, functions,
                new DataGradeFunction(DATA_GRADE_ENTITY));
            // A top-level assignment to result lands in the context and takes precedence over the
            // script's return value.
            if (context.has("result")) {
                value = context.get("result");
            }
            String resultCode = formula.getString("resultitemuniquecode");
            Map<String, CalResultVO> results = detail.getSumResultMap();
            results.put(resultCode, result(resultCode, toType(value, calItemVOMap.get(resultCode), true)));
            Set<String> customCodes = split(formula.getString("dependentcustitem"));
            if (customParams != null) {
                // Custom codes are those listed in dependentcustitem plus every supplied custom
                // value, so an export counts as custom if either source names it.
                customCodes.addAll(customParams.keySet());
            }
            // Exported values are read from the context after the run, so they reflect any
            // assignments the script made.
            for (String code : split(formula.getString("exportitem"))) {
                Object output = toType(context.get(code), calItemVOMap.get(code), true);
                if (customCodes.contains(code)) {
                    detail.getOutCustomItemResultMap().put(code, output);
                } else {
                    results.put(code, result(code, output));
                }
            }
            // Runs after the results are typed, so accumulators see the rounded result values.
            for (AddSumVO addSum : addSumVOMap.values()) {
                accumulate(addSum, results, context);
            }
        } catch (Exception e) {
            // Partial results are discarded, so callers see either all results or an error
            // message.
            detail.getSumResultMap().clear();
            detail.getCalRecord().setErrorMsg(e.getMessage());
        }
        return detail;
    }

    /** 本次值为各项值乘比例之和（减项取负），SUM 类型的合计再加原值 */
    private static void accumulate(AddSumVO addSum, Map<String, CalResultVO> results, MapContext context) {
        BigDecimal current = BigDecimal.ZERO;
        for (String code : addSum.getAddSumItemUniqueCodeSet()) {
            // A code already in the results uses its typed value even when that value is null, and
            // only otherwise falls back to the context.
            Object value = results.containsKey(code) ? results.get(code).getCalResultValue() : context.get(code);
            if (value == null) {
                continue;
            }
            // For example, A=10 with proportion 0.5 gives 5.0; B=3 with isAdd false and no
            // proportion gives -3.
            BigDecimal part = new BigDecimal(String.valueOf(value))
                .multiply(addSum.getItemProportionMap().getOrDefault(code, BigDecimal.ONE));
            // Continuing the example, the current value is 2.0; at scale 2 it becomes 2.00, and
            // SUM with an original value of 100 gives 102.00.
            current = Boolean.FALSE.equals(addSum.getItemIsAddMap().get(code)) ? current.subtract(part) : current.add(part);
        }
        current = current.setScale(addSum.getScale(), RoundingMode.HALF_UP);
        addSum.setCurrentCalValue(current);
        addSum.setTotalValue(addSum.getAddSumType() == AddSumTypeEnum.CURRENT ? current : addSum.getOriginalValue().add(current));
    }

    /**
     * 值转为项的数据类型：数值按精度与舍入，整数取整，文本不得超长（作结果时），日期文本按 yyyy-MM-dd，
     * 数组为对象数组；无定义或值为null时原样
     */
    private static Object toType(Object value, CalItemVO vo, boolean isResult) {
        // A missing definition, a missing data type or a null value returns the value unchanged.
        if (vo == null || vo.getDataType() == null || value == null) {
            return value;
        }
        switch (vo.getDataType()) {
            case NUM:
            case MONEY:
                // Non-numeric text throws NumberFormatException, which the caller reports as a
                // failed calculation; for example, 2.345 at scale 2 with HALF_UP gives 2.35 as a
                // result.
                BigDecimal number = new BigDecimal(String.valueOf(value));
                return isResult ? number.setScale(vo.getScale(), vo.getRoundingMode()) : number;
            case INT:
                // Rounds to a whole number, so 2.5 with HALF_UP gives 3; a value outside the long
                // range throws ArithmeticException.
                return new BigDecimal(String.valueOf(value)).setScale(0, vo.getRoundingMode()).longValueExact();
            case TEXT:
                String text = String.valueOf(value);
                // The length check applies only to results with a positive length.
                if (isResult && vo.getDataLength() > 0 && text.length() > vo.getDataLength()) {
                    throw new KDBizException(String.format("%s: text longer than %d", vo.getUniqueCode(), vo.getDataLength()));
                }
                return text;
            case BOOLEAN:
                // Any string other than "true" in any case, such as "yes", becomes false.
                return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
            case DATE:
                // Only strings are parsed; Date and other objects pass through unchanged.
                return value instanceof String ? parseDate((String) value) : value;
            case ARRAY_OBJECT:
                // Collections become Object arrays; arrays and other values pass through
                // unchanged.
                return value instanceof Collection ? ((Collection<?>) value).toArray() : value;
            default:
                return value;
        }
    }

    private static Object parseDate(String value) {
        try {
            // A new SimpleDateFormat is made on each call, so no formatter instance is shared.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new KDBizException("[" + value + "] is not a date (yyyy-MM-dd)");
        }
    }

    private static CalResultVO result(String code, Object value) {
        CalResultVO result = new CalResultVO();
        result.setUniqueCode(code);
        result.setCalResultValue(value);
        return result;
    }

    private static Set<String> split(String codes) {
        // Gives a mutable set, which the custom-code step adds to; for example, "a,b,a" gives {a,
        // b}, and parts are not trimmed.
        return HRStringUtils.isEmpty(codes) ? new HashSet<>() : new HashSet<>(Arrays.asList(codes.split(",")));
    }
}
