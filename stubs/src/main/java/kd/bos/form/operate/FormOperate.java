/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

/** An operation (save, delete, ...) run from a form or list, with its parameters. */
public class FormOperate extends AbstractOperate {
    private Map<String, Object> parameter = new HashMap<>();

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }
}
