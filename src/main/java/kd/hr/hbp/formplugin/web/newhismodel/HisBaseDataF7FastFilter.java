/*
 * Adjusts the filters of a base data selection list so it shows the right versions of
 * history-model data. buildBaseDataCoreFilter checks which control raised the event, uses
 * getBillFormId to find the referenced entity, lets changeBdQFilter act on the existing filter
 * lists when the control's selection is "bdversion", and adds one filter built by
 * getVersionQFilter. That filter keeps either current versions in effecting or to-be-effective
 * status, or non-current versions in those statuses or the invalided one.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.ext.hr.metadata.edit.MulHisModelBasedataEdit;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisLineF7FilterHandler;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

/**
 * 业务基础数据F7快速过滤器 - 新历史模型快速过滤
 */
public class HisBaseDataF7FastFilter extends AbstractBasedataController implements HisLineTimeTplConstants,
    HisFieldNameConstants {
    private static final long serialVersionUID = -458562815556354429L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        super.buildBaseDataCoreFilter(e);
        // 处理方法说明：修改外部过滤对象，外部过滤默认为当前版本，在此区分bd和数据版本
        // 过滤对象
        List<QFilter> parameterQFilters = e.getListShowParameter().getListFilterParameter().getQFilters();
        List<QFilter> qfilters = e.getQfilters();
        ListShowParameter listShowParameter = e.getListShowParameter();
        Object eventSource = e.getSource();
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(16);

        String selData;
        String billFormId;
        if (eventSource instanceof HisModelBasedataEdit) {
            HisModelBasedataEdit basedataEdit = ((HisModelBasedataEdit)eventSource);
            selData = basedataEdit.getSelData();
            billFormId = getBillFormId(((HisModelBasedataEdit)eventSource).getProperty());
            // Both the show parameter's list and the event's list go through changeBdQFilter,
            // which acts only when selData is "bdversion"; the version filter then reads the
            // parameter's list.
            changeBdQFilter(selData, billFormId, parameterQFilters);
            changeBdQFilter(selData, billFormId, qfilters);
            QFilter versionQFilter = getVersionQFilter(selData, billFormId, listShowParameter, parameterQFilters);
            qFilters.add(versionQFilter);
        } else if (eventSource instanceof MulHisModelBasedataEdit) {
            MulHisModelBasedataEdit basedataEdit = ((MulHisModelBasedataEdit)eventSource);
            selData = basedataEdit.getSelData();
            billFormId = getBillFormId(((MulHisModelBasedataEdit)eventSource).getProperty());
            changeBdQFilter(selData, billFormId, parameterQFilters);
            changeBdQFilter(selData, billFormId, qfilters);
            QFilter versionQFilter = getVersionQFilter(selData, billFormId, listShowParameter, parameterQFilters);
            qFilters.add(versionQFilter);
        } else if (eventSource instanceof BasedataEdit) {
            billFormId = getBillFormId(((BasedataEdit)eventSource).getProperty());
            // A plain base data edit has no version selection, so it is always treated as "bd":
            // current versions only.
            QFilter versionQFilter = getVersionQFilter("bd", billFormId, listShowParameter, parameterQFilters);
            qFilters.add(versionQFilter);
        } else if (eventSource instanceof CommonBaseDataFilterColumn) {
            // 外部已设置版本过滤时不再追加
            for (QFilter qFilter : parameterQFilters) {
                if (qFilter != null && HRStringUtils.equals(qFilter.getProperty(), "iscurrentversion")) {
                    return;
                }
            }
            CommonBaseDataFilterColumn editSource = (CommonBaseDataFilterColumn)eventSource;
            IDataEntityProperty property = editSource.getFilterField().getSrcFieldProp();
            if (property instanceof BasedataProp) {
                String formId = editSource.getEntityType().getName();
                // For a query entity the form id is taken from the parent entity of the property's
                // referenced id property instead of the query entity's own name.
                if (editSource.getEntityType() instanceof QueryEntityType) {
                    formId = ((BasedataProp)property).getRefIdProp().getParent().getName();
                }
                String versionFormId = "bd";
                QFilter versionQFilter = getVersionQFilter(versionFormId, formId, listShowParameter, parameterQFilters);
                qFilters.add(versionQFilter);
            } else if (property instanceof MulBasedataProp) {
                String formId = editSource.getEntityType().getName();
                if (editSource.getEntityType() instanceof QueryEntityType) {
                    formId = ((MulBasedataProp)property).getRefIdProp().getParent().getName();
                }
                String versionFormId = "bd";
                QFilter versionQFilter = getVersionQFilter(versionFormId, formId, listShowParameter, parameterQFilters);
                qFilters.add(versionQFilter);
            }
        }
        // qFilters holds at most one version filter, or none when the source or its property
        // matched no branch.
        e.addQFilters(qFilters);
    }

    private void changeBdQFilter(String selData, String entityNum, List<QFilter> parameterQFilters) {
        if (HRStringUtils.equals(selData, "bdversion")) {
            // 新主数据模型列表查询改造
            HisModelListCommonTool.changeHisListBdQFilter(entityNum, parameterQFilters);
        }
    }

    /**
     * 版本过滤对象区分生效失效
     */
    private QFilter getVersionQFilter(String selData, String formId, ListShowParameter listShowParameter,
        List<QFilter> qFilters) {
        // With "bd" the result is iscurrentversion = '1' (a char value) and datastatus in
        // {effecting, to-be-effective}; any other selData, "bdversion" included, gives
        // iscurrentversion = '0' and datastatus in {effecting, to-be-effective, invalided}. E.g. a
        // history edit with selData "bdversion" lists past versions, even invalided ones, but
        // never the current one.
        QFilter qFilter;
        if (selData.equals("bd")) {
            // 仅显示当前的
            qFilter = new QFilter("iscurrentversion", "=", '1');
            Set<String> dataStates =
                Stream.of(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue()).collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter("datastatus", "in", dataStates);
            qFilter.and(qFilter1);
            String entityInhRelation = HisCommonService.getInstance().entityInhRelation(formId);
            if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityInhRelation)) {
                // Only in the bd branch, and only for entities whose inheritance relation is the
                // line-time-sequence template, is the show parameter's filter list handed to the
                // line handler; nothing it does is folded into the returned filter.
                HisLineF7FilterHandler lineF7FilterHandler = HisLineF7FilterHandler.getInstance();
                lineF7FilterHandler.addBdQFilter(formId, listShowParameter, qFilters);
            }
        } else {
            // 不显示当前的（默认）
            qFilter = new QFilter("iscurrentversion", "=", '0');
            Set<String> dataStates =
                Stream
                    .of(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())
                    .collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter("datastatus", "in", dataStates);
            qFilter.and(qFilter1);
        }
        return qFilter;
    }

    /**
     * 获取视图对象标识
     */
    private String getBillFormId(IDataEntityProperty property) {
        // Stays null for a property that is neither single nor multiple base data.
        String billFormId = null;
        if (property instanceof BasedataProp) {
            billFormId = ((BasedataProp)property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            billFormId = ((MulBasedataProp)property).getBaseEntityId();
        }
        return billFormId;
    }
}
