/*
 * Builds ORM filters and clears field values so that only administrative organizations the current
 * user may access are used, with the org ids fetched from the "hbss" service through
 * HRMServiceHelper. assembleQFilterInfo walks the items of an HRFilterFieldInfo and joins the
 * filter each one produces through setQFilter. The scheme-filter helper fills the combo options of
 * matching filter columns from the given records.
 */
package kd.hr.hbp.formplugin.web.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRCommonFilterTool {

    /**
     * Service name used by every org-list lookup in this class except setFieldByAdminPerm, which
     * calls IHBSSPermService.
     */
    private static final String IHBSS_SERVICE = "IHBSSService";

    /**
     * <h1>将过滤条件拼装成QFilter对象</h1>
     *
     * @param hrFilterFieldInfo 过滤字段对象
     * @return QFilter
     */
    public static QFilter assembleQFilterInfo(HRFilterFieldInfo hrFilterFieldInfo) {
        if (hrFilterFieldInfo == null) {
            return null;
        }
        // 获取当前用户ID
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = hrFilterFieldInfo.getFilterFieldItemInfoList();
        QFilter qFilter = null;
        // An empty item list leaves qFilter null, so the method returns null just as for a null
        // argument. Items whose type is none of "adminorg", "hrbu" or "custom" are skipped.
        for (HRFilterFieldItemInfo hrFilterFieldItemInfo : hrFilterFieldItemInfos) {
            String filterPropName = hrFilterFieldItemInfo.getFilterPropName();
            // 获取FilterType(三种类型：行政组织，业务单元，自定义)
            String filterType = hrFilterFieldItemInfo.getFilterType();
            // 获取操作符
            String operationType = hrFilterFieldItemInfo.getOperationType();
            // 针对filterType：行政组织，按有权限的行政组织过滤
            if (HRStringUtils.equals(filterType, "adminorg")) {
                QFilter filter = getEnabledAdminPermFilter(userId, operationType, filterPropName);
                qFilter = setQFilter(qFilter, filter);
            } // 针对filterType,直接给qFilter进行赋值
            else if (HRStringUtils.equals(filterType, "hrbu")) {
                // The item's own QFilter is used unchanged; "custom" items below take the same
                // path.
                QFilter filter = hrFilterFieldItemInfo.getQFilter();
                qFilter = setQFilter(qFilter, filter);
            } // 针对filterType,直接给qFilter进行赋值
            else if (HRStringUtils.equals(filterType, "custom")) {
                QFilter filter = hrFilterFieldItemInfo.getQFilter();
                qFilter = setQFilter(qFilter, filter);
            }
        }
        return qFilter;
    }

    /**
     * The first filter becomes the result and each later one is joined to it with and, so every
     * item condition must hold. If the first filter passed in is null, the next call treats its
     * filter as the first.
     */
    private static QFilter setQFilter(QFilter qFilter, QFilter filter) {
        if (qFilter == null) {
            qFilter = filter;
        } else {
            qFilter.and(filter);
        }
        return qFilter;
    }

    /**
     * @param userId 当前用户ID
     * @return QFilter
     */
    private static QFilter getEnabledAdminPermFilter(Long userId, String operationType, String filterPropName) {
        List<Long> orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss",
                IHBSS_SERVICE, "getOrgListFromPermFiles", new Object[]{userId});
        // operationType becomes the QFilter comparison operator, for example "in", applied between
        // filterPropName and the returned org id list.
        QFilter filter = new QFilter(filterPropName, operationType, orgIds);
        return filter;
    }

    /**
     * <h1>获取全部有权限的行政组织过滤条件</h1>
     *
     * @param userId
     * @param operationType
     * @param filterPropName
     * @return
     */
    public static QFilter getAllAdminPermFilter(Long userId, String operationType, String filterPropName) {
        // Differs from getEnabledAdminPermFilter only in the service method it calls,
        // getAllOrgListFromPermFiles.
        List<Long> orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss",
                IHBSS_SERVICE, "getAllOrgListFromPermFiles", new Object[]{userId});
        QFilter filter = new QFilter(filterPropName, operationType, orgIds);
        return filter;
    }

    /**
     * <h1>清空无权限的行政组织字段值</h1>
     *
     * @param model
     * @param key
     */
    @Deprecated
    public static void setFiledByAdminPerm(IDataModel model, String key) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss",
                IHBSS_SERVICE, "getOrgListFromPermFiles", new Object[]{userId});
        // An empty field is left alone; a selected org whose id is not in the permitted list is
        // cleared to null.
        DynamicObject org = (DynamicObject) model.getValue(key);
        if (org != null) {
            Long orgId = org.getLong("id");
            if (!orgIds.contains(orgId)) {
                model.setValue(key, null);
            }
        }
    }

    /**
     * 清空无权限的行政组织字段值
     * @param model
     */
    public static void setFieldByAdminPerm(AdminOrgPermModel model) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 获取权限项下有权限的行政组织
        Set<Long> orgIds = (Set<Long>)HRMServiceHelper.invokeHRMPService("hbss",
                "IHBSSPermService", "getAdminOrgSetByPermItem",
                new Object[]{userId, model.getAppId(), model.getPermEntityId(), model.getPermItemId(), model.isAdminOrgFilterEnable()});
        IDataModel dataModel = model.getModel();
        DynamicObject org = (DynamicObject)dataModel.getValue(model.getFieldKey());
        if (org != null) {
            Long orgId = org.getLong("id");
            if (!orgIds.contains(orgId)) {
                dataModel.setValue(model.getFieldKey(), null);
            }
        }
    }

    /**
     * 设置方案过滤F7字段的下拉选项
     * @param filterColumnList
     */
    public static void setSchemefilterF7FiledRange(List<FilterColumn> filterColumnList,
                                                  String filterField, DynamicObject[] dys) {
        for (FilterColumn filterColumn : filterColumnList) {
            // A column matches when its field name is filterField followed by ".number" or
            // ".name", so one field can match two columns. Each matching column is cast to
            // CommonFilterColumn.
            if (HRStringUtils.equals(filterField + ".number", filterColumn.getFieldName())
                    || HRStringUtils.equals(filterField + ".name", filterColumn.getFieldName())) {
                setComboItems((CommonFilterColumn)filterColumn, dys);
            }
        }
    }

    private static void setComboItems(CommonFilterColumn commonFilterColumn, DynamicObject[] dys) {
        List<ComboItem> combos = new ArrayList<>();
        // The counter counts every array slot, null ones included, and the break is checked only
        // after a non-null item is added. With 30 non-null records, items 1 to 21 are added and
        // the loop stops at count 21, so at most 21 options are kept.
        int cunt = 0;
        for (DynamicObject dy : dys) {
            cunt++;
            if (dy != null) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dy.getString("name")));
                item.setValue(String.valueOf(dy.get("id")));
                combos.add(item);
                if (cunt > 20) {
                    break;
                }
            }
        }
        // The column's options are replaced by this list, even when it is empty.
        commonFilterColumn.setComboItems(combos);
    }
}
