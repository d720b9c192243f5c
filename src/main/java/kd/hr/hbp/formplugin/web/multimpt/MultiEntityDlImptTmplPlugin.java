/*
 * Drives a form that lists multi-entity import templates and builds downloadable Excel templates
 * from the selected ones. afterCreateNewData narrows the list to templates bound to the entity
 * passed in the BillFormId parameter. A package-data listener shows sample text in the
 * temporaryfield column of rows that have attachments. Pressing btnok checks the selection, then
 * for each template uploadImptTmpl builds one sheet per bound entity, asks the owning business app
 * for drop-down values, writes them into drop-down sheets and returns a file URL to download.
 * Hyperlinks open a template for editing or download its attachments, and any closed child form
 * triggers a list refresh.
 */
package kd.hr.hbp.formplugin.web.multimpt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.ext.hr.form.operate.helper.MultiSheetOperateHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.multimpt.MultiSheetListDataExporter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetHelper;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetInvoker;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class MultiEntityDlImptTmplPlugin extends HRDynamicFormBasePlugin implements HyperLinkClickListener {
    
    private static final Log LOGGER = LogFactory.getLog(MultiEntityImportDataPlugin.class);

    /**
     * 多实体模板列表标识
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * 名称标识
     */
    private static final String FIELD_NAME = "name";
    /**
     * 确认按钮标识
     */
    private static final String BTN_OK = "btnok";
    /**
     * 新增按钮标识
     */
    private static final String BTN_NEWTEMPLATE = "newtemplate";
    /**
     * 绑定实体参数标识
     */
    private static final String PARAM_BINDENTITYID = "BillFormId";
    
    
    private static final String FIELD_ATTACHMENTFIELD = "attachmentfield";
    
    private static final String FIELD_TEMPORARYFIELD = "temporaryfield";

    private static final String FIELD_BASEDATA_ID = "fbasedataid";
    
    private static final String FIELD_URL = "url";
    
    private static final String URL_PATH = "path=";
    
    private static final int NUMBER_SEVEN = 7;


    /**
     * These localized texts are resolved once, when the plugin instance is created, and are reused
     * by every handler below.
     */
    private final String RES_TEMPLATE_PREFIX =  ResManager.loadKDString("数据模板_", "MultiEntityDlImptTmplPlugin_0", "hrmp-hbp-formplugin", new Object[0]);  ;
    private final String RES_TYPE_NOT_SUPPORT =   ResManager.loadKDString("不支持的类型", "MultiEntityDlImptTmplPlugin_1", "hrmp-hbp-formplugin", new Object[0]);
    private final String RES_FULL_TEMPLATE_NOT_EDITABLE =  ResManager.loadKDString("不支持编辑", "MultiEntityDlImptTmplPlugin_2", "hrmp-hbp-formplugin", new Object[0]);
    private final String RES_TEMPLATE_NOT_SELECT = ResManager.loadKDString("请选择导入模板", "MultiEntityDlImptTmplPlugin_3", "hrmp-hbp-formplugin", new Object[0]);
    private final String RES_SAMPLE =   ResManager.loadKDString("示例", "MultiEntityDlImptTmplPlugin_4", "hrmp-hbp-formplugin", new Object[0]);
    /**
     * The %s is filled with the configured maximum, so the default limit of 20 shows the message
     * with 20 in it.
     */
    private final String RES_MAX_TEMPLATE =   ResManager.loadKDString("每次只能下载%s个模板。", "MultiEntityDlImptTmplPlugin_5", "hrmp-hbp-formplugin", new Object[0]);

    @Override
    public void registerListener(EventObject evt) {
        addClickListeners(BTN_OK, BTN_NEWTEMPLATE);
        // Hyperlink clicks in the template list are routed to hyperLinkClick below, which handles
        // both the name and the temporaryfield columns.
        BillList list = getControl(BILLLISTAP);
        list.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList list = getControl(BILLLISTAP);
        // The listener runs for every cell the list packages but only touches the temporaryfield
        // column. Its display value becomes the sample text only when the row has at least one
        // attachment, so rows without attachments keep their original value.
        list.addPackageDataListener(pkg -> {
            if (FIELD_TEMPORARYFIELD.equalsIgnoreCase(((AbstractColumnDesc) pkg.getSource()).getKey())) {
                if (!pkg.getRowData().getDynamicObjectCollection(FIELD_ATTACHMENTFIELD).isEmpty()) {
                    pkg.setFormatValue(RES_SAMPLE);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        BillList list = getControl(BILLLISTAP);
        // This is the bound entity id passed by the opening form; the same parameter later decides
        // whether a download is allowed and is forwarded to newly created templates.
        String billFormId = (String) getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);

        // 如果参数为空则默认查询所有模板
        if (HRStringUtils.isNotEmpty(billFormId)) {
            // 如果是查询对象需要转换为主实体对象进行处理（多实体导入模板里面只绑定主实体对象）
            if (MetadataServiceHelper.getDataEntityType(billFormId) instanceof QueryEntityType) {
                billFormId = ((QueryEntityType) MetadataServiceHelper.getDataEntityType(billFormId)).getEntityName();
            }
            FilterParameter filterParameter = new FilterParameter();
            // The filter combines the TemplateType custom parameter with the resolved entity id,
            // and MultiSheetOperateHelper builds it.
            QFilter qfilter = MultiSheetOperateHelper
                .constructTemplateQfilter((String) getView().getFormShowParameter().getCustomParam("TemplateType"), billFormId);
            filterParameter.setFilter(qfilter);
            list.setQueryFilterParameter(filterParameter);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    @Override
    public void click(EventObject evt) {
        switch ((((Control)evt.getSource()).getKey())) {
            case BTN_OK:
                downloadTemplate();
                break;
            case BTN_NEWTEMPLATE:
                BillList list = getControl(BILLLISTAP);
                // A new template opens in a modal bill of the list's own entity, pre-bound to the
                // same entity id. The callback key is only a label, because closedCallBack
                // refreshes the list for every close.
                FormShowParameter parameter = new BillShowParameter();
                parameter.setFormId(list.getEntityId());
                parameter.setCustomParam("bindEntityId", getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID));
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, BTN_NEWTEMPLATE));
                getView().showForm(parameter);
                break;
        }
    }
    
    private List<ExportWriterFormat> loadExportFormat(String entityNumber, long templateId) {
        // Fetches the export layout of the entity for one template as a JSON array and parses it
        // into the formats that addSheet receives.
        MetadataService metaService = (MetadataService)ServiceFactory.getService(MetadataService.class);
        String formatJson = metaService.getExportWriter(entityNumber, templateId, null, null);
        List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
        return formats;
    }

    /**
     * 下载
     */
    private void downloadTemplate() {
        // Checks run in a fixed order: nothing selected, then too many selected, then a missing
        // entity id. No file is built until all three pass.
        String billFormId = (String)getView().getFormShowParameter().getCustomParam(PARAM_BINDENTITYID);
        BillList billList = (BillList)(getView()).getControl(BILLLISTAP);
        Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
        int maxDownloadTemplateCount = getMaxDownloadTemplateCountProperty();
        if(templates == null || templates.length == 0){
            getView().showTipNotification(RES_TEMPLATE_NOT_SELECT);
            return;
        }else if(templates != null && templates.length > maxDownloadTemplateCount){
            getView().showMessage(String.format(RES_MAX_TEMPLATE,maxDownloadTemplateCount));
            return;
        }
        // One date is taken for the whole batch, so every file name built in this loop uses the
        // same day.
        LocalDate now = LocalDate.now();
        if(HRStringUtils.isNotEmpty(billFormId)){
            // Each selected template produces its own workbook and its own download call, so n
            // selected rows start n downloads.
            for(Object temp : templates){
                DynamicObject templateData = BusinessDataServiceHelper.loadSingle(temp, "hrcs_multientityimptmpl");
                String fileName = MultiSheetHelper.getExportFileName(now, templateData);
                assert templateData != null;
                String url = uploadImptTmpl(templateData, fileName);
                getView().download(url);
            }
        }else{
            getView().showMessage(RES_TYPE_NOT_SUPPORT);
        }
    }

    /**
     * @return 获取每次能下载的最大模板个数
     */
    private int getMaxDownloadTemplateCountProperty(){
        try {
            // Reads the JVM property max.download.template.count and defaults to 20. A value like
            // abc logs a warning and also gives 20, while 0 parses and then blocks every
            // selection.
            return Integer.parseInt(System.getProperty("max.download.template.count", "20"));
        } catch (NumberFormatException numberFormatException) {
            LOGGER.warn(numberFormatException);
            return 20;
        }
    }

    /**
     * @param templateData 模板
     * @param fileName     文件名
     * @return 导入模版下载地址
     */
    private String uploadImptTmpl(DynamicObject templateData, String fileName) {
        // entityToSheetName maps each entity number to its sheet name, so drop-down data returned
        // per entity can find that sheet. entityToFieldCol maps each entity number to the
        // field-to-column layout that the business service receives.
        Map<String, String> entityToSheetName = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, Integer>> entityToFieldCol = Maps.newHashMapWithExpectedSize(16);
        DynamicObject mainEntityTmplDyo = templateData.getDynamicObject("mainentitytmpl");
        String mainBizObjNum = mainEntityTmplDyo.getString("bizobject.number");
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(mainBizObjNum);
        // The formats come from the main entity template's own primary key, not from the
        // multi-entity template.
        List<ExportWriterFormat> formats = loadExportFormat(mainBizObjNum, (Long)mainEntityTmplDyo.getPkValue());
        String mainEntitySheetName = mainEntity.getDisplayName().getLocaleValue();
        entityToSheetName.put(mainBizObjNum, mainEntitySheetName);
        MultiSheetListDataExporter exporter = new MultiSheetListDataExporter();
        // The main sheet is tagged with the main entity template number and the multi-entity
        // template number joined by #, for example A01#M01. Associated sheets carry only their own
        // template number.
        String tempCode = mainEntityTmplDyo.getString("number") + "#" + templateData.getString("number");
        // The main sheet is added first and is the only one given TRUE as the fourth argument;
        // associated sheets follow in entry order.
        exporter.addSheet(mainEntitySheetName, formats, Boolean.FALSE, Boolean.TRUE, tempCode);
        // This looks the sheet up by name, so it must run after addSheet has created that sheet.
        setEntityToFieldCol(entityToFieldCol, exporter, mainBizObjNum, mainEntitySheetName);
        DynamicObjectCollection assocEntityTmplDyoColl = templateData.getDynamicObjectCollection("assocentitytmplentry");
        for (DynamicObject dynamicObject : assocEntityTmplDyoColl) {
            DynamicObject assocEntityTmplDyo = dynamicObject.getDynamicObject("assocentitytmpl");
            Long tmplId = (Long)assocEntityTmplDyo.getPkValue();
            String assocBizObjNum = assocEntityTmplDyo.getString("bizobject.number");
            MainEntityType assocEntityType = EntityMetadataCache.getDataEntityType(assocBizObjNum);
            List<ExportWriterFormat> entryFormat = loadExportFormat(assocBizObjNum, tmplId);
            String entitySheetName = assocEntityType.getDisplayName().getLocaleValue();
            // If two entries bind the same entity, the later one replaces the earlier one in both
            // maps.
            entityToSheetName.put(assocBizObjNum, entitySheetName);
            exporter.addSheet(entitySheetName, entryFormat, Boolean.FALSE, Boolean.FALSE, assocEntityTmplDyo.getString("number"));
            setEntityToFieldCol(entityToFieldCol, exporter, assocBizObjNum, entitySheetName);
        }
        // 调用业务应用的服务，为模板填充下拉数据
        try {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // The app id is looked up first in the distributed cache under MulSheet_ plus the
            // bound entity id plus the current user id. When that entry is blank, the form's own
            // app id is used.
            String appId = (String)MultiSheetInvoker.getDistributeSessionlessCache().get("MulSheet_"
            + formShowParameter.getCustomParam(PARAM_BINDENTITYID) + RequestContext.get().getCurrUserId());
            if (StringUtils.isBlank(appId)) {
                appId = formShowParameter.getAppId();
            }
            LOGGER.info("MultiSheetInvoker--uploadImptTmpl-appId:{}", appId);
            String cloudNmuByAppNum = MultiSheetInvoker.getCloudNmuByAppNum(appId);
            Table<String, Integer, List<String>> result;
            // Apps that fail the isKingdeeIsv check go through invokeService, and the others go
            // through invokeBizService. Both paths call beforeUploadImptTmpl with the template and
            // the field-column layout.
            if (!isKingdeeIsv(appId)) {
                LOGGER.info("MultiSheetInvoker--uploadImptTmpl-2k");
                result =  (Table)HRMServiceHelper.invokeService(cloudNmuByAppNum, appId, (String) formShowParameter.getCustomParam(PARAM_BINDENTITYID), "beforeUploadImptTmpl", new Object[] {templateData, entityToFieldCol});
            } else {
                result =  (Table)HRMServiceHelper.invokeBizService(cloudNmuByAppNum, appId, (String) formShowParameter.getCustomParam(PARAM_BINDENTITYID), "beforeUploadImptTmpl", new Object[] {templateData, entityToFieldCol});
            }
            // The result is read as entity number, then column index, then option list. A null or
            // empty table leaves the workbook without drop-downs.
            if (result != null && result.size() > 0) {
                Iterator<Map.Entry<String, Map<Integer, List<String>>>> stringMapIterator = result.rowMap().entrySet().iterator();
                while (stringMapIterator.hasNext()) {
                    Map.Entry<String, Map<Integer, List<String>>> stringMapEntry = stringMapIterator.next();
                    String entityKey = stringMapEntry.getKey();
                    Map<Integer, List<String>> value = stringMapEntry.getValue();
                    // Each entity's options go to a drop-down sheet whose name is derived from the
                    // entity key.
                    String dropDownSheetName = MultiSheetListDataExporter.getDropDownSheetName(entityKey);
                    SXSSFSheet dropDownSheet = exporter.getSheet(dropDownSheetName);
                    if (value == null) {
                        continue;
                    }
                    Iterator<Map.Entry<Integer, List<String>>> integerListIterator = value.entrySet().iterator();
                    while (integerListIterator.hasNext()) {
                        Map.Entry<Integer, List<String>> integerListEntry = integerListIterator.next();
                        List<String> value1 = integerListEntry.getValue();
                        // Options are written down one column of the drop-down sheet. For example,
                        // column 3 with options [A, B] puts A in row 0 and B in row 1 of column 3.
                        for (int rowIndex = 0; rowIndex < value1.size(); rowIndex++) {
                            // Rows are created only when they are missing, so several columns of
                            // the same entity share rows instead of replacing each other's cells.
                            if (dropDownSheet.getRow(rowIndex) == null) {
                                dropDownSheet.createRow(rowIndex).createCell(integerListEntry.getKey()).setCellValue((String)((List)integerListEntry.getValue()).get(rowIndex));
                            } else {
                                dropDownSheet.getRow(rowIndex).createCell(integerListEntry.getKey()).setCellValue((String)((List)integerListEntry.getValue()).get(rowIndex));
                            }
                        }
                        SXSSFSheet sheetTemp = exporter.getSheet(entityToSheetName.get(entityKey));
                        // createDropdownList receives the entity's data sheet, the same column
                        // index and option list just written, and the drop-down sheet name.
                        MultiSheetListDataExporter.createDropdownList(sheetTemp, integerListEntry.getKey(), value1, dropDownSheetName);
                    }
                }
            }
        } catch (RuntimeException runtimeException) {
            LOGGER.warn("MultiSheetInvoker--error:{}", runtimeException.getMessage());
        }
        // downloadTemplate hands the returned URL to the view for download.
        String url = exporter.flush(fileName, 60);
        return url;
    }

    /**
     * 根据实体名称将所有的字段和所在的列映射起来
     */
    private void setEntityToFieldCol(Map<String, Map<String, Integer>> entityToFieldCol, MultiSheetListDataExporter exporter, String entityNumber,
        String entitySheetName) {
        // The row at index 2, the third row, is read as the field row, and each cell's text maps
        // to its column index. For example, a cell name in column 4 gives name → 4, and a repeated
        // text keeps the last column.
        SXSSFRow rowTemp = exporter.getSheet(entitySheetName).getRow(2);
        Iterator<Cell> cellIteratorTemp = rowTemp.cellIterator();
        Map<String, Integer> fieldColMapTemp = Maps.newHashMapWithExpectedSize(rowTemp.getLastCellNum());
        while (cellIteratorTemp.hasNext()) {
            Cell next = cellIteratorTemp.next();
            fieldColMapTemp.put(next.getStringCellValue(), next.getColumnIndex());
        }
        entityToFieldCol.put(entityNumber, fieldColMapTemp);
    }

    /**
     * 校验appid所在应用的isv是否为kingdee，应用不存在时也视为是
     * @param bizAppId 应用id
     * @return true or false
     */
    private boolean isKingdeeIsv(String bizAppId) {
        DynamicObject bizAppDy = new HRBaseServiceHelper("bos_devportal_bizapp").queryOriginalOne("isv",
            new QFilter[]{new QFilter("number","=",bizAppId)});
        // The match ignores letter case, and an app with no isv value fails it.
        return bizAppDy == null || "kingdee".equalsIgnoreCase(bizAppDy.getString("isv"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 回调后刷新列表
        BillList list = getControl(BILLLISTAP);
        list.refreshData();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        BillList billList = (BillList)(getView()).getControl(BILLLISTAP);
        // A focus row key of 0 marks a row that cannot be edited, so clicking its name only shows
        // a tip.
        Long pkId = (Long)billList.getFocusRowPkId();
        if (HRStringUtils.equals(evt.getFieldName(), FIELD_NAME)) {
            if (pkId.longValue() == 0L) {
                getView().showTipNotification(RES_FULL_TEMPLATE_NOT_EDITABLE);
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(billList.getEntityId()); // 多实体导入模板表单id
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(pkId);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the edit form also reaches closedCallBack, which refreshes the list.
            parameter.setCloseCallBack(new CloseCallBack(this, "viewtemplate"));
            getView().showForm(parameter);
        } else if (HRStringUtils.equals(evt.getFieldName(), FIELD_TEMPORARYFIELD)) {
            BillList billlist = (BillList)evt.getSource();
            // The row is reloaded by the selected primary key. Each attachment whose decoded
            // address is not empty starts its own download.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue(), billlist.getEntityType());
            DynamicObjectCollection attachments = row.getDynamicObjectCollection(FIELD_ATTACHMENTFIELD);
            attachments.forEach(attach -> {
                DynamicObject attachment = attach.getDynamicObject(FIELD_BASEDATA_ID);
                String url = attachment.getString(FIELD_URL);
                url = getDecodeUrl(url);
                if (HRStringUtils.isNotEmpty(url)) {
                    getView().download(UrlService.getAttachmentFullUrl(url));
                }
            });
        }
    }

    /**
     * 解码附件地址，并截取path参数后的路径
     */
    private  String getDecodeUrl(String url){
        // Only addresses containing path= are decoded as UTF-8 and cut at a fixed offset from
        // where path=/ starts; other addresses are returned unchanged. If decoding throws, the
        // error is logged and the undecoded address is returned.
        if (HRStringUtils.isNotEmpty(url) && url.contains(URL_PATH)) {         
            try {
                url = URLDecoder.decode(url,"UTF-8");
                url = url.substring(url.indexOf("path=/") + NUMBER_SEVEN);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("downLoad url decode error");
            }   
        }
        return url;
    }
  
}
