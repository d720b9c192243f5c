/*
 * Builds a data-permission query filter for an entity from a set of field rules. Each rule item
 * yields one filter. Admin-org and employee-group rules become a condition comparing the rule's
 * field, with the rule's operator, against the id set the hbss permission service returns for the
 * current user. The other recognized types reuse a filter carried by the item itself, and all item
 * filters are then ANDed together.
 */
package kd.hr.hbp.formplugin.web.util.perm;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;

/**
 * 构造通用数据权限
 *
 */
public class HRPermFilterTool {

    public static QFilter assembleQFilterInfo(HRFilterFieldInfo hrFilterFieldInfo, String appId, String entityId, String permItemId, Boolean isAdminOrgEnabled, Boolean isF7) {

        // No rule info means no restriction, so null is returned; an empty item list also ends
        // with null.
        if(hrFilterFieldInfo == null){
            return null;
        }

        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = hrFilterFieldInfo.getFilterFieldItemInfoList();
        // 构造源数据权限Qfilter
        QFilter resultQFilter = null;

        for (HRFilterFieldItemInfo hrFilterFieldItemInfo : hrFilterFieldItemInfos) {
            String filterPropName = hrFilterFieldItemInfo.getFilterPropName();
            String filterType = hrFilterFieldItemInfo.getFilterType();
            String operationType = hrFilterFieldItemInfo.getOperationType();

            QFilter toAddQFilter = buildQFilter(hrFilterFieldItemInfo, filterPropName, filterType, operationType, appId, entityId, permItemId, isAdminOrgEnabled, isF7);

            // The first item's filter becomes the base and later ones are ANDed onto it, so the
            // returned object is the first item's own filter.
            if (resultQFilter == null) {
                resultQFilter = toAddQFilter;
            } else {
                resultQFilter.and(toAddQFilter);
            }
        }
        return resultQFilter;
    }

    public static QFilter buildQFilter(HRFilterFieldItemInfo hrFilterFieldItemInfo, String filterPropName, String filterType, String operationType, String appId, String entityId, String permItemId, Boolean isAdminOrgEnabled, Boolean isF7){
        // 构造单个filter
        QFilter qFilter = null;
        // Any type not listed here leaves the filter null.
        switch (filterType) {
            case "adminorg":
                qFilter = buildRoleOrgFilter(operationType, filterPropName, appId, entityId, permItemId, isAdminOrgEnabled, isF7);
                break;
            case "empgrp":
                qFilter = buildRoleEmpGroupFilter(operationType, filterPropName, appId, entityId, permItemId, isF7);
                break;
            // Both "hrbu" and "custom" items return the filter already built on the item,
            // unchanged.
            case "hrbu":
                qFilter = hrFilterFieldItemInfo.getQFilter();
                break;
            case "custom":
                qFilter = hrFilterFieldItemInfo.getQFilter();
            default:
                break;
        }
        return qFilter;
    }


    /**
     * 构造维度管控中的行政组织
     *
     * @param operationType     过滤规则
     * @param filterPropName    条件字段
     * @param appId             应用id
     * @param entityId          实体id
     * @param permItemId        权限字段
     * @param isAdminOrgEnabled 是否启用权限控制
     */
    public static QFilter buildRoleOrgFilter(String operationType, String filterPropName, String appId, String entityId, String permItemId, Boolean isAdminOrgEnabled, Boolean isF7) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The operator comes from the rule; for example, "in" with the returned set keeps only
        // rows whose field holds an organization the user is authorized for. The admin-org switch
        // and isF7 are both passed on to the service.
        Set<Long> userOrgSet = (Set<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService", "getAdminOrgSetByPermItem", new Object[] { userId, appId, entityId, permItemId, isAdminOrgEnabled, isF7});
        return new QFilter(filterPropName, operationType, userOrgSet);
    }

    /**
     * 构造维度管控中员工群体
     *
     * @param operationType   过滤规则
     * @param filterPropName  条件字段
     * @param appId           应用id
     * @param permItemId      权限字段
     */
    public static QFilter buildRoleEmpGroupFilter(String operationType, String filterPropName, String appId, String entityId, String permItemId, Boolean isF7) {
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // Same pattern for employee groups, without the admin-org switch; isF7 is passed to the
        // service.
        Set<Long> userEmpgrpSet = (Set<Long>)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService", "getEmpgrpSetByPermItem",  new Object[] {userId, appId, entityId, permItemId, isF7});
        return new QFilter(filterPropName, operationType, userEmpgrpSet);
    }
}
