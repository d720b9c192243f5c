/*
 * Shows operation tips in a popup custom control and reports confirmation back to the opener.
 * afterBindData puts the "newTips" custom param into the "hbphisoptips" control, and the confirm
 * operation returns MessageBoxOptions.OK's value to the parent view. An "openhisversion" client
 * event carries a JSON object whose values are version ids, and a non-null id opens that version's
 * edit window.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

/**
 * HRHIS 自定义HTML插件
 *
 */
public class HisLineTimeShowOpTipsPlugin extends AbstractFormPlugin {
    /**
     * operate key
     */
    private static final String OP_CONFIRM = "confirm";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String newTips = (String) this.getView().getFormShowParameter().getCustomParam("newTips");
        initEditor(newTips);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_CONFIRM)) {
            // The OK value goes to the parent; the operation itself is not cancelled here.
            this.getView().returnDataToParent(MessageBoxOptions.OK.getValue());
        }
    }

    /**
     * 初始化编辑器，设置编辑器content为自定义获取内容
     */
    private void initEditor(String newTips) {
        CustomControl customControl = (CustomControl) this.getView().getControl("hbphisoptips");
        // The tips string is passed to the control unchanged and is null if the param is absent.
        customControl.setData(newTips);
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        if ("openhisversion".equals(args.getEventName())) {
            String id = args.getEventArgs();
            // For {"a":null} the loop returns at once; for {"a":101} version 101 opens and the
            // loop returns, so later entries are used only while no entity number can be found.
            JSONObject jsonObject = JSONObject.parseObject(id);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                Object objId = entry.getValue();
                if(objId==null){//点击的最新版本链接，不需要打开编辑界面
                    return;
                }
                // The "entityNumber" custom param takes priority over the parent page's entity
                // name.
                String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
                if (entityNumber == null && this.getView().getParentView() != null) {
                    // 未通过自定义参数传入实体标识时，取父页面的实体标识
                    entityNumber = this.getView().getParentView().getModel().getDataEntityType().getName();
                }
                //如果还没有保存就打开了版本信息界面，就是没有版本也没有实体标识
                if (entityNumber != null) {
                    // Opens the edit view for that entity and version id in a view window.
                    HisShowFormHandler.getInstance().openHisDataEditByViewWindow(this.getView(), entityNumber, objId);
                    return;
                }
            }
        }
    }
}
