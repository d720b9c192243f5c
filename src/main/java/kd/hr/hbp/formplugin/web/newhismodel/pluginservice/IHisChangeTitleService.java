/*
 * Declares how history-model bill pages get their captions: one method runs before a form opens,
 * one runs after an operation, and a default method captions the history-version list opened from
 * a record.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisCommonEditPluginService;

/**
 * 历史模型基础资料页签名称 接口
 */

public interface IHisChangeTitleService {
    /**
     * setCaptionForPreOpenForm
     * <p>
     * 再打开新增、复制等页面时，根据界面模板设置标题；
     */
    void setCaptionForPreOpenForm(FormShowParameter showParameter);

    /**
     * setHisModelTitle
     * <p>
     * 再保存等操作后，更新历史模型 单据编辑页签标题，设置标题为当前记录信息；
     */
    void setHisModelTitle(IFormView formView, String operateKey, IDataModel dataModel, boolean isNew);

    /**
     * setHisInfoCaption
     * <p>
     * 历史记录管理页面标题设置；
     */
    default void setHisInfoCaption(ListShowParameter showHisInfoParameter, IDataModel model) {
        // The model must not be null, because its data entity is read before any check. A null
        // parameter or a null entity leaves the caption unset.
        DynamicObject dynamicObject = model.getDataEntity();
        if (showHisInfoParameter == null || dynamicObject == null) {
            return;
        }
        String inheritPath = model.getDataEntityType().getInheritPath();
        String entityNumber = dynamicObject.getDataEntityType().getName();
        // For entities built on a time-sequence template the name is not read, and the title stays
        // empty.
        boolean isOriTimeSeqTpl = HisCommonEditPluginService.getInstance()
                .isOriTimeSeqTpl(entityNumber, inheritPath);
        String title = "";
        if (!isOriTimeSeqTpl) {
            // Returns without setting a caption when the entity has no name property, or when its
            // value is null or not an ILocaleString. An empty localized name still sets a caption,
            // with an empty title.
            if (!dynamicObject.getDataEntityType().getProperties().containsKey("name")) {
                return;
            }
            Object ojbName = dynamicObject.get("name");
            if (ojbName == null) {
                return;
            }
            if (!(ojbName instanceof ILocaleString)) {
                return;
            }
            ILocaleString localeString = dynamicObject.getLocaleString("name");
            if (localeString != null) {
                String name = localeString.toString();
                if (StringUtils.isNotEmpty(name)) {
                    title = name;
                }
            }
        }
        // The title fills the placeholder, so a record named Sales gives "Sales历史版本", while a
        // template entity gives just "历史版本".
        showHisInfoParameter.setCaption(String.format(ResManager.loadKDString("%1$s历史版本", "HisCommonChangeTitleService_3", "hrmp-hbp-formplugin", new Object[0]), title));
    }
}
