/*
 * Collects attachment-panel data for several versions by asking AttachmentServiceHelper once per
 * id and concatenating the results in the set's iteration order, so an empty set gives an empty
 * list.
 */
package kd.hr.hbp.business.domain.service.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.AttachmentServiceHelper;

/** 历史版本的附件面板数据 */
public class HisAttachmentService {

    private HisAttachmentService() {
    }

    /** 这些版本在各附件面板上的全部附件 */
    public static List<Map<String, Object>> generateAttachmentMapById(Set<Object> ids, String entityNumber) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (Object id : ids) {
            attachments.addAll(AttachmentServiceHelper.getAttachmentsByExport(entityNumber, id));
        }
        return attachments;
    }
}
