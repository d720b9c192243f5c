/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** The design of a toolbar item; createControl gives what the client draws. */
public class BarItemAp {
    private String key;
    private LocaleString name;
    private String operationKey;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        control.put("text", name == null ? null : name.getLocaleValue());
        control.put("opk", operationKey);
        return control;
    }

    public void setCommitValidate(boolean commitValidate) {
        // the stand-in does not validate before an operation
    }
}
