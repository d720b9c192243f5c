/*
 * Backs a dialog for choosing a disable date for a history-model entity. Before data binding it
 * takes the entity number from the parent view, fills "disabledate" with the date that
 * HisEffDateCommonService masks for that entity, and copies the mask and display format of that
 * entity's "bsed" field onto the "disabledate" control so both dates look alike. After binding it
 * can hide the tips, and when the "confirm" operation finishes it hands the chosen date back to
 * the parent view, so the dialog has to be opened from a list or form view of the entity.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class HisSetDisableDatePlugin extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entityNumber = this.getEntityNumber();
        Date disableDate = HisEffDateCommonService.getInstance().getNowMaskDate(entityNumber);
        this.getModel().setValue("disabledate", disableDate);
        updateMask(entityNumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object showTips = this.getView().getFormShowParameter().getCustomParam("showTips");
        // Only an explicit Boolean false hides the tips; a missing parameter or a value of any
        // other type leaves them visible.
        if (showTips instanceof Boolean && !((Boolean)showTips)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tips"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "confirm")) {
            // The parent receives the current value of "disabledate", including any user edit, not
            // just the default set in beforeBindData.
            this.getView().returnDataToParent(this.getModel().getValue("disabledate"));
        }

    }

    private void updateMask(String entityNumber) {
        // Without an entity number no metadata is read and the control keeps its own format.
        if(StringUtils.isEmpty(entityNumber)){
            return;
        }
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        if (formMeta == null) {
            return;
        }
        Iterator itemIterator = formMeta.getItems().iterator();
        // The inner loop skips items until it finds a FieldAp keyed "bsed". Each match pushes its
        // format, so if several match, the last one wins. The method returns once the items run
        // out.
        while(true) {
            ControlAp control;
            do {
                if (!itemIterator.hasNext()) {
                    return;
                }
                control = (ControlAp)itemIterator.next();
            } while(!(control instanceof FieldAp) || !control.getKey().equals("bsed"));
            String mask = ((FieldAp)control).getMask();
            String formatString = ((FieldAp)control).getDisplayFormatString();
            // The update payload has the shape {"item": {"mask": ..., "df": ...}}.
            Map<String, Object> maskMap = new HashMap(2);
            maskMap.put("mask", mask);
            maskMap.put("df", formatString);
            Map<String, Object> itemMap = new HashMap(1);
            itemMap.put("item", maskMap);
            this.getView().updateControlMetadata("disabledate", itemMap);
        }
    }

    private String getEntityNumber() {
        IFormView formView = this.getView().getParentView();
        String entityNumber;
        // A list parent exposes its entity type through its list model; any other parent exposes
        // it through its form model.
        if (formView instanceof IListView) {
            entityNumber = ((IListView)formView).getListModel().getDataEntityType().getName();
        } else {
            entityNumber = formView.getModel().getDataEntityType().getName();
        }

        return entityNumber;
    }
}
