/*
 * Looks up the revision history of one version by querying rows of the given entity whose
 * sourcevid is that version's id and whose status is revised, oldest first. isExistReviseRecord
 * only tests whether any such row exists, while getReviseRecord turns the rows into a JSON payload
 * for the panel. Both go through queryRevised, which treats a blank id, or the text "null", as
 * having no history.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 版本修订记录。修订一个版本时，修订前的数据另存为一行“已修订”版本，其 sourcevid 指向被修订的版本；
 * 一个版本的修订记录就是 sourcevid 为它的已修订行，按创建时间排列。
 */
public class HisVersionReviseService {

    /** 该版本是否有修订记录 */
    public boolean isExistReviseRecord(String entityNumber, String versionId) {
        return !queryRevised(entityNumber, versionId).isEmpty();
    }

    /**
     * 修订记录面板的数据（JSON）：业务对象 boid 与版本 pkId，及每次修订的日志 id（已修订行的 id）、
     * 版本号、修订说明、修订人与修订时间，最近的在前。
     */
    public String getReviseRecord(String entityNumber, Long boid, String pkId) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (DynamicObject revised : queryRevised(entityNumber, pkId)) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("logId", String.valueOf(revised.get("id")));
            record.put("entity", entityNumber);
            record.put("hisversion", revised.get("hisversion"));
            record.put("changedescription", revised.get("changedescription"));
            record.put("modifier", revised.get("modifier"));
            record.put("createtime", revised.get("createtime"));
            // Inserting each record at index 0 reverses the ascending query order, so rows created
            // at t1, t2, t3 come out as t3, t2, t1.
            records.add(0, record);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("boid", boid);
        result.put("pkId", pkId);
        result.put("records", records);
        return JSON.toJSONString(result);
    }

    private static List<DynamicObject> queryRevised(String entityNumber, String versionId) {
        // Null, empty or the text "null" returns an empty list before any query; any other
        // non-numeric id makes Long.valueOf throw NumberFormatException.
        if (versionId == null || versionId.isEmpty() || "null".equals(versionId)) {
            return new ArrayList<>();
        }
        // Only the columns the record panel reads are selected.
        return new HRBaseServiceHelper(entityNumber).queryOriginalCollection(
            "id, hisversion, changedescription, modifier, createtime",
            new QFilter[] {new QFilter("sourcevid", "=", Long.valueOf(versionId)),
                new QFilter("datastatus", "=", EnumHisDataVersionStatus.REVISED.getStatus())}, "createtime asc");
    }
}
