/*
 * Supplies the column aliases for the functional business entity tree list and leaves all tree,
 * search and list behavior to the base class.
 */
package kd.hr.hbp.formplugin.web.funcentity;

import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;

/**
 *
 * @Description 职能业务实体
 */
public class FunctionBizEntityList extends AbsFunctionBizEntityList {

    @Override
    protected FunctionEntityRowMeta getRowMeta() {
        // The base constructor passes these aliases to FunctionEntityService when it builds the
        // dataset, and the base class uses them as the column names it reads from each row.
        FunctionEntityRowMeta rowMeta = new FunctionEntityRowMeta();
        rowMeta.setCloudIdAlias("cloud_id");
        rowMeta.setCloudNameAlias("cloud_name");
        rowMeta.setCloudIndexAlias("cloud_index");
        rowMeta.setAppIdAlias("app_id");
        rowMeta.setAppNameAlias("app_name");
        rowMeta.setAppIndustryNameAlias("app_industry_name");
        rowMeta.setEntityIdAlias("entity_id");
        rowMeta.setEntityNumberAlias("entity_number");
        rowMeta.setEntityNameAlias("entity_name");
        return rowMeta;
    }
}
