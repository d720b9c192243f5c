/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * The design of a control in a form's metadata: its key, id and the id of its parent, and how it looks;
 * createControl gives what the client draws (the values set), buildRuntimeControl the server's control.
 */
public class ControlAp<T> {
    private String id;
    private String key;
    private String parentId;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;
    private Style style;
    private String foreColor;
    private String backColor;
    private Integer fontSize;
    private boolean clickable;

    public ControlAp() {
    }

    public ControlAp(String key, String parentId) {
        this.key = key;
        this.parentId = parentId;
    }

    /** The id set, else (the stand-in's default) the key. */
    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private String lock = "";

    /** The statuses in which the control shows: the stand-in shows it in all. */
    public String getVisible() {
        return "new,edit,view";
    }

    /** The statuses in which the control is locked ("" : never). */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getParentId() {
        return parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key == null ? id : key);
        put(control, "name", name);
        put(control, "width", width);
        put(control, "height", height);
        put(control, "foreColor", foreColor);
        put(control, "backColor", backColor);
        put(control, "fontSize", fontSize);
        if (clickable) {
            control.put("clickable", true);
        }
        if (style != null) {
            control.putAll(style.toMap());
        }
        return control;
    }

    protected static void put(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value.toString());
        }
    }

    public Control buildRuntimeControl() {
        return new Control(key);
    }
}
