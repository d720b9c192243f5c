/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.service.attachment;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Copies attachment field values: each referred attachment record (bd_attachment) gets a new copy for the page. */
public class AttachmentServiceImpl {
    private static long nextId = 900000L;

    public void copyAttachmentField(DynamicObjectCollection source, DynamicObjectCollection target, String pageId) {
        for (DynamicObject row : source) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            DynamicObject newRow = target.addNew();
            if (attachment == null) {
                continue;
            }
            DynamicObject copy = new DynamicObject(attachment.getDynamicObjectType());
            attachment.getDynamicObjectType().getProperties().forEach(p -> copy.set(p.getName(), attachment.get(p.getName())));
            copy.set("id", ++nextId);
            copy.set("pageid", pageId);
            Store.current().put(copy);
            newRow.set("fbasedataid", copy);
        }
    }
}
