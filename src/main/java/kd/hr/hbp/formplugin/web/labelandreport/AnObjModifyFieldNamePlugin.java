/*
 * Backs a dialog for renaming one field of an analysis object, working from a ModifyFieldNameBo
 * sent as JSON in the "modifyFieldNameParams" custom parameter. When the form opens, the original
 * and current names are copied into the form fields. On the "ok" operation the parameter is read
 * again, and the edited name is checked for emptiness and for clashes with the sibling field nodes
 * and the "calFieldNames" list. Only if every check passes is the object updated and returned to
 * the parent.
 */
package kd.hr.hbp.formplugin.web.labelandreport;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.CloseCheckFormPlugin;

public class AnObjModifyFieldNamePlugin extends CloseCheckFormPlugin {

    /**
     * Key of the custom parameter holding the serialized ModifyFieldNameBo; it is read both when
     * the form opens and again on "ok".
     */
    private static final String PARAM = "modifyFieldNameParams";
    private static final String ORIGINAL_NAME = "originalname";
    private static final String NAME = "name";

    @Override
    public void afterCreateNewData(EventObject e) {
        String param = (String) this.getView().getFormShowParameter().getCustomParam(PARAM);
        ModifyFieldNameBo fieldNameBo = SerializationUtils.fromJsonString(param, ModifyFieldNameBo.class);
        getModel().setValue(ORIGINAL_NAME, fieldNameBo.getOriginalName());
        getModel().setValue(NAME, fieldNameBo.getName());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(operateKey, "ok")) {
            String param = (String) this.getView().getFormShowParameter().getCustomParam(PARAM);
            // The object is rebuilt from the parameter instead of kept in a field, so its field
            // nodes and number are as the parent sent them.
            ModifyFieldNameBo fieldNameBo = SerializationUtils.fromJsonString(param, ModifyFieldNameBo.class);
            // The name field is multilingual, and every check below compares only its value in the
            // current locale.
            LocaleString currentName = AnalyseObjectUtil.getLocaleString((OrmLocaleValue) getModel().getValue(NAME));
            // 校验名称必填
            if (HRStringUtils.isEmpty(currentName.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写显示名称。", "AnObjModifyFieldNamePlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                // Cancelling the operation keeps the dialog open so the user can enter a name.
                args.setCancel(true);
                return;
            }
            // 校验字段名称不与现有字段重复
            if (!validateRepeatName(args, currentName, fieldNameBo)) {
                return;
            }
            fieldNameBo.setName(currentName);
            // 拼接显示名称与字段编码
            fieldNameBo.setTitle(currentName.getLocaleValue() + " | " + fieldNameBo.getNumber());
            this.getView().returnDataToParent(fieldNameBo);
            // This is set only after data has been returned, so cancelled or failed checks leave
            // the flag unchanged.
            closeConfirmStatus = true;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean validateRepeatName(BeforeDoOperationEventArgs args, LocaleString currentName, ModifyFieldNameBo fieldNameBo) {
        List<FieldTreeNode> fieldNodes = fieldNameBo.getFieldNodes();
        // 当前新名称不可与已有字段名称重复
        if (fieldNodes != null && !fieldNodes.isEmpty()) {
            for (FieldTreeNode fieldNode : fieldNodes) {
                LocaleString name = fieldNode.getName();
                if (HRStringUtils.equals(name.getLocaleValue(), currentName.getLocaleValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("字段名称重复，请修改。", "AnObjModifyFieldNamePlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        // 计算字段名称不可重复 传入的所有计算字段名称
        List<LocaleString> calFieldNames = getCalFieldNames();
        if(!calFieldNames.isEmpty()) {
            for (LocaleString calFieldName : calFieldNames) {
                if (HRStringUtils.equals(calFieldName.getLocaleValue(), currentName.getLocaleValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("字段名称重复，请修改。", "AnObjModifyFieldNamePlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns an empty list when the parameter is absent or empty, so the caller's loop does
     * nothing.
     */
    private List<LocaleString> getCalFieldNames() {
        String calFieldNameStr = (String) this.getView().getFormShowParameter().getCustomParam("calFieldNames");
        if (HRStringUtils.isNotEmpty(calFieldNameStr)) {
            return JSON.parseArray(calFieldNameStr, LocaleString.class);
        }
        return Collections.emptyList();
    }
}
