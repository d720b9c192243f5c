/*
 * Routes a multi-entity HR query list to its data provider. Before the list builds its provider,
 * the entity's release info supplies the data source type, KSQL query type and union flag, and the
 * factory picks a KSQL or ES provider from them. Show parameters can add join conditions and
 * custom selected fields to the KSQL config, and subclasses can override that step. After binding,
 * the list control is set to allow page changes and suppress select-all, and every operation is
 * marked as coming from the list.
 */
package kd.hr.hbp.formplugin.web.query;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR领域多实体查询列表插件")
public class QueryListPlugin extends AbstractListPlugin {
    private static final Log LOGGER = LogFactory.getLog(QueryListPlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        BillList billList = (BillList) args.getSource();
        String entityId = billList.getEntityId();
        // A null provider is set when the entity has no release info or its data source type is
        // neither KSQL nor ES.
        args.setListDataProvider(listDataProvider(entityId));
    }

    private ListDataProvider listDataProvider(String entityNum) {
        ListDataProvider provider = null;
        // Release info is looked up by the list's entity id, which acts as the entity name here.
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(entityNum);
        if (Objects.isNull(entityReleaseInfo)) {
            return null;
        }

        String dataSourceTypeStr = entityReleaseInfo.getString("datasourcetype");
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("HR QueryListPlugin dataSourceTypeStr:" + dataSourceTypeStr + ", ksqlQueryType:" + ksqlQueryType + ", ksqlUseUnion:" + ksqlUseUnion);
        }

        // The KsqlConfig is built on every call, even when the factory picks ES and ignores it.
        provider = QueryListDataFactory.getListDataProvider(this.getView(), dataSourceTypeStr, setCustomKSqlConfig(),
                ksqlQueryType, ksqlUseUnion);
        return provider;
    }

    /**
     * 配置KSQL信息：join on关系、自定义查询字段
     */
    protected KsqlConfig setCustomKSqlConfig() {
        KsqlConfig ksqlConfig = new KsqlConfig();

        // Only a non-empty join map and a non-empty field string are copied into the config;
        // otherwise its defaults stay.
        Map<String, List<QFilter>> relationMap = (Map<String, List<QFilter>>) this.getView().getFormShowParameter().getCustomParam("MultEntity_JoinOnRelationMap");
        if (!CollectionUtils.isEmpty(relationMap)) {
            ksqlConfig.setJoinOnRelationMap(relationMap);
        }

        String customSelectedFields = (String) this.getView().getFormShowParameter().getCustomParam("MultEntity_CustomSelectedFields");
        if (!HRStringUtils.isEmpty(customSelectedFields)) {
            ksqlConfig.setCustomSelectedFields(customSelectedFields);
        }

        return ksqlConfig;
    }

    @Override
    public void afterBindData(EventObject evt) {
        // super.afterBindData is not called, so only these two control settings are applied at
        // this point.
        Map<String, Object> mapBillListAp = new HashMap<>();
        mapBillListAp.put("enabledChangePage", true);
        mapBillListAp.put("suppressSelectAllRows", true);
        this.getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // The "byList" flag is added to the operation's existing parameter map, which is then set
        // back, so any other entries are kept.
        Map<String,Object> parameter = operate.getParameter();
        parameter.put("byList",true);
        operate.setParameter(parameter);
    }
}
