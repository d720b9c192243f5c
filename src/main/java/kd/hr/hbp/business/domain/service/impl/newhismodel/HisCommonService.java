/*
 * Shared helpers for history-model entities: detecting which history template an entity inherits,
 * walking a form's control tree for attachment panels, checking for an initstatus field, and
 * matching the current user's data rule for the modify permission item. The singleton holds no
 * state.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/** 历史模型的公共服务 */
public class HisCommonService {
    /** 修改权限项 */
    private static final String MODIFY_PERM_ITEM = "4715a0df000000ac";
    private static final HisCommonService SERVICE = new HisCommonService();

    private HisCommonService() {
    }

    public static HisCommonService getInstance() {
        return SERVICE;
    }

    /**
     * 实体继承的历史模型模板编码（EnumEntityTpl）：时序性、非时序性或普通模板；都不继承时为空串。
     */
    public String entityInhRelation(String entityNumber) {
        List<String> parents = HrEntityCommonService.getInstance().getParentEntity(entityNumber);
        // The order decides ties. If the parents include several templates, the time-sequenced
        // template wins over the non-time-sequenced one, and both win over the common template.
        for (EnumEntityTpl tpl : new EnumEntityTpl[] {EnumEntityTpl.LINETIMESEQ_TPL, EnumEntityTpl.NONLINETIMESEQ_TPL,
            EnumEntityTpl.COMMON_TPL}) {
            if (parents.contains(tpl.getNumber())) {
                return tpl.getNumber();
            }
        }
        return "";
    }

    /** 收集控件（含下级容器）中全部附件面板的标识 */
    public void findAttachments(Control control, Set<String> attachmentKeys) {
        // Recursion stops at attachment panels and at controls that are not containers. Keys go
        // into the caller's set, so duplicates collapse and its earlier contents are kept.
        if (control instanceof AttachmentPanel) {
            attachmentKeys.add(control.getKey());
        } else if (control instanceof Container) {
            ((Container) control).getItems().forEach(item -> findAttachments(item, attachmentKeys));
        }
    }

    /** 实体上是否有初始化状态字段 initstatus */
    public boolean hasInitStatusFiled(DynamicObjectType entityType, String entityNumber) {
        return entityType.getProperties().stream().anyMatch(property -> "initstatus".equals(property.getName()));
    }

    /** 当前用户对该业务对象是否有“修改”权限的数据规则权限 */
    public boolean hasDataRuleRight(Object boId, String entityNumber) {
        // The rule is matched for the current request's user against a single row, the one whose
        // id equals boId.
        return PermissionServiceHelper.matchDataRule(RequestContext.get().getCurrUserId(), null, entityNumber,
            MODIFY_PERM_ITEM, new QFilter[] {new QFilter("id", "=", boId)});
    }
}
