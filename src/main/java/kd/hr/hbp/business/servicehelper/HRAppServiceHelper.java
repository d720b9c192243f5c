/*
 * Collects the ids of business apps that belong to given clouds, by default all HR clouds from
 * HRCloudServiceHelper. Every public method ends in getApps, which queries bos_devportal_bizapp
 * once and decides for each row whether it is an extension app. Results keep the query's id order,
 * without duplicates.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR应用：HR云下的业务应用（bos_devportal_bizapp）。扩展应用为 masterid 指向另一应用的应用；
 * onlyVisible 时只取可见（visible）的应用
 */
public class HRAppServiceHelper {

    private HRAppServiceHelper() {
    }

    public static Set<String> getAllHRAppIds(boolean onlyVisible) {
        // The cloud id set is copied into a list because the app queries take a list.
        return getAPPByCloudIds(new ArrayList<>(HRCloudServiceHelper.getAllHRCommonCloudIds()), onlyVisible);
    }

    public static Set<String> getAllHRAppIdsExceptExt(boolean onlyVisible) {
        return getAppExceptExtByCloudIds(new ArrayList<>(HRCloudServiceHelper.getAllHRCommonCloudIds()), onlyVisible);
    }

    public static Set<String> getAPPByCloudIds(List<String> cloudIds, boolean onlyVisible) {
        return getApps(cloudIds, onlyVisible, true);
    }

    public static Set<String> getAppExceptExtByCloudIds(List<String> cloudIds, boolean onlyVisible) {
        return getApps(cloudIds, onlyVisible, false);
    }

    private static Set<String> getApps(List<String> cloudIds, boolean onlyVisible, boolean withExt) {
        QFilter filter = new QFilter("bizcloud", "in", cloudIds);
        // Visibility is added as an extra AND condition on the cloud filter.
        if (onlyVisible) {
            filter.and(new QFilter("visible", "=", Boolean.TRUE));
        }
        Set<String> appIds = new LinkedHashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,masterid", filter.toArray(), "id")) {
            String masterId = app.getString("masterid");
            // An app counts as an extension only when masterid is set and differs from its own id.
            // An app whose masterid equals its id is kept even when extensions are excluded.
            boolean ext = HRStringUtils.isNotEmpty(masterId) && !masterId.equals(app.getString("id"));
            if (withExt || !ext) {
                appIds.add(app.getString("id"));
            }
        }
        return appIds;
    }
}
