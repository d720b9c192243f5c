/*
 * Checks whether a business object already has a version that came from syncing origin data, using
 * a helper the caller supplies so the query runs against the caller's entity.
 */
package kd.hr.hbp.business.domain.repository;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;

/** 个性化（业务单元私有）历史数据的查询 */
public class HisPersonalDataRepository {

    private HisPersonalDataRepository() {
    }

    /** 业务对象是否有由原始数据同步生成的版本 */
    public static boolean exitsOriginSyncData(HRBaseServiceHelper helper, Long boid) {
        return helper.queryOriginalOne("id", new QFilter[] {new QFilter("boid", "=", boid),
            new QFilter("versionsource", "=", EnumHisVersionSource.ORIGIN_DATA_SINK.getType())}) != null;
    }
}
