/*
 * Handles multi-select basedata fields whose rows point at bd_attachment. isAttachField decides
 * this from the row type's fbasedataid property. copyNewMulBaseData uses that test to choose
 * between copying the attachments themselves and copying only the references. persistAttachments
 * binds each referenced attachment record to the data being saved. The singleton keeps no state
 * beyond the constant entity name.
 */
package kd.hr.hbp.business.domain.service.attachment;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 历史模型中附件类型字段（多选 bd_attachment）的处理 */
public class HisAttachmentFiledService {
    private static final String ATTACHMENT_ENTITY = "bd_attachment";
    private static final HisAttachmentFiledService SERVICE = new HisAttachmentFiledService();

    private HisAttachmentFiledService() {
    }

    public static HisAttachmentFiledService getInstance() {
        return SERVICE;
    }

    /** 多选基础资料的行类型是否引用附件 */
    public boolean isAttachField(DynamicObjectType rowType) {
        // A null row type gives false, so callers can pass a type without checking it first.
        if (rowType == null) {
            return false;
        }
        IDataEntityProperty property = rowType.getProperty("fbasedataid");
        return property instanceof BasedataProp && ATTACHMENT_ENTITY.equals(((BasedataProp) property).getBaseEntityId());
    }

    /** 多选基础资料复制为新的集合；附件字段的附件各复制一份，归属当前页面 */
    public MulBasedataDynamicObjectCollection copyNewMulBaseData(MulBasedataDynamicObjectCollection source, String pageId) {
        // The target takes the source's item type and parent, so its rows have the same shape as
        // the source rows.
        MulBasedataDynamicObjectCollection target = new MulBasedataDynamicObjectCollection(source.getDynamicObjectType(),
            source.getParent());
        if (isAttachField(source.getDynamicObjectType())) {
            new AttachmentServiceImpl().copyAttachmentField(source, target, pageId);
        } else {
            // Other fields only share the referenced basedata: each new row points at the same
            // fbasedataid as its source row, so the basedata records themselves are not
            // duplicated.
            source.forEach(row -> target.addNew().set("fbasedataid", row.get("fbasedataid")));
        }
        return target;
    }

    /** 保存数据时，把附件字段引用的附件记到该数据上（实体、数据 id、单据编号）并保存 */
    public void persistAttachments(OperateOption option, String entityNumber, String billNo, String pageId, Object ext,
        DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
                // Only AttachmentProp fields whose value is actually a collection are walked.
                // Other property types and null values are skipped.
                if (property instanceof AttachmentProp && data.get(property.getName()) instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) data.get(property.getName())) {
                        DynamicObject attachment = row.getDynamicObject("fbasedataid");
                        // Rows with no attachment are skipped. Each linked attachment gets the
                        // entity number, the data's id and billNo, and is then saved individually.
                        if (attachment != null) {
                            attachment.set("entity", entityNumber);
                            attachment.set("finterid", data.get("id"));
                            attachment.set("billno", billNo);
                            SaveServiceHelper.save(new DynamicObject[] {attachment});
                        }
                    }
                }
            }
        }
    }
}
