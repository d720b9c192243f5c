/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The refresh operation of a form or list. */
public class Refresh extends FormOperate {
    public Refresh(String operateKey) {
        super(operateKey);
    }
}
