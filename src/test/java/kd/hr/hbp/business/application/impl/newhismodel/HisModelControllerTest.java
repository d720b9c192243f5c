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
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.common.api.HrApiResponse;

class HisModelControllerTest {

    private HrApiResponse<HisVersionCalcApiResult> calc(String bsed, String bsled) throws ReflectiveOperationException {
        PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));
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
        param.setValidateContinuity(true);
        return HisModelController.getInstance().hisVersionSaveCalc(param);
    }

    @Test
    void aVersionCoveringOthersDeletesThemAndAGapIsRefused() throws ReflectiveOperationException {
        Map<String, List<DynamicObject>> data = calc("2019-01-01", "2021-12-31").getData().getHisVersionCalcData();
        assertEquals(List.of(1L), data.get("delete").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(List.of(), data.get("update"));
        assertEquals(1, data.get("new").size());
        HrApiResponse<HisVersionCalcApiResult> gap = calc("2010-01-01", "2010-12-31");
        assertNull(gap.getData());
        assertEquals("保存后的版本不连续。", gap.getErrorMessage());
    }

    @Test
    void onlyVersionRowsCountAndAnInsertEndsTheDayBeforeTheNextVersion() throws ReflectiveOperationException {
        Map<String, List<DynamicObject>> change = calc("2026-01-01", null).getData().getHisVersionCalcData();
        assertEquals(List.of(2L), change.get("update").stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals("V0003", change.get("new").get(0).getString("hisversion"));
        Map<String, List<DynamicObject>> insert = calc("2021-06-01", "2999-12-31").getData().getHisVersionCalcData();
        assertEquals(List.of(), insert.get("delete"));
        assertEquals(java.sql.Date.valueOf("2021-12-31"), insert.get("new").get(0).getDate("bsled"));
    }
}
