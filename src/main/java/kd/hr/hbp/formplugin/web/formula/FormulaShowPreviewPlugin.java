/*
 * Shows a formula expression read-only on a preview form. Before data binding it reads the
 * expression and its keys from the form's custom parameters. It then sends them to the
 * "formulapreview" control with a setValue method.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 公式预览
 */
public class FormulaShowPreviewPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When no content parameter is passed, the editor is left uninitialised.
        String formulaExp = (String) this.getView().getFormShowParameter().getCustomParam("content");
        if (HRStringUtils.isEmpty(formulaExp)) {
            return;
        }
        // keys is passed on unchanged to the control's "key" entry and may be null.
        Map<String, Object> keys = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("keys");
        this.initEditor(formulaExp, keys);
    }

    /**
     * 初始化公式富文本控件
     *
     * @param formulaExp
     * @param keys
     */
    private void initEditor(String formulaExp, Map<String, Object> keys) {
        CustomControl showEditor = (CustomControl) this.getView().getControl("formulapreview");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("key", keys);
        data.put("method", "setValue");
        data.put("value", formulaExp);
        data.put("date", String.valueOf(new Date().getTime()));
        // readOnly is always "true", so the preview can never be edited.
        data.put("readOnly", "true");
        showEditor.setData(data);
    }


}
