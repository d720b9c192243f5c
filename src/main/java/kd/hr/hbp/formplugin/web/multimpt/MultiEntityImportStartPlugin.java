/*
 * Backs the start page of a multi-entity Excel import, where the user uploads a file, has it
 * checked and then starts the import. On upload, `checkExcel` streams the workbook through a row
 * handler: row 0 of each sheet is checked for entity identity and permission, row 2 against the
 * must-input fields of an import template, and data rows are counted. `templateNumber` is written
 * while row 0 is handled and read while row 2 is handled, so it relies on rows arriving in order
 * within each sheet. The OK button opens `hrcs_multientityimporting` in place of this page,
 * passing the uploaded file URL and the caller's parameters. The import plugin class comes from
 * `getImportPlugin`, which reads the form's custom parameters.
 */
package kd.hr.hbp.formplugin.web.multimpt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

import org.xml.sax.SAXException;

/**
 * 多对象导入 开始界面
 */
public class MultiEntityImportStartPlugin extends HRDynamicFormBasePlugin implements UploadListener {
    /**
     * Logs unexpected failures while reading the uploaded workbook, so the user only sees a
     * generic template error.
     */
    private static final Log log = LogFactory.getLog(MultiEntityImportStartPlugin.class);
    /**
     * Template number taken from the third '#'-separated part of a sheet's row 0, or empty when
     * there is no third part. `checkImportField` uses it for the same sheet's row 2, and `DDM_`
     * sheets never change it.
     */
    private String templateNumber = "";

    @Override
    public void initialize() {
        // The upload button is an `Image` control, so file uploads arrive through the
        // `UploadListener` callback `upload` rather than through `click`.
        this.addClickListeners("btnok", "btndownload", "btnresetfile");
        Image uploadButton = this.getControl("btnupload");
        uploadButton.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Each radio field is hidden only when the caller passed an explicit false; a missing
        // parameter leaves it visible.
        Boolean radiofield1 = (Boolean) this.getView().getFormShowParameter().getCustomParam("radiofield1");
        Boolean radiofield2 = (Boolean) this.getView().getFormShowParameter().getCustomParam("radiofield2");
        if (radiofield1 != null && !radiofield1) {
            this.getView().setVisible(false, "radiofield1");
        }
        if (radiofield2 != null && !radiofield2) {
            this.getView().setVisible(false, "radiofield2");
        }
    }

    /**
     * @param eventObject 事件参数
     */
    public void afterCreateNewData(EventObject eventObject) {
        // The file panel stays hidden until `upload` accepts a workbook, and then it replaces the
        // upload panel.
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String appId = (String) showParam.getCustomParam("ServiceAppId");
        String checkRightAppId = (String) showParam.getCustomParam("CheckRightAppId");
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        String listName = (String) showParam.getCustomParam("ListName");

        Label title = this.getControl("title");
        // For English, the title gets two leading non-breaking spaces; other languages show the
        // list name unchanged.
        if (Lang.en_US == RequestContext.get().getLang()) {
            title.setText("&nbsp;&nbsp;" + listName);
        } else {
            title.setText(listName);
        }

        String pluginName = this.getImportPlugin(showParam);

        this.init(appId, checkRightAppId, listName, billFormId, pluginName);
    }

