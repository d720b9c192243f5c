/*
 * Drives the time-line rules through a PluginHost whose output is discarded. Each test declares
 * its entities with "entity" lines, loads rows with "row" lines and then calls the service, DAO or
 * tool under test. The page helper builds an unsaved hbp_dept object for business object 1 with
 * the given start and end; this object is the input to the tips calculation.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcTipsService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisTreeTplTool;

/** The time-line rules: version tips, temp versions, the effective date mask, disabled parents in a period. */
class HisLineTimeRulesTest {

    /**
     * JUnit 5 creates a new test instance, and so a new host, for each test method by default,
     * which is why each test declares its own entities.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private void run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
    }

    /**
     * Must run after hbp_dept is declared, because its type is read from the current store; a null
     * end stays null.
     */
    private static DynamicObject page(String bsed, String bsled) {
        DynamicObject data = new DynamicObject(Store.current().type("hbp_dept"));
        data.set("boid", 1L);
        data.set("bsed", Date.valueOf(bsed));
        data.set("bsled", bsled == null ? null : Date.valueOf(bsled));
        return data;
    }

    @Test
    void tipsNameTheVersionsASaveEndsOrDeletes() throws ReflectiveOperationException {
        run("entity hbp_dept boid:long bsed:date bsled:date hisversion datastatus iscurrentversion:boolean",
            "row hbp_dept {\"id\":1,\"boid\":1,\"bsed\":\"2024-01-01\",\"bsled\":\"2024-12-31\",\"hisversion\":\"V0001\",\"datastatus\":\"2\",\"iscurrentversion\":false}",
            "row hbp_dept {\"id\":2,\"boid\":1,\"bsed\":\"2025-01-01\",\"bsled\":\"2025-06-30\",\"hisversion\":\"V0002\",\"datastatus\":\"1\",\"iscurrentversion\":false}",
            "row hbp_dept {\"id\":3,\"boid\":1,\"bsed\":\"2025-07-01\",\"bsled\":\"2999-12-31\",\"hisversion\":\"V0003\",\"datastatus\":\"0\",\"iscurrentversion\":false}");
        // Saving 2024-06-01 to 2025-06-30 cuts version 1 (2024-01-01 to 2024-12-31) to end on
        // 2024-05-31, the day before the new start. Version 2 (2025-01-01 to 2025-06-30) lies
        // wholly inside the new period.
        HisVersionCalcTipsVo tips = HisVersionCalcTipsService.getInstance().calcTipsVo(page("2024-06-01", "2025-06-30"), true);
        // Each update entry is a map of id, version name, and the new start and end as yyyy-MM-dd
        // text.
        assertEquals(List.of(Map.of("id", 1L, "hisversion", "V0001", "bsed", "2024-01-01", "bsled", "2024-05-31")), tips.getUpdateVersions());
        assertEquals(2L, tips.getDeleteVersions().get(0).get("id"), "a version inside the new period is deleted");
        assertTrue(tips.getTitle().startsWith("保存后"));
        // The boolean argument picks the wording: true gives a title beginning 保存后, false one
        // beginning 确认变更后.
        assertTrue(HisVersionCalcTipsService.getInstance().calcTipsVo(page("2024-06-01", null), false).getTitle().startsWith("确认变更后"));
        assertNull(HisVersionCalcTipsService.getInstance().calcTipsVo(page("2023-01-01", "2023-12-31"), true),
            "a version before all others changes none: no tips");
        assertNull(HisVersionCalcTipsService.getInstance().calcTipsVo(page("2025-07-01", "2025-01-01"), true),
            "an end before the start is left to the operation's own check");
    }

    @Test
    void tempVersionsAndEnablesAreReadPerBusinessObject() throws ReflectiveOperationException {
        // Boid 1 has two rows in status -3 and boid 2 has none; only rows 1 and 2 carry an enable
        // value.
        run("entity hbp_dept boid:long datastatus enable modifytime:date",
            "row hbp_dept {\"id\":1,\"boid\":1,\"datastatus\":\"1\",\"enable\":\"1\"}",
            "row hbp_dept {\"id\":11,\"boid\":1,\"datastatus\":\"-3\",\"modifytime\":\"2025-02-01\"}",
            "row hbp_dept {\"id\":12,\"boid\":1,\"datastatus\":\"-3\",\"modifytime\":\"2025-01-01\"}",
            "row hbp_dept {\"id\":2,\"boid\":2,\"datastatus\":\"1\",\"enable\":\"0\"}");
        assertTrue(HisLineTimeDao.getInstance().hasTempVersion("hbp_dept", 1L));
        assertFalse(HisLineTimeDao.getInstance().hasTempVersion("hbp_dept", 2L));
        // Row 12 has the earlier modifytime (2025-01-01 against 2025-02-01), so it comes first
        // although it was loaded second.
        assertEquals(12L, HisLineTimeDao.getInstance().queryAllTempVersions("hbp_dept", 1L).get(0).get("id"), "oldest change first");
        assertEquals(Map.of(1L, "1", 2L, "0"), HisLineTimeDao.getInstance().queryEnables("hbp_dept", List.of(1L, 2L)));
    }

