/*
 * Tests the version save calculation and event revocation of HisModelController against a
 * PluginHost whose output is discarded, with rows loaded through its "row" command. The calc
 * helper seeds business object 100 with rows in several data statuses. It then asks for a
 * continuity-checked save of a new version with the given start and end, and each test reads the
 * delete, update and new lists that come back.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.common.api.HrApiResponse;

class HisModelControllerTest {

    private HrApiResponse<HisVersionCalcApiResult> calc(String bsed, String bsled) throws ReflectiveOperationException {
        PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));
        // Of these four rows, only ids 1 and 2 behave as counted versions in the assertions below;
        // row 100, marked current, and row 3, in status -3, are never updated or deleted.
        host.run("row hrtest_position {\"id\":100,\"boid\":100,\"bsed\":\"2022-01-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"1\",\"iscurrentversion\":true}");
        host.run("row hrtest_position {\"id\":1,\"boid\":100,\"bsed\":\"2020-01-01\",\"bsled\":\"2021-12-31\",\"datastatus\":\"2\",\"iscurrentversion\":false}");
        host.run("row hrtest_position {\"id\":2,\"boid\":100,\"bsed\":\"2022-01-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"1\",\"iscurrentversion\":false}");
        host.run("row hrtest_position {\"id\":3,\"boid\":100,\"bsed\":\"2024-01-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"-3\",\"iscurrentversion\":false}");
        DynamicObject data = new DynamicObject(Store.current().type("hrtest_position"));
        data.set("boid", 100L);
        data.set("bsed", java.sql.Date.valueOf(bsed));
        data.set("bsled", bsled == null ? null : java.sql.Date.valueOf(bsled));
        HisVersionCalcApiParam param = new HisVersionCalcApiParam();
        param.setDynamicObject(data);
        // With continuity checking on, a new version that leaves a gap to the existing ones is
        // refused.
        param.setValidateContinuity(true);
        return HisModelController.getInstance().hisVersionSaveCalc(param);
    }

    @Test
    void aVersionCoveringOthersDeletesThemAndAGapIsRefused() throws ReflectiveOperationException {
        // 2019-01-01 to 2021-12-31 covers version 1 (2020-01-01 to 2021-12-31) entirely, so
        // version 1 is deleted. The new version ends the day before version 2 starts, so nothing
        // is updated.
        Map<String, List<DynamicObject>> data = calc("2019-01-01", "2021-12-31").getData().getHisVersionCalcData();
        assertEquals(List.of(1L), data.get("delete").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(List.of(), data.get("update"));
        assertEquals(1, data.get("new").size());
        // This version ends on 2010-12-31, and the earliest version starts on 2020-01-01. That
        // leaves 2011-01-01 to 2019-12-31 uncovered, so the save is refused with no data.
        HrApiResponse<HisVersionCalcApiResult> gap = calc("2010-01-01", "2010-12-31");
        assertNull(gap.getData());
        assertEquals("保存后的版本不连续。", gap.getErrorMessage());
    }

    @Test
    void onlyVersionRowsCountAndAnInsertEndsTheDayBeforeTheNextVersion() throws ReflectiveOperationException {
        // A start of 2026-01-01 falls inside version 2, so only version 2 is updated, though rows
        // 100 and 3 also span that date. With two counted versions, the new one is numbered V0003.
        Map<String, List<DynamicObject>> change = calc("2026-01-01", null).getData().getHisVersionCalcData();
        assertEquals(List.of(2L), change.get("update").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("V0003", change.get("new").get(0).getString("hisversion"));
        // A start of 2021-06-01 inside version 1 deletes nothing. The requested end of 2999-12-31
        // is cut to 2021-12-31, the day before version 2 starts.
        Map<String, List<DynamicObject>> insert = calc("2021-06-01", "2999-12-31").getData().getHisVersionCalcData();
        assertEquals(List.of(), insert.get("delete"));
        assertEquals(java.sql.Date.valueOf("2021-12-31"), insert.get("new").get(0).getDate("bsled"));
    }

    @Test
    void revokingAnEventOfTwoVersionsGivesTheirSpanToTheVersionBefore() throws ReflectiveOperationException {
        PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));
        // boid 300 holds the event's two versions in date order, boid 400 the later one first
        for (String row : new String[] {"31,300,2020-01-01,2023-12-31,2,0", "32,300,2024-01-01,2024-12-31,2,11",
            "33,300,2025-01-01,2999-12-31,1,11", "41,400,2020-01-01,2023-12-31,2,0", "43,400,2025-01-01,2999-12-31,1,11",
            "42,400,2024-01-01,2024-12-31,2,11"}) {
            // Each entry holds id, boid, start, end, data status and event, split on commas into
            // one row command.
            String[] v = row.split(",");
            host.run("row hrtest_position {\"id\":" + v[0] + ",\"boid\":" + v[1] + ",\"bsed\":\"" + v[2] + "\",\"bsled\":\"" + v[3]
                + "\",\"datastatus\":\"" + v[4] + "\",\"event\":" + v[5] + ",\"iscurrentversion\":false}");
        }
        HisTransRevocationBo revocation = new HisTransRevocationBo();
        revocation.setEntityNumber("hrtest_position");
        revocation.setBoId(List.of(300L, 400L));
        HisTransRevocationListBo param = new HisTransRevocationListBo();
        param.setEventId(11L);
        param.setResisterEventGroupEntityNumber("hrtest_position");
        param.setListHisTransRevocationBo(List.of(revocation));
        // Event 11 owns the last two versions of each object.
        HisModelController.getInstance().revocationEvent(param);
        for (long id : new long[] {31, 41}) {
            // Rows 31 and 41 take the end of the last revoked version, 2999-12-31, whether or not
            // their object's rows were loaded in date order.
            assertEquals("2999-12-31", String.valueOf(Store.current().get("hrtest_position", id).getDate("bsled")));
        }
        for (long id : new long[] {32, 33, 42, 43}) {
            assertEquals("-2", Store.current().get("hrtest_position", id).getString("datastatus"));
        }
    }
}
