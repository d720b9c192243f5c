/*
 * Fills the calculation-item form from a ResultItem passed in the "resultItem" custom parameter
 * before data is bound; without that parameter the model is left untouched.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 计算项
 */
public class FormulaCalItemEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter arrives as a fastjson JSONObject and is mapped onto ResultItem by property
        // name.
        JSONObject resultItemObj = (JSONObject) formShowParameter.getCustomParam("resultItem");
        if (Objects.nonNull(resultItemObj)) {
            ResultItem resultItem = resultItemObj.toJavaObject(ResultItem.class);
            // The writes are bracketed by beginInit and endInit, so they load the model as initial
            // data rather than acting as edits. number and uniquecode both receive the unique
            // code, datatype stores the data type's alias, and the proportion flag becomes the
            // string "1" or "0".
            this.getModel().beginInit();
            this.getModel().setValue("number", resultItem.getUniqueCode());
            this.getModel().setValue("name", resultItem.getName());
            this.getModel().setValue("itemcategory", resultItem.getItemCategory());
            this.getModel().setValue("uniquecode", resultItem.getUniqueCode());
            this.getModel().setValue("datatype", resultItem.getDataType().getAlias());
            this.getModel().setValue("datalength", resultItem.getDataLength());
            this.getModel().setValue("scale", resultItem.getScale());
            this.getModel().setValue("issubsectionitem", resultItem.isCalProportionItem() ? "1" : "0");
            this.getModel().endInit();
        }
    }
}