    @Test
    void todayFollowsTheEffectiveDateMaskAndABadDateIsRefused() throws Exception {
        // The mask line gives the bsed field of hbp_month the yyyy-MM pattern; hbp_day gets no
        // mask.
        run("entity hbp_month bsed:date", "mask hbp_month bsed yyyy-MM", "entity hbp_day bsed:date");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Under the yyyy-MM mask, today is cut back to the first day of the current month.
        assertEquals(new SimpleDateFormat("yyyy-MM-01").format(new java.util.Date()),
            day.format(HisEffDateCommonService.getInstance().getNowMaskDate("hbp_month")));
        // Without a mask the result is today at midnight, compared by reparsing today's yyyy-MM-dd
        // text.
        assertEquals(day.parse(day.format(new java.util.Date())), HisEffDateCommonService.getInstance().getNowMaskDate("hbp_day"));
        assertThrows(ParseException.class, () -> HRDateTimeUtils.parseDate(null));
        // 2025-02-30 fails every pattern because parsing is not lenient, instead of rolling over
        // into March.
        assertThrows(ParseException.class, () -> HRDateTimeUtils.parseDate("2025-02-30"));
    }

    @Test
    void disabledParentsAreThoseOverlappingThePeriodInLevelOrder() throws ReflectiveOperationException {
        // Group (01) is disabled from 2025-07-01. East (0101) has a disabled version up to
        // 2025-03-31 and an enabled one from 2025-04-01.
        run("entity hbp_org number name level:integer enable iscurrentversion:boolean datastatus bsed:date bsled:date",
            "row hbp_org {\"id\":11,\"number\":\"01\",\"name\":\"Group\",\"level\":1,\"enable\":\"0\",\"iscurrentversion\":false,\"datastatus\":\"0\",\"bsed\":\"2025-07-01\",\"bsled\":\"2999-12-31\"}",
            "row hbp_org {\"id\":21,\"number\":\"0101\",\"name\":\"East\",\"level\":2,\"enable\":\"0\",\"iscurrentversion\":false,\"datastatus\":\"2\",\"bsed\":\"2024-01-01\",\"bsled\":\"2025-03-31\"}",
            "row hbp_org {\"id\":22,\"number\":\"0101\",\"name\":\"East\",\"level\":2,\"enable\":\"1\",\"iscurrentversion\":false,\"datastatus\":\"1\",\"bsed\":\"2025-04-01\",\"bsled\":\"2999-12-31\"}");
        StringBuilder tips = new StringBuilder();
        // Confirming a change from 2025-03-31 with no end for 01.0101 gives the period 2025-03-31
        // to 2999-12-31. That period meets Group's disabled version and East's disabled version
        // 21, so both come back, level 1 before level 2.
        List<Map<String, Object>> parents = HisTreeTplTool.validateTreeSaveOrConfirmChange("hbp_org", "confirmchange",
            Date.valueOf("2025-03-31"), null, "01.0101", tips);
        assertEquals(List.of(11L, 21L), parents.stream().map(parent -> parent.get("id")).toList());
        // The tip quotes the period as the given start through 2999-12-31, the date shown when no
        // end is given.
        assertTrue(tips.toString().contains("确认变更后，数据将在2025-03-31~2999-12-31被置为“可用”状态"));
        assertNull(HisTreeTplTool.validateTreeSaveOrConfirmChange("hbp_org", "save", Date.valueOf("2025-04-01"), Date.valueOf("2025-06-30"), "01.0101", null),
            "East is enabled from April and Group disabled only from July");
        assertNull(HisTreeTplTool.validateTreeSaveOrConfirmChange("hbp_org", "save", Date.valueOf("2025-04-01"), null, null, null));
    }
}
