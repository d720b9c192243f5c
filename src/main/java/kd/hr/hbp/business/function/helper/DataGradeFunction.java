/*
 * Evaluates a data grade lookup inside formulas. grade loads the current-version record with the
 * given number from the configured entity and parses its datagradeparam JSON into a decision
 * table. It returns the result column value of the first row in which every condition cell accepts
 * the argument at the same position; if no row matches, it returns the table default. Each cell
 * joins its values with and/or, each value applies one operator to the argument's number or text,
 * and the chosen result cell is converted by the result column's type.
 */
package kd.hr.hbp.business.function.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.datagrade.ConditionValueVO;
import kd.hr.hbp.common.datagrade.DataGradeTableVO;
import kd.hr.hbp.common.datagrade.EntryVO;
import kd.hr.hbp.common.datagrade.ParamValue;
import kd.hr.hbp.common.datagrade.ResultValue;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式中数据分级的调用 DG:grade(编码, 条件值..., 结果列)：按编码取数据分级实体中当前版本的数据分级，在其决策表
 * （DataGradeEdit 存的 datagradeparam）中找各条件都满足的第一行，取其结果列的值；没有满足的行时取默认值。
 * 条件值按表头条件的顺序；条件格的各值为 [运算符]值（运算符 = &lt;&gt; != &gt; &gt;= &lt; &lt;=，缺省为 =），按格的 and / or 连接，
 * 没有值的格不限；数值、金额按数比较，日期按 yyyy-MM-dd，基础资料按主键。
 */
public class DataGradeFunction {

    /** 参数类型：1 基础资料，3 数值，4 金额 */
    private static final String BASE_DATA_TYPE = "1";

    /**
     * Parameter types that are compared and returned as BigDecimal rather than as text.
     */
    private static final Set<String> NUMBER_TYPES = Set.of("3", "4");

    /**
     * Splits a cell value into an optional operator and its operand and trims the spaces around
     * both. Two-character operators come first in the alternation, so " >= 10 " yields operator
     * ">=" and operand "10", not ">" with "= 10".
     */
    private static final Pattern CONDITION = Pattern.compile("\\s*(>=|<=|<>|!=|=|>|<)?\\s*(.*?)\\s*");

    /**
     * Entity that holds the data grade records; every grade call queries it again.
     */
    private final String entityNumber;

    public DataGradeFunction(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object grade(String number, Object... args) {
        DynamicObject dataGrade = new HRBaseServiceHelper(entityNumber).loadDynamicObject(
            new QFilter[]{new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", "1")});
        // A missing record, or JSON that yields no table or a table with no head, is reported
        // below as a data grade that does not exist.
        DataGradeTableVO table = dataGrade == null ? null : JSON.parseObject(dataGrade.getString("datagradeparam"), DataGradeTableVO.class);
        if (table == null || table.getHead() == null) {
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("数据分级%s不存在。", "DataGradeFunction_0", "hrmp-hbp-business"), number));
        }
        List<EntryVO> conditions = table.getHead().getCondition();
        // The last argument names the result column, and the arguments before it are the condition
        // values in head order. For example, with two head conditions grade(code, 30, dept,
        // "level") must pass exactly three arguments; any other count raises the error below.
        String column = args.length == 0 ? "" : String.valueOf(args[args.length - 1]);
        // The result column is matched by name; an unknown name is reported with the same error as
        // a wrong argument count.
        EntryVO result = table.getHead().getResult().stream().filter(entry -> column.equals(entry.getName())).findFirst().orElse(null);
        if (result == null || args.length != conditions.size() + 1) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString(
                "数据分级%s须有%d个条件值和一个结果列。", "DataGradeFunction_1", "hrmp-hbp-business"), number, conditions.size()));
        }
        // Rows are tried in stored order, so the first matching row wins even when later rows also
        // match.
        if (table.getValue() != null) {
            for (ParamValue row : table.getValue()) {
                if (matches(row, conditions, args)) {
                    return value(result, row.getResult());
                }
            }
        }
        // When no row matches and there is no default, the result is null.
        return table.getDefValue() == null ? null : value(result, table.getDefValue().getDefaultValue());
    }

    /**
     * For each head condition, every cell in the row that carries that condition's id must accept
     * the argument at the same index. A condition with no cell in the row places no limit.
     */
    private static boolean matches(ParamValue row, List<EntryVO> conditions, Object[] args) {
        for (int i = 0; i < conditions.size(); i++) {
            for (ConditionValueVO cell : row.getCondition()) {
                if (cell.getId() == conditions.get(i).getId() && !matches(cell, conditions.get(i).getParamType(), args[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(ConditionValueVO cell, String paramType, Object arg) {
        // A cell with no values accepts any argument.
        if (cell.getValue() == null || cell.getValue().isEmpty()) {
            return true;
        }
        // With "or", the loop returns true at the first value that holds. With any other compare
        // text it acts as "and" and returns false at the first value that fails. For example, the
        // or-cell [">5", "<2"] with argument 7 returns true on its first value.
        boolean any = "or".equalsIgnoreCase(cell.getCompare());
        for (String value : cell.getValue()) {
            if (holds(value, paramType, arg) == any) {
                return any;
            }
        }
        return !any;
    }

    private static boolean holds(String value, String paramType, Object arg) {
        // A null argument satisfies no value, including "<>" values.
        if (arg == null) {
            return false;
        }
        Matcher matcher = CONDITION.matcher(value);
        matcher.matches();
        String operator = matcher.group(1) == null ? "=" : matcher.group(1);
        // Numeric types compare as BigDecimal, so "10" equals "10.0". Other types compare the
        // argument's text with the operand character by character, which orders yyyy-MM-dd dates
        // correctly.
        int compared = NUMBER_TYPES.contains(paramType)
            ? new BigDecimal(String.valueOf(arg)).compareTo(new BigDecimal(matcher.group(2)))
            : text(arg).compareTo(matcher.group(2));
        switch (operator) {
            case ">":
                return compared > 0;
            case ">=":
                return compared >= 0;
            case "<":
                return compared < 0;
            case "<=":
                return compared <= 0;
            case "<>":
            case "!=":
                return compared != 0;
            // Both "=" and a missing operator end up here.
            default:
                return compared == 0;
        }
    }

    /**
     * Dates are formatted by HRDateTimeUtils.formatDate and base data objects are replaced by
     * their primary key, so both compare as the text the cells hold.
     */
    private static String text(Object arg) {
        if (arg instanceof Date) {
            return HRDateTimeUtils.formatDate((Date) arg);
        }
        return String.valueOf(arg instanceof DynamicObject ? ((DynamicObject) arg).getPkValue() : arg);
    }

    /**
     * Finds the result cell with the column's id. Base data columns take its basedataId and other
     * columns take its value. Empty text or no such cell gives null; numeric types return a
     * BigDecimal and all others return the string.
     */
    private static Object value(EntryVO result, List<? extends ResultValue> cells) {
        for (ResultValue cell : cells) {
            if (cell.getId() == result.getId()) {
                String value = BASE_DATA_TYPE.equals(result.getParamType()) ? cell.getBasedataId() : cell.getValue();
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                return NUMBER_TYPES.contains(result.getParamType()) ? new BigDecimal(value) : value;
            }
        }
        return null;
    }
}
