/*
 * Both methods ask HRBaseDataConfigUtil.getAudit about one entity. The edit form passes its
 * model's entity type name; the list passes its bill form id.
 */
package kd.hr.hbp.business.domain.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;

/** 历史模型页面是否需要审核：按实体的基础资料状态配置 */
public class HisModelEditAuditTool {

    private HisModelEditAuditTool() {
    }

    public static boolean getNeedAuditForBillEdit(IDataModel model, IFormView view) {
        return HRBaseDataConfigUtil.getAudit(model.getDataEntityType().getName());
    }

    public static boolean getNeedAuditForBillList(IFormView view) {
        // A view that is not an IListView throws ClassCastException here.
        return HRBaseDataConfigUtil.getAudit(((IListView) view).getBillFormId());
    }
}