    /**
     * Works out the default import type and which controls to lock. A `BatchImportPlugin` can
     * supply both, but only after `setContext` has been called on it. Any other plugin type is
     * instantiated but not consulted.
     */
    private void init(String appId, String checkRightAppId, String listName, String billFormId,
            String pluginName) {
        // Stays empty unless the plugin supplies its own default lock list.
        List<String> lockKeys = new ArrayList<>(0);// 需要被锁定的字段
        String importType = "new";
        if (HRStringUtils.isNotEmpty(pluginName)) {// 应用方定义了 ImportPlugin
            try {
                // Uses the no-argument constructor through reflection. A missing class or failed
                // construction becomes a `KDBizException` carrying the original message.
                IImportDataPlugin plugin = (IImportDataPlugin) Class.forName(pluginName).newInstance();
                if (plugin instanceof BatchImportPlugin) {
                    // 需要从 Plugin 中获取到 defaultLockUIs，所以在获取前先调用下
                    ((BatchImportPlugin) plugin).setContext(RequestContext.get(),
                            new ImportContext(getView(), null, appId, checkRightAppId, listName, billFormId, null, null),
                            null);
                    lockKeys = ((BatchImportPlugin) plugin).getDefaultLockUIs();
                    String pluginImportType = ((BatchImportPlugin) plugin).getDefaultImportType();
                    if (HRStringUtils.isNotEmpty(pluginImportType)) {
                        importType = pluginImportType;
                    }
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
                throw new KDBizException(ex.getMessage());
            }
        }

        // 根据参数，初始化控件的锁定
        if ("new".equals(importType) && !lockKeys.contains("keyfields")) {// 存在性判断字段在这里
            lockKeys.add("keyfields");
        }

        this.getView().setEnable(false, lockKeys.toArray(new String[0]));
        // 初始化数据
        this.getModel().setValue("importtype", importType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String propertyName = propertyChangedArgs.getProperty().getName();
        if ("importtype".equalsIgnoreCase(propertyName)) {
            this.getView().setEnable(
                    !"new".equalsIgnoreCase((String) propertyChangedArgs.getChangeSet()[0].getNewValue()),
                    "keyfields");
            String importtype = (String) this.getModel().getValue(propertyName);
            if (StringUtils.equals("new", importtype)) {
                this.getModel().setValue("keyfields", null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btnok":
                importData();
                break;
            case "btndownload": // 下载按钮
                // Downloading a template needs `BillFormId`; the plugin name is resolved the same
                // way as for the import itself.
                FormShowParameter currShowParameter = this.getView().getFormShowParameter();
                String billFormId = (String) currShowParameter.getCustomParam("BillFormId");
                String importPlugin = getImportPlugin(currShowParameter);

                if (StringUtils.isBlank(billFormId)) {
                    this.getView()
                            .showMessage(ResManager.loadKDString("不支持的类型", "MultiEntityImportStartPlugin_1",
                                    "hrmp-hbp-formplugin"));
                    return;
                }
                // Opens the template-download dialog as a modal. It passes the bill form, the bill
                // type, the plugin and the template type `IMPT`.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_dlmultientitytmpl");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("BillTypeId", currShowParameter.getCustomParam("BillTypeId"));
                showParameter.setCustomParam("ImportPlugin", importPlugin);
                showParameter.setCustomParam("TemplateType", "IMPT");
                this.getView().showForm(showParameter);
                break;
            case "btnresetfile":// 重选文件
                // Clearing `filepath` means `importData` rejects OK until a new file is uploaded.
                // The panel swap lets the user pick a file again.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, "filepanel");
                this.getView().setVisible(Boolean.TRUE, "uploadpanel");
                break;
            default:
                break;
        }
    }

    /**
     * `filepath` is set only by a successful `upload`. A blank value therefore means no accepted
     * file yet, and the import stops with a notification.
     */
    private void importData() {
        String url = (String) this.getModel().getValue("filepath");
        if (StringUtils.isBlank(url)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。",
                            "MultiEntityImportStartPlugin_2", "hrmp-hbp-formplugin"));
            return;
        }

        this.importData(url);
    }

    /**
     * Collects everything the importing page needs into one custom-parameter map. It includes the
     * save operation of the main entity's operations, looked up through the form's entity type id.
     */
    private void importData(String url) {
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        String billFormId = (String) showParam.getCustomParam("BillFormId");
        String listName = (String) showParam.getCustomParam("ListName");
        // The service app id comes from the show parameter's own `getServiceAppId`, not from the
        // `ServiceAppId` custom parameter that `afterCreateNewData` reads.
        String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
        String checkRightAppId = (String) showParam.getCustomParam("CheckRightAppId");
        // 主对象
        Operations ops =
                EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
        // 导入后台执行
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_multientityimporting");
        // The importing page replaces this one in the current form. It inherits this page's parent
        // page id and close callback, so whoever opened the start page still gets the callback
        // when importing ends.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

        Map<String, Object> params = new HashMap<>();
        String importType = (String) this.getModel().getValue("importtype");
        // 导入方式
        params.put("Type", importType);
        // 操作功能插件地址
        params.put("oppluginPath", this.getView().getFormShowParameter().getCustomParam("oppluginPath"));
        params.put("ServiceAppId", serviceAppId);
        params.put("CheckRightAppId", checkRightAppId);
        // 主对象
        params.put("BillFormId", billFormId);
        params.put("ListName", listName);
        params.put("OpSave", ops.getSave());
        // 文件地址
        params.put("Url", url);
        // ImportPlugin 参数可以由应用方给出。
        params.put("ImportPlugin", getImportPlugin(showParam));
        // 操作标识
        params.put("OperateKey", showParam.getCustomParam("OperateKey"));
        params.put("radiofield", showParam.getCustomParam("radiofield"));
        params.put("radiofield1", showParam.getCustomParam("radiofield1"));
        params.put("radiofield2", showParam.getCustomParam("radiofield2"));
        params.put("customParams", showParam.getCustomParam("customParams"));
        showParameter.setCustomParams(params);
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack((view.getFormShowParameter().getCloseCallBack()));
        // 导入并展示导入步骤、导入结果
        view.showForm(showParameter);
    }

    /**
     * An explicit, non-blank `ImportPlugin` parameter wins. Otherwise the first entry of the
     * `plugins` list whose `Enabled` is `Boolean.TRUE` gives the class name; for example, entries
     * [{Enabled:false}, {Enabled:true, ClassName:X}] yield X. With no match, the original blank
     * value is returned.
     */
    private String getImportPlugin(FormShowParameter showParam) {
        String pluginName = (String) showParam.getCustomParam("ImportPlugin");
        if (StringUtils.isBlank(pluginName)) {
            @SuppressWarnings("unchecked") List<Map<String, Object>> plugins = (List<Map<String, Object>>) showParam
                    .getCustomParam("plugins");
            if (plugins != null) {
                for (Map<String, Object> plugin : plugins) {
                    if (Boolean.TRUE.equals(plugin.get("Enabled"))) {
                        return (String) plugin.get("ClassName");
                    }
                }
            }
        }
        return pluginName;
    }

    /**
     * 上传附件后触发的事件
     *
     * @param evt 上传事件
     */
    public void upload(UploadEvent evt) {
        // 获取当前上传的附件url
        Object[] urls = evt.getUrls();
        // An upload event without URLs is ignored, and the panels are left as they were.
        if (urls.length == 0) {
            return;
        }

        IFormView view = this.getView();
        // Only the first uploaded file is checked and kept.
        String url = (String) urls[0];
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Try-with-resources closes the attachment stream whether the check passes or throws.
        try (InputStream in = service.getInputStream(url)) {
            // 检查 Excel 文件是否符合模板标准
            List<Integer> dataIndexes = new ArrayList<>();// 正文中有数据的行的行号
            this.checkExcel(in, dataIndexes);

            int validRowCount = dataIndexes.size();
            // A template with valid headers but no non-empty rows after row 3 (up to row 20) is
            // refused. `filepath` stays unset in that case, so OK remains blocked.
            if (validRowCount <= 0) {// 表头之下没有数据
                view.showMessage(ResManager.loadKDString("未解析到有效数据。", "MultiEntityImportStartPlugin_5", "hrmp-hbp-formplugin"),
                        ResManager.loadKDString("请录入数据后再试。", "MultiEntityImportStartPlugin_6", "hrmp-hbp-formplugin"),
                        MessageTypes.Default);
                return;
            }

        } catch (KDBizException kdBizException) {
            view.showErrorNotification(kdBizException.getMessage());
            return;
        } catch (Throwable throwable) {
            log.error(throwable);
            view.showMessage(getExcelTempErr(), ResManager.loadKDString("详情请查日志分析。", "MultiEntityImportStartPlugin_7",
                    "hrmp-hbp-formplugin"), MessageTypes.Default);
            return;
        }

        // Reached only when the checks pass. The file name shown is the part of the URL after the
        // last '/'; for example, `.../tmp/data.xlsx` gives `data.xlsx`.
        view.setVisible(Boolean.TRUE, "filepanel");
        view.setVisible(Boolean.FALSE, "uploadpanel");
        IDataModel model = this.getModel();
        model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        model.setValue("filepath", url);
    }

    /**
     * Reads the whole workbook with a SAX-style handler. Only row 0 and row 2 are validated, rows
     * 1 and 3 are ignored, and data rows are collected only from rows 4 to 20. At most 17 rows can
     * be counted, which is enough to tell whether the sheet has any data.
     */
    private void checkExcel(InputStream in, List<Integer> dataIndexes) throws Exception {
        // 只校验导入模板Sheet的第0行、第2行，并统计第4~20行中的数据行
        new ExcelReader().read(in, new SheetHandler() {
            @Override
            public void handleRow(ParsedRow row) {
                // 跳过 DDM_ 的 Sheet；超出 20 行就不用再校验了
                if (row.getSheetName().contains("DDM_") || row.getRowNum() > 20) {
                    return;
                }

                // The sheet check must run first, because it sets `templateNumber` and rejects
                // malformed headers before the permission check parses the same cell.
                if (row.getRowNum() == 0) {
                    // 第一行：实体标识及模板编码
                    checkSubEntityName(row);
                    checkEntitySpecificPerm(row);
                } else if (row.getRowNum() == 2) {
                    // 第三行：字段属性
                    checkImportField(row);
                } else if (row.getRowNum() > 3 && !row.isEmpty()) {
                    dataIndexes.add(row.getRowNum());
                }
            }

            @Override
            public void endDocument() throws SAXException {
                super.endDocument();
                // Clears the reader's interrupt flag once the document ends.
                setInterrupt(false);
            }
        });
    }

    /**
     * Splits the row-0 identifier on '#' and applies the same format rule as `checkSubEntityName`.
     * When there are more than two parts, the second part is taken as an entity number. The
     * current user must then hold the fixed permission item on that entity, in the entity's app;
     * otherwise the error names the sheet.
     */
    private void checkEntitySpecificPerm(SheetHandler.ParsedRow row) {
        String sheetName = row.getSheetName();
        // Excel 导入时格式校验。
        String entityName = StringUtils.isEmpty(row.get(0)) ? row.get(1) : row.get(0);
        String[] split = entityName.split("#");
        if (split.length < 2 || !split[0].contains(sheetName)) {
            throw new KDBizException(getExcelTempErr());
        }
        if (split.length > 2) {
            String entityNumber = split[1];
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entityNumber);
            // 校验“修改”操作的功能权限
            if (!PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), mainEntity.getAppId(),
                    entityNumber, "4715a0df000000ac")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("您没有“%s”的“修改”操作的功能权限。",
                                "MultiEntityImportStartPlugin_10", "hrmp-hbp-formplugin"),
                        sheetName));
            }
        }
    }

    /**
     * Checks that row 0 matches its sheet. Splitting on '#' must give at least two parts, and the
     * first part must contain the sheet name. For example, sheet "AdminOrg" with
     * "AdminOrg_DD#E#T1" passes and sets `templateNumber` to "T1"; "Org#E" on sheet "AdminOrg"
     * fails.
     */
    private void checkSubEntityName(SheetHandler.ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityName = StringUtils.isEmpty(row.get(0)) ? row.get(1) : row.get(0);

        // AdminOrg#a0257dfd+到此+5639
        // AdminOrg_DD#a0257dfd+到此+5639

        String[] split = entityName.split("#");
        if (split.length < 2 || !split[0].contains(sheetName)) {
            throw new KDBizException(getExcelTempErr());
        }

        templateNumber = split.length > 2 ? split[2] : "";
        // An optional fourth part is a multi-entity template number. If no
        // `hrcs_multientityimptmpl` record has that number, the upload stops with a message
        // pointing at row 0.
        if (split.length > 3) {
            String multiTemplateNumber = split[3];
            DynamicObject multiTemplateInfo =
                    new HRBaseServiceHelper("hrcs_multientityimptmpl").queryOne(
                            "mainentitytmpl,id,assocentitytmplentry.assocentitytmpl,assocentitytmplentry.entityuniqueval,mainentityuniqueval",
                            new QFilter[]{new QFilter("number", "=", multiTemplateNumber)});
            if (multiTemplateInfo == null) {
                throw new KDBizException(
                        ResManager.loadKDString("根据模板编码未找到导入模板，请检查Excel中第一行的模板编码在系统中是否存在。",
                                "MultiEntityImportStartPlugin_9", "hrmp-hbp-formplugin"));
            }
        }
    }

    /**
     * One shared message for every header-format failure, used by the row checks and by `upload`'s
     * generic error path.
     */
    private String getExcelTempErr() {
        return ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
                "MultiEntityImportStartPlugin_4", "hrmp-hbp-formplugin");
    }

    /**
     * Loads the import template numbered `templateNumber`. If none exists, the workbook counts as
     * malformed. Otherwise every must-input tree entry has to appear among row 2's cell values,
     * and the first missing one throws. That exception stops the `forEach` and the whole read.
     */
    private void checkImportField(SheetHandler.ParsedRow row) {
        // 校验逻辑:必录字段需要包含在模板的导入字段中，才可以导入
        DynamicObject isMustImportField = BusinessDataServiceHelper.loadSingle("bos_importtemplate",
                "treeentryentity,treeentryentity.entitynumber,treeentryentity.ismustinput,treeentryentity.importprop",
                new QFilter[]{new QFilter("number", "=", templateNumber)});


        if (Objects.nonNull(isMustImportField)) {
            isMustImportField.getDynamicObjectCollection("treeentryentity").stream()
                    .filter(object -> object.getBoolean("ismustinput"))
                    .forEach(mustInputField -> {
                        // The map goes from column index to cell text, so `containsValue` searches
                        // every column of the field row.
                        Map<Integer, String> data = row.getData();
                        String entitynumber = mustInputField.getString("entitynumber");
                        // Five header spellings are accepted. For `entitynumber` "a.b" and
                        // `importprop` "name" they are "a.b", "a.b.name", "a.b." followed by the
                        // current language code, "a.b.person.name" and "a_b", where only the first
                        // '.' becomes '_'.
                        if (!data.containsValue(entitynumber) && !data.containsValue(entitynumber + "." + mustInputField.getString("importprop"))
                                && !data.containsValue(entitynumber + "." + Lang.get().toString()) && !data.containsValue(entitynumber + "." + "person" + "." + mustInputField.getString("importprop")) && !data.containsValue(entitynumber.replaceFirst("\\.","_"))) {
                            throw new KDBizException(
                                    String.format(Locale.ROOT,
                                            ResManager.loadKDString(
                                                    "模板中未找到必录字段：%s，请上传正确格式的数据模板。",
                                                    "MultiEntityImportStartPlugin_8", "hrmp-hbp-formplugin"), mustInputField.getString("entitynumber")));
                        }
                    });
        } else {
            throw new KDBizException(getExcelTempErr());
        }
    }
}
