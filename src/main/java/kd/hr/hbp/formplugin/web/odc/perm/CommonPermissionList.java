/*
 * Narrows the choices in a list's filter columns and F7 lookups to what the current user's
 * permissions allow. The entity referenced by the filter field picks the rule. Job-related
 * entities get a base-data filter built from org-design permission org ids. Job grade and job
 * level get a scheme filter built from the same ids. Standard positions also get a filter built
 * from admin-org team permission. Permission results and finished filters are stored as strings in
 * the page cache, so each is built once per page and read back on later events.
 */
package kd.hr.hbp.formplugin.web.odc.perm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.odc.service.DataFilterService;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class CommonPermissionList extends HRDataBaseList {
    private static final String ORGDESIGNPERM = "OrgdesignPerm";
    private static final String ORGTEAMPERM = "OrgteamPerm";
    private static final String OrgdesignPerm_FILTER = "OrgdesignPerm_FILTER";
    private static final String JOBLEVEL_FILTER = "JOBLEVEL_FILTER";
    private static final String JOBGRADE_FILTER = "JOBGRADE_FILTER";
    private static final String STDPOS_FILTER = "STDPOS_FILTER";
    /**
     * This is loaded from the first entityId passed to getFieldInfo and reused for every later
     * call, whatever argument is given.
     */
    private FieldNameInfo fieldNameInfo;

    private FieldNameInfo getFieldInfo(String entityId) {
        if (this.fieldNameInfo == null) {
            this.fieldNameInfo = FieldConfigMap.getFieldName(entityId);
        }
        return this.fieldNameInfo;
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // entityNum is the bill form id of the list being shown. fieldEntityId is the entity
        // referenced by the filter field, and it selects the rule in setCustomFilter.
        String entityNum = (((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
        String fieldEntityId = ((CommonFilterColumn) args.getSource()).getFilterField().getRefEntityId();
        setCustomFilter(args, entityNum, fieldEntityId);

        // The custom filter is added to the event before the parent handler runs.
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String entityNum = (((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId());
        String fieldEntityId = args.getRefEntityId();
        setCustomFilter(args, entityNum, fieldEntityId);
        super.filterContainerBeforeF7Select(args);
    }


    private void setCustomFilter(Object args, String entityNum, String fieldEntityId) {
        // The first three branches exclude each other. The standard-position test is separate, so
        // hbpm_stposition, which is also in orgdesignField, receives both the org-design filter
        // and the admin-org filter.
        if (orgdesignField.contains(fieldEntityId)) {
            addPermOrgFilter(args, entityNum, fieldEntityId);
        } else if (HRStringUtils.equals(fieldEntityId, "hbjm_jobgradehr")) {
            addJobGradeScmFilter(args, entityNum);
        } else if (HRStringUtils.equals(fieldEntityId, "hbjm_joblevelhr")) {
            addJobLevelScmFilter(args, entityNum);
        }

        if (HRStringUtils.equals(fieldEntityId, "hbpm_stposition")) {
            addAdminorgSuitRangeFilter(args, entityNum);
        }
    }

    private void addPermOrgFilter(Object args, String entityNum, String fieldEntityId) {
        // The cache key includes the entity id because getBaseDataFilter builds a different filter
        // for each entity. The job grade and job level keys map to one entity each, so they need
        // no suffix.
        boolean added = this.addQFilterFromCache(args, OrgdesignPerm_FILTER + fieldEntityId);
        if (added) {
            return;
        }
        QFilter filter = null;
        DimValueResultDTO dimValueWithSub = this.getOrgDesignPerm(entityNum);
        // A null permission result or one marked isAll leaves filter null. addQFilter then
        // replaces it with 1=1, so the lookup is not restricted.
        if (dimValueWithSub != null && !dimValueWithSub.isAll()) {
            filter = new BaseDataServiceImpl().getBaseDataFilter(fieldEntityId, dimValueWithSub.getOrgIds(), true);
        }
        addQFilter(args, filter, false, OrgdesignPerm_FILTER + fieldEntityId);
    }

    private void addJobGradeScmFilter(Object args, String entityNum) {
        boolean added = this.addQFilterFromCache(args, JOBGRADE_FILTER);
        if (added) {
            return;
        }
        QFilter filter = null;
        DimValueResultDTO dimValueWithSub = this.getOrgDesignPerm(entityNum);
        if (dimValueWithSub != null && !dimValueWithSub.isAll()) {
            filter = DataFilterService.getInstance().getJobGradeScmQFilterWithUseOrgIdList(dimValueWithSub.getOrgIds());
        }
        addQFilter(args, filter, false, JOBGRADE_FILTER);
    }

    private void addJobLevelScmFilter(Object args, String entityNum) {
        boolean added = this.addQFilterFromCache(args, JOBLEVEL_FILTER);
        if (added) {
            return;
        }
        QFilter filter = null;
        DimValueResultDTO dimValueWithSub = this.getOrgDesignPerm(entityNum);
        if (dimValueWithSub != null && !dimValueWithSub.isAll()) {
            filter = DataFilterService.getInstance().getJobLevelScmQFilterWithUseOrgIdList(dimValueWithSub.getOrgIds());
        }
        addQFilter(args, filter, false, JOBLEVEL_FILTER);
    }

    private void addAdminorgSuitRangeFilter(Object args, String entityNum) {
        boolean added = this.addQFilterFromCache(args, STDPOS_FILTER);
        if (added) {
            return;
        }
        QFilter filter = null;
        // This rule uses admin-org team permission, unlike the other three rules, which use
        // org-design permission.
        DimValueResultDTO dimValueWithSub = this.getOrgTeamPerm(entityNum);
        if (dimValueWithSub != null && !dimValueWithSub.isAll()) {
            filter = DataFilterService.getInstance().getQFilterWithStdposition(dimValueWithSub.getOrgIds());
        }
        addQFilter(args, filter, false, STDPOS_FILTER);
    }


    private DimValueResultDTO getOrgDesignPerm(String entityNum) {
        // On a cache hit the stored JSON is parsed back into the DTO. A missing or empty entry
        // makes the service call below and stores its result.
        String orgdesignPerm = getPageCache().get(ORGDESIGNPERM);
        if (!HRStringUtils.isEmpty(orgdesignPerm)) {
            return JSONObject.parseObject(orgdesignPerm, DimValueResultDTO.class);
        }
        DimValueResultDTO permResult = DataFilterService.getInstance().getOrgDesignPerm(entityNum);
        getPageCache().put(ORGDESIGNPERM, JSONObject.toJSONString(permResult));
        return permResult;
    }

    private DimValueResultDTO getOrgTeamPerm(String entityNum) {
        String orgdesignPerm = getPageCache().get(ORGTEAMPERM);
        if (!HRStringUtils.isEmpty(orgdesignPerm)) {
            return JSONObject.parseObject(orgdesignPerm, DimValueResultDTO.class);
        }
        DimValueResultDTO permResult;
        // If the entity's field configuration has no admin-org field name, the result is marked
        // all. That yields a 1=1 filter, for example for a list entity without such a field.
        if (HRStringUtils.isEmpty(getFieldInfo(entityNum).getAdminOrgFieldName())) {
            permResult = new DimValueResultDTO();
            permResult.setAll(true);
        } else {
            permResult = DataFilterService.getInstance().getOrgTeamPerm(entityNum, getFieldInfo(entityNum).getAdminOrgFieldName());
        }
        getPageCache().put(ORGTEAMPERM, JSONObject.toJSONString(permResult));
        return permResult;
    }

    /**
     * Returns true when a serialized filter is cached under cacheKey. The filter is then rebuilt
     * and applied, and fromCache=true keeps it from being written back.
     */
    private boolean addQFilterFromCache(Object args, String cacheKey) {
        String filterStr = getPageCache().get(cacheKey);
        if (HRStringUtils.isEmpty(filterStr)) {
            return false;
        }
        QFilter filter = QFilter.fromSerializedString(filterStr);
        addQFilter(args, filter, true, cacheKey);
        return true;
    }

    private void addQFilter(Object args, QFilter filter, boolean fromCache, String cacheKey) {
        if (filter == null) {
            // Replacing null with 1=1 makes sure a non-empty string is cached. The next event then
            // hits the cache and skips the permission lookup, even when no restriction applies.
            filter = new QFilter("1", "=", 1);
        }
        // args is typed as Object so that both event kinds share this path. Any other type gets no
        // filter, but a fresh filter is still cached.
        if (args instanceof SetFilterEvent) {
            addQFilter((SetFilterEvent) args, filter);
        }
        if (args instanceof BeforeFilterF7SelectEvent) {
            addQFilter((BeforeFilterF7SelectEvent) args, filter);
        }
        if (!fromCache) {
            getPageCache().put(cacheKey, filter.toSerializedString());
        }
    }

    /***
     * 添加自定义过滤条件
     */
    private void addQFilter(SetFilterEvent evt, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        List<QFilter> oldList = evt.getCustomQFilters();
        List<QFilter> list = new ArrayList<>();
        list.add(qFilter);
        // With no existing list, a new one holding the filter is set. An existing ArrayList is
        // appended in place. For any other list implementation the filter is not added.
        if (oldList == null) {
            evt.setCustomQFilters(list);
        } else if (oldList instanceof ArrayList) {
            oldList.addAll(list);
        }
    }

    private void addQFilter(BeforeFilterF7SelectEvent evt, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        List<QFilter> oldList = evt.getCustomQFilters();
        List<QFilter> list = new ArrayList<>();
        list.add(qFilter);
        if (oldList == null) {
            evt.setCustomQFilters(list);
        } else if (oldList instanceof ArrayList) {
            oldList.addAll(list);
        }
    }


    /**
     * Referenced entities whose lookups get the org-design base-data filter from addPermOrgFilter.
     */
    private static final List<String> orgdesignField = Arrays.asList("hbjm_jobhr", "hbjm_jobscmhr", "hbjm_jobseqhr",
            "hbjm_jobfamilyhr", "hbjm_jobclasshr", "hbjm_jobgradescmhr", "hbjm_joblevelscmhr", "hbpm_stposition");


}
