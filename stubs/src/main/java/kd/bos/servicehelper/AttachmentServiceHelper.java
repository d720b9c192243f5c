/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The attachments of records: the rows of "bos_attachment" in the store, each with the record's entity ("entity")
 * and key ("finterid"), its attachment panel ("fattachmentpanel"), "uid", "name" and "url".
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    /** The record's attachments in one panel, as the panel shows them. */
    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : rows(entity, pk)) {
            if (attachKey.equals(row.get("fattachmentpanel"))) {
                result.add(attachment(row));
            }
        }
        return result;
    }

    /** All the record's attachments, of all panels. */
    public static List<Map<String, Object>> getAttachmentsByExport(String entity, Object pk) {
        List<Map<String, Object>> result = new ArrayList<>();
        rows(entity, pk).forEach(row -> result.add(attachment(row)));
        return result;
    }

    public static void remove(String entity, Object pk, Object uid) {
        for (DynamicObject row : rows(entity, pk)) {
            if (String.valueOf(uid).equals(row.getString("uid"))) {
                Store.current().delete(ENTITY, row.get("id"));
            }
        }
    }

    private static List<DynamicObject> rows(String entity, Object pk) {
        return Store.current().query(ENTITY, new QFilter[] {new QFilter("entity", "=", entity),
            new QFilter("finterid", "=", String.valueOf(pk))});
    }

    private static Map<String, Object> attachment(DynamicObject row) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        for (String key : new String[] {"uid", "name", "url", "fattachmentpanel"}) {
            attachment.put(key, row.get(key));
        }
        return attachment;
    }

    /** The stand-in hands the url out as it is. */
    public static String getEncreptURL(String url) {
        return url;
    }

    /** A one-time download url of a file in the file service; the stand-in's url is the file's path. */
    public static String genCustomAttachUrl(kd.bos.attachment.DisposableUrlParam param) {
        return param.getPath();
    }
}
