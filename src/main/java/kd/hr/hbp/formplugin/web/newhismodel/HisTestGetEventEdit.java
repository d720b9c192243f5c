/*
 * Tests two history-model event calls driven by the form fields "eventid" and "entitynumber". The
 * "getevent" operation searches the events that follow the given event in that event group and
 * shows them as JSON. The "revokeall" operation gathers business object ids from the entry grid
 * into a revocation request for the same event and calls revocationEvent. Each branch catches any
 * exception, including one from a non-numeric event id, and shows its message as an error
 * notification; other operation keys do nothing.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 测试查询后续事件及撤销事件
 */
public class HisTestGetEventEdit extends HRDataBaseEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        // Both values are read for every operation, before the switch and outside its try blocks.
        String eventIdValue = (String) this.getModel().getValue("eventid");
        String entityNumber = (String) this.getModel().getValue("entitynumber");

        switch (operateKey){
            case "getevent":
                try {
                    HisSearchLaterEventParam hisSearchLaterEventParam = new HisSearchLaterEventParam();
                    hisSearchLaterEventParam.setEventId(Long.valueOf(eventIdValue));
                    hisSearchLaterEventParam.setResisterEventGroupEntityNumber(entityNumber);

                    HrApiResponse<HisSearchLaterEventResult> hrApiResponse = HisModelController.getInstance().searchLaterEvent(hisSearchLaterEventParam);
                    // A failed response shows its error message; a successful one with null data
                    // shows nothing.
                    if (!hrApiResponse.isSuccess()) {
                        this.getView().showErrorNotification(hrApiResponse.getErrorMessage());
                    } else {
                        HisSearchLaterEventResult hisSearchLaterEventResult = hrApiResponse.getData();
                        if (hisSearchLaterEventResult != null) {
                            LaterEventBo[] laterEventBos = hisSearchLaterEventResult.getLaterEventBoList();
                            // The array of later events is serialized to JSON and shown as it is.
                            String jobInfoStr = SerializationUtils.toJsonString(laterEventBos);
                            this.getView().showTipNotification(jobInfoStr);
                        }
                    }
                }catch (Exception ex){
                    this.getView().showErrorNotification(ex.getMessage());
                }
                break;
            case "revokeall":
                try {
                    IHisModelController controller = HisModelController.getInstance();
                    HisTransRevocationListBo hisTransRevocationListBo = new HisTransRevocationListBo();

                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    List<Long> boidList = new ArrayList<>();
                    // Rows with an empty inputboid are skipped. The value is converted with
                    // toString first, so a null value throws, and the catch below reports it.
                    entryEntity.forEach((entry)->{
                        String inputboid = entry.get("inputboid").toString();
                        if (HRStringUtils.isNotEmpty(inputboid)){
                            boidList.add(Long.valueOf(inputboid));
                        }
                    });

                    // The revocation item is added only when at least one id was collected;
                    // otherwise the request carries only the event id and the event group entity
                    // number.
                    if (CollectionUtils.isNotEmpty(boidList)){
                        HisTransRevocationBo hisTransRevocationBo = new HisTransRevocationBo();
                        hisTransRevocationBo.setBoId(boidList);
                        hisTransRevocationBo.setEntityNumber((String) this.getModel().getValue("entitynumber"));
                        List<HisTransRevocationBo> hisTransRevocationBoList = new ArrayList<>();

                        hisTransRevocationBoList.add(hisTransRevocationBo);
                        hisTransRevocationListBo.setListHisTransRevocationBo(hisTransRevocationBoList);
                    }

                    hisTransRevocationListBo.setEventId(Long.valueOf(eventIdValue));
                    hisTransRevocationListBo.setResisterEventGroupEntityNumber(entityNumber);

                    // The controller's return value is not read, so success is reported whenever
                    // revocationEvent returns without throwing.
                    controller.revocationEvent(hisTransRevocationListBo);

                    // The message is loaded through ResManager with a resource key and project
                    // name.
                    this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功了",
                            "HisNonLineTimeTplFormEdit_0", "hrmp-hbp-formplugin", new Object[0]));
                }catch (Exception ex){
                    this.getView().showErrorNotification(ex.getMessage());
                }
                break;
        }
    }
}
