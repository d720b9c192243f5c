/*
 * Checks FormulaParseService, which turns a formula written with display names into executable
 * code over unique codes. While parsing it records which items, functions and grade tables the
 * formula uses, and how each is used. It also checks that the unique-code form can be turned back
 * into the displayed one, and that invalid formulas fail with the exact message shown to users.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;

class FormulaParseServiceTest {

    /**
     * PAY and BONUS are numeric salary items addressed as S[...], and LOCKED is a C item.
     */
    private static final CalItem PAY = new CalItem("S", "1", "S", "基本工资", "PAY", DataTypeEnum.NUM);
    private static final CalItem BONUS = new CalItem("S", "2", "S", "奖金", "BONUS", DataTypeEnum.NUM);
    private static final CalItem LOCKED = new CalItem("C", "3", "C", "固定", "FIXED", DataTypeEnum.NUM, true);
    private static final CalItem NATION = new CalItem("S", "4", "S", "民族", "NATION", DataTypeEnum.TEXT);

    static {
        // LOCKED may not be assigned, which the C[固定] = 1 case relies on.
        LOCKED.setCanAssignment(false);
        // Marking NATION as an enum item is what puts it in the enum unique-code set.
        NATION.setItemType(CalItemTypeEnum.ENUM);
    }

    /**
     * Parses against one function, whose unique code is MAX and funkey max, and one grade table,
     * DG1, plus the four items.
     */
    private static FormulaInfo parse(String original) {
        FunctionItem max = new FunctionItem();
        max.setUniqueCode("MAX");
        max.setName("最大值");
        max.setItemCategory("FC");
        max.setFunkey("max");
        DataGradeItem grade = new DataGradeItem();
        grade.setUniqueCode("DG1");
        grade.setName("系数表");
        grade.setItemCategory("DG");
        return new FormulaParseService().parse(original, List.of(max), List.of(grade), List.of(PAY, BONUS, LOCKED, NATION));
    }

    @Test
    void translatesConditionsOperatorsCallsAndAssignmentsAndCollectsTheDependencies() {
        // Covers and, or, not, <>, like, ==, null, an assignment, a function call, a grade-table
        // call, a trailing comment and exit.
        FormulaInfo info = parse("if S[基本工资] <> 0 and S[民族] like \"汉.*\" then\n S[奖金] = FC[最大值](S[基本工资], 1)\n"
            + "elseif not S[奖金] > 1 or S[基本工资] == null then result = DG[系数表](S[奖金], \"A\") // note\nelse exit endif");
        // Conditions become parenthesized with && and ||, <> becomes != and like becomes =~. then
        // opens a brace, elseif and else close and reopen one, and exit becomes return. A function
        // call becomes uniqueCode:funkey and a grade call becomes DG:grade with the table code
        // quoted. The comment is dropped.
        assertEquals("if ( PAY != 0 && NATION =~ \"汉.*\" ) {;\nBONUS = MAX:max(PAY, 1);\n} else if ( ! BONUS > 1 || PAY == null )"
            + " { result = DG:grade('DG1', BONUS, \"A\")  ;\n} else { return }", info.getExecuteCode());
        // Maps each item the formula references to its display form, from unique code to display
        // text.
        assertEquals(Map.of("PAY", "S[基本工资]", "NATION", "S[民族]", "BONUS", "S[奖金]"), info.getCalUniqueCodeKeyMap());
        // Only PAY is passed to a function, so only it is a function input.
        assertEquals(Set.of("PAY"), info.getCalForFuncUniqueCodeKeyMap().keySet());
        // Only BONUS is passed to the grade table.
        assertEquals(Set.of("BONUS"), info.getCalForDataGradeUniqueCodeKeyMap().keySet());
        // BONUS is the only item assigned, so it is the only output. Assigning to result does not
        // count.
        assertEquals(Set.of("BONUS"), info.getOutputCalItemMap().keySet());
        assertEquals(Set.of("NATION"), info.getEnumUniqueCodeSet());
        assertEquals(Set.of("MAX"), info.getFcUniqueCodeSet());
        assertEquals(Set.of("DG1"), info.getDataGradeUniqueCodeSet());
    }

    @Test
    void theUniqueCodeExpressionTurnsBackIntoTheDisplayedOne() {
        String original = "S[基本工资] + FC[最大值](S[奖金], 2) + \"S[x]\"";
        FormulaInfo info = parse(original);
        // Display names become unique codes in brackets, while the quoted "S[x]" stays as text.
        assertEquals("S[PAY] + FC[MAX](S[BONUS], 2) + \"S[x]\"", info.getUniqueKeyCode());
        // Splitting the unique-code form into nodes and mapping the codes back to display names
        // restores the original text exactly.
        assertEquals(original, FormulaReplaceHelper.transfer(new FormulaSplitHelper().getOriginalNodes(info.getUniqueKeyCode(), null),
            Map.of("PAY", "S[基本工资]", "BONUS", "S[奖金]", "MAX", "FC[最大值]")));
    }

    @Test
    void refusesWrongFormulasWithTheirMessage() {
        assertEquals("公式项S[加班费]不存在。", assertThrows(KDBizException.class, () -> parse("S[加班费] + 1")).getMessage());
        assertEquals("公式项C[固定]不能赋值。", assertThrows(KDBizException.class, () -> parse("C[固定] = 1")).getMessage());
        assertEquals("公式语法错误：括号不匹配。", assertThrows(KDBizException.class, () -> parse("(S[奖金] + 1")).getMessage());
        assertEquals("公式语法错误：then 前缺少 if、elseif 或 while。",
            assertThrows(KDBizException.class, () -> parse("S[奖金] then 1")).getMessage());
        assertEquals("公式语法错误：条件后缺少 then。", assertThrows(KDBizException.class, () -> parse("if S[奖金] > 1")).getMessage());
        assertEquals("FC[最大值]后缺少参数括号。", assertThrows(KDBizException.class, () -> parse("FC[最大值] + 1")).getMessage());
        // A then branch with no endif fails as a syntax error whose detail is not pinned down.
        assertTrue(assertThrows(KDBizException.class, () -> parse("if S[奖金] > 1 then 2")).getMessage().startsWith("公式语法错误："));
        // A formula of only blanks counts as missing.
        assertEquals("没有维护公式配置。", assertThrows(KDBizException.class, () -> parse("  ")).getMessage());
    }
}
