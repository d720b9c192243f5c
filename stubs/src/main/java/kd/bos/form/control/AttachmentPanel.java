/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel of a form. */
@SuppressWarnings("unchecked")
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    /** The panel's files as maps (uid, name, url, ...). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** Binds a copy of the given list (which may be the panel's own). */
    public void bindData(Object data) {
        List<?> given = new ArrayList<>((List<?>) data);
        attachments.clear();
        for (Object item : given) {
            attachments.add((Map<String, Object>) item);
        }
    }

    /** Adds the files (a bound one shows once); on a form they join the page's temp list (page cache "TampAttCache" + page id, by panel) and its count. */
    public void upload(List<Map<String, Object>> files) {
        files.stream().filter(file -> !attachments.contains(file)).forEach(attachments::add);
        if (view != null) {
            kd.bos.form.IPageCache cache = view.getPageCache();
            com.alibaba.fastjson.JSONObject temp = com.alibaba.fastjson.JSON.parseObject(java.util.Objects.toString(cache.get("TampAttCache" + view.getPageId()), "{}"));
            temp.computeIfAbsent(key, panel -> new com.alibaba.fastjson.JSONArray());
            temp.getJSONArray(key).addAll(files);
            cache.put("TampAttCache" + view.getPageId(), temp.toJSONString());
            if (getAttachmentCountField() != null) {
                view.getModel().setValue(getAttachmentCountField(), temp.getJSONArray(key).size());
            }
        }
    }

    /** The user removes a file: unless a listener cancels, the panel drops it. */
    public void remove(Map<String, Object> file) {
        UploadEvent event = new UploadEvent(this, new Object[] {new java.util.LinkedHashMap<>(file)});
        listeners.forEach(listener -> listener.remove(event));
        if (!event.isCancel()) {
            attachments.remove(file);
        }
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return listeners;
    }

    /** The field counting the panel's files, as its form declares it (none unless declared). */
    public String getAttachmentCountField() {
        return view == null ? null : kd.bos.metadata.dao.MetadataDao.getAttachmentCountField(view.getEntityId(), key);
    }
}
