/*
 * Edit plugin that keeps a business address in step with a map-address field and lets the user
 * pick a location on a modal map form. beforeBindData copies businessaddress into mapaddress
 * without marking the form dirty. A click on mapaddress opens form "hbp_map" with action id
 * "hbp_map". When that form closes, closedCallBack reads mapcity and mapaddress from the returned
 * map, resolves the city name to a number in bd_admindivision, and writes city, mapaddress and
 * businessaddress.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Description: 地图地址控件操作插件 <br>
 */
@ExcludeFromJacocoGeneratedReport
public class HRMapOperationPlugin extends HRDataBaseEdit {

	private static final Log logger = LogFactory.getLog(HRMapOperationPlugin.class);
	// 资源标识
	private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// 注册事件监听
		this.addClickListeners("mapaddress");
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		// 防止页面数据变更
		boolean isChanged = this.getView().getModel().getDataChanged();
		if (logger.isInfoEnabled()) {
			logger.info("-----------Change Test Status Start----------------");
		}
		IDataModel iDataModel = this.getModel();
		Object businessAddressObj = iDataModel.getValue("businessaddress");
		// A null address becomes an empty string, so mapaddress is never set to null here.
		String businessAddress = businessAddressObj == null ? "" : String.valueOf(businessAddressObj);
		iDataModel.setValue("mapaddress", businessAddress);
		if (!isChanged) {
			logger.info("false");
			this.getView().getModel().setDataChanged(false);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		this.setClick(evt);
	}

	// 弹出子页面
	private void setClick(EventObject evt) {
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), "mapaddress")) {
			// 构建控件
			FormShowParameter showParameter = new FormShowParameter();
			// 子页面标识
			showParameter.setFormId("hbp_map");
			// 标题
			showParameter.setCaption(ResManager.loadKDString("选择详细地址", "HRMapOperationPlugin_0",HRMP_HBP_FORMPLUGIN, new Object[0]));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The callback action id must match the "hbp_map" check in setReturnData, or the
			// returned data is ignored.
			showParameter.setCloseCallBack(new CloseCallBack(this, "hbp_map"));
			this.getView().showForm(showParameter);
		}

	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		this.setReturnData(closedCallBackEvent);
	}

	private void setReturnData(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel iDataModel = this.getModel();
		if (StringUtils.equals("hbp_map", closedCallBackEvent.getActionId())) { //子页面代码画面标识
			// 获取子窗口传递的返回值
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (logger.isInfoEnabled()) {
				logger.info("Handle Map ChildView Return Data, setReturnData,returnData="
						+ SerializationUtils.toJsonString(returnData));
			}
			// Missing keys become empty strings. An empty city yields a null city number, so the
			// city field is then set to null.
			if (returnData != null) {
                Object cityObj=returnData.get("mapcity");
                String city="";
                if(cityObj!=null) {
                    city=cityObj.toString();
                }
                Object addressObj=returnData.get("mapaddress");
                String address="";
                if(addressObj!=null) {
                    address=addressObj.toString();
                }
                if (logger.isInfoEnabled()) {
                    logger.info(
                            "Handle Map ChildView Return Data,setReturnData,city=" + city + ",address=" + address);
                }
                Integer cityNumber = getCityNumber(city);
                if (logger.isInfoEnabled()) {
                    logger.info("Handle Map ChildView Return Data ,setReturnData,cityNumber=" + cityNumber);
                }
                iDataModel.setValue("city",cityNumber);
                // 赋值
                iDataModel.setValue("mapaddress", address);
                // 赋值y地图地址，业务联系地址都赋上
                iDataModel.setValue("businessaddress", address);
            }
		}
	}
	
	/**
	 * Removes every occurrence of the localized "市" string, cleans the value with
	 * handleFiledValue, then looks up bd_admindivision by exact name and reads the row's number as
	 * an int. For example, "深圳市" is queried as "深圳". The result is null when the cleaned name is
	 * empty or no row matches.
	 */
	private Integer getCityNumber(String city) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bd_admindivision");
		Integer cityNumber = null;
        if (city.contains(ResManager.loadKDString("市", "HRMapOperationPlugin_1", HRMP_HBP_FORMPLUGIN, new Object[0]))) {
            city = HRStringUtils.replace(city,
                    ResManager.loadKDString("市", "HRMapOperationPlugin_1", HRMP_HBP_FORMPLUGIN, new Object[0]), "");
        }
        city = handleFiledValue(city);
        if (!HRStringUtils.isEmpty(city)) {
			QFilter filter = new QFilter("name", "=", city);
			QFilter[] filters = {filter};
			if (logger.isInfoEnabled()) {
                logger.info("getCityNumber,city=" + city + ",filter=" + SerializationUtils.toJsonString(filter));
            }
			DynamicObject queryResult = serviceHelper.queryOne(filters);
			if (null != queryResult) {
				cityNumber = queryResult.getInt("number");
			}
		}
		return cityNumber;
	}
	
	/**
	 * When the value contains "=", the second piece after splitting on "=" is used, with "}"
	 * removed and surrounding spaces trimmed, provided that piece is not blank; otherwise the
	 * value is returned unchanged.
	 */
	private String handleFiledValue(String filedValue) {
		if (filedValue.contains("=")) {
			String[] split = HRStringUtils.split(filedValue, "=");
			if (!ObjectUtils.isEmpty(split) && split.length > 1 && StringUtils.isNotBlank(split[1])) {
			    filedValue = HRStringUtils.replace(split[1], "}", "").trim();
			}
		}
		return filedValue;
	}

}
