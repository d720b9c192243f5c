/*
 * Tests save a formula on the formula form through FormulaHost, then declare and open the
 * unit-test form hbp_calunittest in the same host and pick that formula by id. Picking it builds
 * one parameter row per item the formula reads. Clicking calbtn computes the result item from the
 * entered values, at the result item's scale of four places, and prints it.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalUnitTestEditTest {

    @Test
    void choosingAFormulaMakesParameterRowsAndCalbtnComputesRoundsAndAccumulates() throws Exception {
        // The formula doubles 测试_数值 when it exceeds the max of 测试_整数 and 10, and otherwise takes
        // the yearly accumulator.
        FormulaHost host = new FormulaHost().run("set resultitem UNIT_TEST_MONEY",
            "custom formulaeditor change if UNIT_TEST[测试_数值] > FC[最大值](UNIT_TEST[测试_整数], 10) then result = "
                + "UNIT_TEST[测试_数值] * 2 else result = SUM_TEST[年度累计] endif", "bar save save");
        Object formulaId = host.value("id");
        // The entry holds a result item and its value, and the header holds the formula. Setting
        // testformula fills the entry.
        host.run("entity hbp_calunittest_entry resultitem:basedata=hbp_calresultitem paramvalue",
            "entity hbp_calunittest testformula:basedata=hbp_formulaunittest entryentity:entry=hbp_calunittest_entry",
            "form hbp_calunittest " + CalUnitTestEdit.class.getName(), "set testformula " + formulaId);
        List<DynamicObject> rows = host.view().getModel().getEntryEntity("entryentity");
        // The accumulator that SUM_TEST reads gets no parameter row, only the two items of
        // UNIT_TEST.
        assertEquals(List.of("UNIT_TEST_NUM", "UNIT_TEST_INT"),
            rows.stream().map(row -> row.getDynamicObject("resultitem").getString("uniquecode")).toList());

        assertTrue(host.run("click calbtn").printed().contains("tip: param can't be empty"));
        // 12.345 is above max(3, 10) = 10, so the then branch gives 12.345 × 2 = 24.69, printed as
        // 24.6900.
        host.run("set paramvalue 12.345 0", "set paramvalue 3 1", "click calbtn");
        assertTrue(host.printed().contains("success: UNIT_TEST_MONEY:24.6900;"), host.printed());
        DynamicObject accumulator = BusinessDataServiceHelper.loadSingle(21L, "hbp_accumulator");
        // The run stores 24.69 as the accumulator's current value, and its total reaches 124.69.
        assertEquals(new BigDecimal("24.69"), accumulator.get("currentcalvalue"));
        assertEquals(new BigDecimal("124.69"), accumulator.get("totalvalue"));

        // Now max(20, 10) = 20 is not below 12.345, so the else branch returns the accumulator
        // total 124.69.
        host.run("set paramvalue 20 1", "click calbtn");
        assertTrue(host.printed().contains("success: UNIT_TEST_MONEY:124.6900;"), "the else branch gives the accumulator's value");
    }

    @Test
    void aDataGradeCallSavesWithItsResultColumnAndCalbtnLooksUpTheTableOrTakesTheDefault() throws Exception {
        FormulaHost host = new FormulaHost().run("set resultitem UNIT_TEST_MONEY",
            "custom formulaeditor change result = DG[绩效系数](UNIT_TEST[测试_文本], UNIT_TEST[测试_整数], 上限) + 1", "bar save save");
        // The saved expression calls the grade with table DG_PERF, the two item codes and the
        // result column in quotes.
        assertEquals("result = DG:grade('DG_PERF', UNIT_TEST_TEXT, UNIT_TEST_INT, '上限') + 1", host.value("executeexp"));
        // Row 0 takes the integer item and row 1 the text item.
        host.run("entity hbp_calunittest_entry resultitem:basedata=hbp_calresultitem paramvalue",
            "entity hbp_calunittest testformula:basedata=hbp_formulaunittest entryentity:entry=hbp_calunittest_entry",
            "form hbp_calunittest " + CalUnitTestEdit.class.getName(), "set testformula " + host.value("id"),
            "set paramvalue 3 0", "set paramvalue A 1", "click calbtn");
        // The table lookup for 3 and A gives 5000, plus 1.
        assertTrue(host.printed().contains("success: UNIT_TEST_MONEY:5001.0000;"), host.printed());
        host.run("set paramvalue 2 0", "click calbtn");
        // The default 3000 is used, plus 1 gives 3001.
        assertTrue(host.printed().contains("success: UNIT_TEST_MONEY:3001.0000;"), "no row holds for 2 years: the default");
        // This call passes a single condition, so the grade function refuses it when run.
        FormulaHost missing = new FormulaHost().run("set resultitem UNIT_TEST_MONEY",
            "custom formulaeditor change result = DG[绩效系数](UNIT_TEST[测试_整数], 上限) + 1", "bar save save");
        missing.run("entity hbp_calunittest_entry resultitem:basedata=hbp_calresultitem paramvalue",
            "entity hbp_calunittest testformula:basedata=hbp_formulaunittest entryentity:entry=hbp_calunittest_entry",
            "form hbp_calunittest " + CalUnitTestEdit.class.getName(), "set testformula " + missing.value("id"), "set paramvalue 3 0", "click calbtn");
        assertTrue(missing.printed().contains("tip: 数据分级DG_PERF须有2个条件值和一个结果列。"), "the function's own message");
    }

    @Test
    void aBaseDataKeyThatIsNoNumberIsRefusedBeforeAndAfterAGoodRunAndAStoredRecord() throws Exception {
        // The formula compares a base-data item with itself, so any key that is accepted yields 1.
        FormulaHost host = new FormulaHost().run("set resultitem UNIT_TEST_MONEY", "custom formulaeditor change if UNIT_TEST[测试_基础资料悬浮框选项] == "
            + "UNIT_TEST[测试_基础资料悬浮框选项] then result = 1 else result = 0 endif", "bar save save");
        host.run("entity hbp_calunittest_entry resultitem:basedata=hbp_calresultitem paramvalue",
            "entity hbp_calunittest testformula:basedata=hbp_formulaunittest entryentity:entry=hbp_calunittest_entry",
            "form hbp_calunittest " + CalUnitTestEdit.class.getName(), "set testformula " + host.value("id"), "set paramvalue abc 0", "click calbtn");
        // The base-data key must parse as a long, so abc is refused before anything is computed.
        assertTrue(host.printed().contains("tip: [abc] is not a long value"), host.printed());
        // Key 5 parses, and the comparison holds, giving 1.
        assertTrue(host.run("set paramvalue 5 0", "click calbtn").printed().contains("success: UNIT_TEST_MONEY:1.0000;"), host.printed());
        assertTrue(host.run("set paramvalue xyz 0", "click calbtn").printed().contains("tip: [xyz] is not a long value"), host.printed());
        // Storing a record with number N07 does not make a text key acceptable.
        host.run("row hbss_nationality {\"id\":7,\"number\":\"N07\"}", "set paramvalue uvw 0", "click calbtn");
        assertTrue(host.printed().contains("tip: [uvw] is not a long value"), "a stored record leaves the key a long one");
    }
}
