/*
 * Checks CalDemoServiceTest.calFormulaTest, which runs a formula's script on input values and
 * rounds each result by its item's scale and rounding mode. It splits exported items into results
 * and custom outputs, and folds the results into accumulators with per-item signs and proportions.
 * Accumulator state lives in the AddSumVO objects passed in, so a second run updates the same
 * objects. It also checks that a text result longer than its item, or a failing script, yields no
 * results and only an error message.
 */
package kd.hr.hbp.business.service.formula.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

class CalDemoServiceTestTest {

    /**
     * In-memory store whose hbp_formula type backs the formula rows built below.
     */
    private final Store store = new Store();

    /**
     * Every formula names OUT_C as a dependent custom item. exportItems is a comma-separated list,
     * or null for none.
     */
    private DynamicObject formula(String executeExp, String resultCode, String exportItems) {
        DynamicObject formula = new DynamicObject(store.type("hbp_formula"));
        formula.set("executeexp", executeExp);
        formula.set("resultitemuniquecode", resultCode);
        formula.set("dependentcustitem", "OUT_C");
        formula.set("exportitem", exportItems);
        return formula;
    }

    /**
     * Builds an item description from unique code, data type, scale, maximum length and rounding
     * mode.
     */
    private static CalItemVO vo(String code, DataTypeEnum type, int scale, int length, RoundingMode mode) {
        CalItemVO vo = new CalItemVO();
        vo.setUniqueCode(code);
        vo.setDataType(type);
        vo.setScale(scale);
        vo.setDataLength(length);
        vo.setRoundingMode(mode);
        return vo;
    }

    @Test
    void roundsResultsByTheirItemsSplitsOutputsAndAccumulatesWithSignsAndProportions() {
        Map<String, CalItemVO> vos = new HashMap<>();
        // The result RES keeps two places and rounds down, A keeps two places half up, and OUT is
        // an integer.
        vos.put("RES", vo("RES", DataTypeEnum.NUM, 2, 30, RoundingMode.DOWN));
        vos.put("A", vo("A", DataTypeEnum.NUM, 2, 30, RoundingMode.HALF_UP));
        vos.put("OUT", vo("OUT", DataTypeEnum.INT, 0, 30, RoundingMode.HALF_UP));
        AddSumVO sum = new AddSumVO();
        sum.setUniqueCode("ACC");
        // SUM starts from the original value 10 and rounds to one place. RES counts as added at
        // half weight, while OUT counts as subtracted at full weight.
        sum.setAddSumType(AddSumTypeEnum.SUM);
        sum.setScale(1);
        sum.setOriginalValue(new BigDecimal("10"));
        sum.setAddSumItemUniqueCodeSet(Set.of("RES", "OUT"));
        sum.setItemIsAddMap(Map.of("RES", true, "OUT", false));
        sum.setItemProportionMap(Map.of("RES", new BigDecimal("0.5"), "OUT", BigDecimal.ONE));
        Map<String, AddSumVO> sums = new LinkedHashMap<>(Map.of("ACC", sum));

        // The script's last expression is the result, A / 3, and goes to RES. OUT is exported as a
        // result and OUT_C as a custom output.
        CalResultDetailVO detail = CalDemoServiceTest.calFormulaTest(
            formula("OUT = A * 2; OUT_C = \"x\" + A; result = A / 3", "RES", "OUT,OUT_C"),
            Map.of("A", "7.75"), vos, null, sums);
        // 7.75 / 3 is 2.5833..., which rounds down to 2.58.
        assertEquals(new BigDecimal("2.58"), detail.getSumResultMap().get("RES").getCalResultValue(), "7.75 / 3 cut to 2 places");
        // 7.75 x 2 is 15.5, and the integer item rounds it half up to 16, a Long.
        assertEquals(16L, detail.getSumResultMap().get("OUT").getCalResultValue(), "15.5 rounds half up to an integer");
        // OUT_C is a dependent custom item, so it is reported apart from the results, as the
        // concatenated text.
        assertEquals(Map.of("OUT_C", "x7.75"), detail.getOutCustomItemResultMap());
        // 2.58 x 0.5 is 1.29, minus 16 gives -14.71, kept to one place as -14.7.
        assertEquals(new BigDecimal("-14.7"), sum.getCurrentCalValue(), "2.58 x 0.5 - 16");
        // The original 10 plus -14.7 gives -4.7.
        assertEquals(new BigDecimal("-4.7"), sum.getTotalValue());

        sum.setAddSumType(AddSumTypeEnum.CURRENT);
        // The script's result A is 1, so RES is 1.00 and OUT is 1. The same accumulator is
        // updated.
        CalDemoServiceTest.calFormulaTest(formula("OUT = 1; A", "RES", "OUT"), Map.of("A", "1"), vos, null, sums);
        // 1 x 0.5 - 1 is -0.5, and under CURRENT that is the whole total.
        assertEquals(new BigDecimal("-0.5"), sum.getTotalValue(), "CURRENT leaves the original value out");
    }

    @Test
    void aTooLongTextOrAFailingScriptGivesNoResultButItsMessage() {
        // T is text limited to three characters.
        Map<String, CalItemVO> vos = Map.of("T", vo("T", DataTypeEnum.TEXT, 0, 3, RoundingMode.HALF_UP));
        // The result "abcd" has four characters, one more than T allows.
        CalResultDetailVO detail = CalDemoServiceTest.calFormulaTest(formula("\"abcd\"", "T", null), Map.of(), vos, null, Map.of());
        assertTrue(detail.getSumResultMap().isEmpty());
        assertEquals("T: text longer than 3", detail.getCalRecord().getErrorMsg());
        detail = CalDemoServiceTest.calFormulaTest(formula("MISSING + 1", "T", null), Map.of(), vos, null, Map.of());
        // An unknown name fails the script, and the message gives its position as line and column.
        assertEquals("1:1 variable 'MISSING' is undefined", detail.getCalRecord().getErrorMsg());
    }
}
