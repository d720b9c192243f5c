/*
 * Demonstrates the history-version save calculation. When the "save" or "confirmchange" operation
 * starts, it runs HisModelController.hisVersionSaveCalc on the current data entity with continuity
 * validation on, and shows as a tip what the calculation would create, update and delete. The
 * operation is not cancelled here, so it goes on after the notification. listToString turns each
 * change group into one line of text, and the three lines are put into a map keyed by change type
 * and shown as JSON.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.EnumVersionDataChangeType;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HisTestCalcHisVersionDemoEdit extends HRDataBaseEdit {
    public HisTestCalcHisVersionDemoEdit() {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (operateKey.equals("save") || operateKey.equals("confirmchange")) {
            HisVersionCalcApiParam hisVersionReviseParamBo = new HisVersionCalcApiParam();
            hisVersionReviseParamBo.setValidateContinuity(true);
            hisVersionReviseParamBo.setDynamicObject(this.getModel().getDataEntity());
            HrApiResponse<HisVersionCalcApiResult> hisVersionCalcApiResultHrApiResponse = HisModelController.getInstance().hisVersionSaveCalc(hisVersionReviseParamBo);
            HisVersionCalcApiResult hisVersionCalcApiResult = hisVersionCalcApiResultHrApiResponse.getData();
            // A response without data is treated as a failure, and only its error message is
            // shown.
            if (hisVersionCalcApiResult == null) {
                this.getView().showTipNotification(hisVersionCalcApiResultHrApiResponse.getErrorMessage());
            } else {
                // A change type missing from the result map gives a null list, which listToString
                // renders as the text "null".
                Map<String, List<DynamicObject>> mapList = hisVersionCalcApiResult.getHisVersionCalcData();
                List<DynamicObject> newList = (List)mapList.get(EnumVersionDataChangeType.NEW.getType());
                List<DynamicObject> updateList = (List)mapList.get(EnumVersionDataChangeType.UPDATE.getType());
                List<DynamicObject> deleteList = (List)mapList.get(EnumVersionDataChangeType.DELETE.getType());
                // Example value for one group: " version: V0001; data status : effecting; start
                // date : <yyyy-MM-dd>; end date: <yyyy-MM-dd>;  ".
                Map<String, String> map = new HashMap(16);
                map.put(EnumVersionDataChangeType.NEW.getType(), this.listToString(newList));
                map.put(EnumVersionDataChangeType.UPDATE.getType(), this.listToString(updateList));
                map.put(EnumVersionDataChangeType.DELETE.getType(), this.listToString(deleteList));
                this.getView().showTipNotification(JSON.toJSONString(map));
            }
        }

    }

    /**
     * Renders each object as version, optional description, data status, start date and end date,
     * each segment ending in a semicolon, with two spaces between objects; a null or empty list
     * gives the literal text "null".
     */
    private String listToString(List<DynamicObject> dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return "null";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator objectIterator = dynamicObjects.iterator();

            while(objectIterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)objectIterator.next();
                Date startDate = dynamicObject.getDate("bsed");
                Date endDate = dynamicObject.getDate("bsled");
                String hisVersion = dynamicObject.getString("hisversion");
                sb.append(" version: ");
                sb.append(hisVersion);
                sb.append(";");
                // The description is read only when the object's type declares that property, so
                // types without it are still rendered.
                if (dynamicObject.getDynamicObjectType().getProperties().containsKey("description")) {
                    String description = dynamicObject.getString("description");
                    sb.append(" description: ");
                    sb.append(description);
                    sb.append(";");
                }

                String dataStatus = dynamicObject.getString("datastatus");
                sb.append(" data status : ");
                // Status codes map as "1" effecting, "0" to be effect, "2" invalid, "-2" deleted
                // and "-3" temp. Any other code leaves the label followed only by a semicolon, and
                // a null status leaves the label with nothing after it.
                if (dataStatus != null) {
                    switch(dataStatus) {
                        case "1":
                            sb.append("effecting");
                            break;
                        case "0":
                            sb.append("to be effect");
                            break;
                        case "-2":
                            sb.append("deleted");
                        default:
                            break;
                        case "2":
                            sb.append("invalid");
                            break;
                        case "-3":
                            sb.append("temp");
                    }

                    sb.append(";");
                }

                sb.append(" start date : ");
                // A null date leaves its label with no value and no semicolon; dates are formatted
                // as yyyy-MM-dd.
                if (startDate != null) {
                    sb.append(HRDateTimeUtils.format(startDate, "yyyy-MM-dd"));
                    sb.append(";");
                }

                sb.append(" end date: ");
                if (endDate != null) {
                    sb.append(HRDateTimeUtils.format(endDate, "yyyy-MM-dd"));
                    sb.append(";");
                }

                sb.append("  ");
            }

            return sb.toString();
        }
    }
}
