/*
 * Lists the ids of business clouds flagged hrcloud in bos_devportal_bizcloud, sorted by seq. The
 * set variant builds on that list, keeping its order and dropping repeats.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * HR云：开发平台中标记为HR的业务云（bos_devportal_bizcloud.hrcloud），按序号（seq）排列
 */
public class HRCloudServiceHelper {

    private HRCloudServiceHelper() {
    }

    public static Set<String> getAllHRCommonCloudIds() {
        return new LinkedHashSet<>(getAllHRCommonCloudIdsSort());
    }

    /**
     * 按序号排列的HR云ID（可修改的列表）
     */
    public static List<String> getAllHRCommonCloudIdsSort() {
        // A new list is built on every call, so callers may change it freely.
        List<String> cloudIds = new ArrayList<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id",
            new QFilter[] {new QFilter("hrcloud", "=", Boolean.TRUE)}, "seq")) {
            cloudIds.add(cloud.getString("id"));
        }
        return cloudIds;
    }
}
