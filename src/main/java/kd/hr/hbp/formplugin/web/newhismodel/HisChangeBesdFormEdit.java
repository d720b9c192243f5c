/*
 * Before any operation, reads the custom parameter "bsled" from the form's show parameter and
 * parses it as a date. A bad date shows an error notification and cancels save or confirmchange,
 * while other operations only get the notification. A date that parses leaves every operation to
 * go on as the parent allows.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 变更生效时间页面
 * 
 */
public class HisChangeBesdFormEdit extends HRDataBaseEdit implements HisFieldNameConstants, HisLineTimeTplConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's checks run first, and the date is still parsed even if the parent has
        // already cancelled args.
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate so its operation key can decide whether a parse
        // failure cancels the operation.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        String effEndDateStr =
            (String)getView().getFormShowParameter().getCustomParam("bsled");
        Date effEndDate = null;
        // The "bsled" parameter is parsed for every operation. On a parse failure an error
        // notification is shown and the handler returns; args is cancelled for save and confirmchange.
        try {
            effEndDate = HRDateTimeUtils.parseDate(effEndDateStr);
        } catch (ParseException e) {
            getView().showErrorNotification(
                ResManager.loadKDString("生效日期格式有误。", "HisChangeBesdFormEdit_01", "hrmp-hbp-formplugin",
                    new Object[0]));
            if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "confirmchange")) {
                args.setCancel(true);
            }
            return;
        }
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "confirmchange")) {
        }
    }

}
