/*
 * Part of the example start: an application's form that embeds the report function template in its panel
 * "functionpanel" through the sub-page base; its buttons check the expression and preview its value.
 */
package host.example;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.function.ReportFunctionSubPagePlugin;

public class ReportExpressionEdit extends ReportFunctionSubPagePlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btncheck", "btnpreview");
    }

    /** The fields (JSON), expression and service class the application gives go where the base reads them. */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        getPageCache().put("contentKey", "functionpanel");
        for (String[] key : new String[][] {{"fields", "fields"}, {"expr", "expr"}, {"serviceclass", "functionExecuteServiceClassName"}}) {
            if (parameter.getCustomParam(key[0]) != null) {
                getPageCache().put(key[1], (String) parameter.getCustomParam(key[0]));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> parsed = parseFunctionExpr(errorMsg);
        if (errorMsg.length() > 0) {
            getView().showTipNotification(errorMsg.toString());
            return;
        }
        String expr = (String) parsed.get("expr");
        if ("btncheck".equals(((Control) evt.getSource()).getKey())) {
            getView().showSuccessNotification(expr + "  fields " + parsed.get("fields") + "  base data " + parsed.get("baseDataMap"));
            return;
        }
        String values = (String) getView().getFormShowParameter().getCustomParam("testvalues");
        Object result = preExecuteExpr(expr, JSON.parseObject(values), errorMsg);
        if (errorMsg.length() > 0) {
            getView().showTipNotification(errorMsg.toString());
        } else {
            getView().showSuccessNotification("= " + result);
        }
    }
}
