/*
 * Map-picker form. When the user picks a point on the map control, its city, address and province
 * are copied into the model fields. When the "donothing" operation runs, those three values are
 * handed back to the calling page and the form closes. If all three are blank, a prompt is shown
 * instead. The listener must be registered in registerListener before any select event can reach
 * this plugin.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.MapControl;
import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class HRDynamicFormMapPlugin extends HRDynamicFormBasePlugin implements MapSelectListener {

    private static final Log logger = LogFactory.getLog(HRDynamicFormMapPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The form must contain a map control with this key; registering this plugin routes every
        // point selection to select().
        MapControl map = (MapControl) this.getView().getControl("mapcontrolap");
        map.addSelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation, but setReturnDataToParent acts only on "donothing".
        setReturnDataToParent(args);
    }
    /**
     *将界面上的定位信息进行提取封装，并回传到调用方
     * */
    private void setReturnDataToParent(BeforeDoOperationEventArgs args){
        FormOperate formOperate = (FormOperate) args.getSource();
        if("donothing".equals(formOperate.getOperateKey())){
            Object city = getModel().getValue("mapcity");
            Object province = getModel().getValue("mapprovince");
            Object address = getModel().getValue("mapaddress");
            // The prompt appears only when city, province and address are all null or empty; any
            // one non-empty value is enough to return data.
            if((city == null || HRStringUtils.isEmpty(city.toString())) && (province == null || HRStringUtils.isEmpty(province.toString())) &&
                (address == null || HRStringUtils.isEmpty(address.toString()))){
                this.getView().showMessage(ResManager.loadKDString("请点击地图上的定位红点，然后点击确定按钮以便获取定位信息。","HRDynamicFormMapPlugin_0","hrmp-hbp-formplugin",new Object[0]));
            } else {
                //将定位信息封装为map，并回传到调用方
                Map<String,Object> returnData = new HashMap<String, Object>();
                returnData.put("mapcity",city);
                returnData.put("mapprovince",province);
                // A null or empty address becomes "" before cleanup, so handleFiledValue never
                // receives null.
                returnData.put("mapaddress",this.handleFiledValue(ObjectUtils.isEmpty(address)?"":address.toString()));
                if (logger.isInfoEnabled()) {
                    logger.info("Return the positioning information to the parent page as a map collection ,setReturnDataToParent,returnData="+ SerializationUtils.toJsonString(returnData));
                }
                // The data is returned to the parent before the form is closed.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    private String handleFiledValue(String filedValue){
        // Example: "{k=abc}" splits on "=" into "{k" and "abc}", the "}" is removed and the rest
        // trimmed, giving "abc". Values with no "=" or a blank second part are returned unchanged,
        // and segments after the second are dropped.
        if(filedValue.contains("=")){
            String[] split = HRStringUtils.split(filedValue, "=");
            if(!ObjectUtils.isEmpty(split) && split.length > 1 && StringUtils.isNotBlank(split[1])){
                filedValue = HRStringUtils.replace(split[1], "}", "").trim();
            }
        }
        return filedValue;
    }

    @Override
    public void select(MapSelectEvent evt) {
        this.setSelectData(evt);
    }
    /**
     *根据执行地图点位选择的结果将数据同步到界面上的控件中，并触发界面的自动回显
     * */
    private void setSelectData(MapSelectEvent evt) {
        Map<String, Object> point = evt.getPoint();
        IDataModel iDataModel = this.getView().getModel();
        // Missing keys give null, which is written to the model as is.
        String city = (String)point.get("city");
        String address = (String)point.get("address");
        String province = (String)point.get("province");
        iDataModel.setValue("mapcity",city);
        iDataModel.setValue("mapaddress",address);
        iDataModel.setValue("mapprovince",province);
    }

}
