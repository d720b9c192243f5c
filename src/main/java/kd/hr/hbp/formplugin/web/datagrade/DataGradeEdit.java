/*
 * Loads, edits and stores a data-grade decision table on a bill form. It keeps three things in
 * step: a decision-table control, three page-cache JSON strings, and the model's datagradeparam
 * field. On bind, the stored table is pushed to the control as editable or read-only, and its rule
 * rows and default value are cached apart. The configuration modal's returned head is merged with
 * the cached parts by compareValue and compareDefValue. Before save, submit, change-confirm and
 * close, the parts are recombined and written back to the model; afterDoOperation then locks or
 * unlocks the control according to each operation's result.
 */
package kd.hr.hbp.formplugin.web.datagrade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.datagrade.control.DataGradeDecisionTable;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.datagrade.ConditionValueVO;
import kd.hr.hbp.common.datagrade.DataGradeTableVO;
import kd.hr.hbp.common.datagrade.DefValue;
import kd.hr.hbp.common.datagrade.DefaultResult;
import kd.hr.hbp.common.datagrade.EntryVO;
import kd.hr.hbp.common.datagrade.ParamVO;
import kd.hr.hbp.common.datagrade.ParamValue;
import kd.hr.hbp.common.datagrade.ResultValue;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 类描述:数据分级编辑界面插件
 *
 */
public class DataGradeEdit extends HRDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(DataGradeEdit.class);
    /**
     * 编码校验正则
     */
    private static final String NUMBER_CHECK_REP = "^[A-Za-z0-9 +\\-/\\\\*(){}\\[\\]=<>@!`#$|%^&'\"~_:;.,?]+$";
    /**
     * Compiled once from the pattern above. It accepts one or more ASCII letters, digits, spaces
     * and the listed punctuation and nothing else, so "AB-01" matches while a code holding a
     * Chinese character, or an empty code, fails.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER_CHECK_REP);

    /**
     * 参数配置按钮
     */
    private static final String CONFIGURATION_BTN = "configurationbtn";
    /**
     * 模拟运算按钮
     */
    private static final String ANALOG_OPERATION_BTN = "analogoperationbtn";
    /**
     * 参数配置页面返回数据key
     */
    private static final String CONFIG_CALLBACK_KEY = "configCallbackKey";
    /**
     * Key of the placeholder container shown instead of the decision table; every branch in this
     * class that shows one of the two hides the other.
     */
    private static final String CONTROL_EMPTY_FLEX = "emptyflex";

    /**
     * Page-cache key for the whole table JSON, parsed by the click, close, callback and
     * pre-operation handlers. This class reads it but never puts it, and its absence is what the
     * handlers treat as no table configured.
     */
    public static final String DATAGRADEDECISIONTABLEAP_ALLVALUE = "datagradedecisiontableap#$_allvalue";

    /**
     * Page-cache key for the JSON list of rule rows (ParamValue), written in beforeBindData and
     * again after a configuration merge in closedCallBack.
     */
    public static final String DATAGRADEDECISIONTABLEAP_VALUE = "datagradedecisiontableap#$_value";

    /**
     * Page-cache key for the JSON default-value object, cached apart from the rows so each part
     * can be replaced on its own.
     */
    public static final String DATAGRADEDECISIONTABLEAP_DEFVALUE = "datagradedecisiontableap#$_defvalue";

    /**
     * 监听
     *
     */
    @Override
    public void registerListener(EventObject eventObject) {
        // Both buttons are registered so click() receives them; like every handler here, any
        // exception is logged and swallowed rather than passed on to the framework.
        try {
            super.registerListener(eventObject);
            this.addClickListeners(new String[]{CONFIGURATION_BTN, ANALOG_OPERATION_BTN});
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 绑定数据前事件
     *
     */
    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            // The pkId decides the branch. An existing record loads its own stored table;
            // otherwise a currentDataId custom parameter can name a record to load from; with
            // neither, the placeholder is shown.
            BillShowParameter baseShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object currentDataId = getView().getFormShowParameter().getCustomParam("currentDataId");
            Long id;
            String idStr;
            // 空数据则默认不可见
            if (baseShowParameter.getPkId() != null) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"datagradedecisiontableap"});
                this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_EMPTY_FLEX});
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(this.getView().getModel().getDataEntityType().getName());
                // The pkId may come as text or as a Long; a string such as "123" is parsed to
                // 123L, anything else is cast directly.
                if (baseShowParameter.getPkId() instanceof String) {
                    idStr = (String) baseShowParameter.getPkId();
                    id = Long.parseLong(idStr);
                } else {
                    id = (Long) baseShowParameter.getPkId();
                }
                // Only the datagradeparam property is queried, and it holds the full table as one
                // JSON string.
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOriginalOne("datagradeparam", id);
                String datagradeparam = dynamicObject.getString("datagradeparam");
                DataGradeDecisionTable dataGradeDecisionTable =
                        (DataGradeDecisionTable) this.getView().getControl("datagradedecisiontableap");
                try {
                    DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(datagradeparam, DataGradeTableVO.class);
                    BillOperationStatus billStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
                    // Edit and add-new bill states make the control editable; any other state
                    // renders it read-only.
                    if (billStatus.equals(BillOperationStatus.EDIT) || billStatus.equals(BillOperationStatus.ADDNEW)) {
                        dataGradeTableVO.setBillStatus("edit");
                    } else {
                        dataGradeTableVO.setBillStatus("view");
                    }
                    dataGradeDecisionTable.updateControlData(HRJSONUtils.toString(dataGradeTableVO));
                    // The rows and default value are cached after the control update so later
                    // handlers can rebuild the table without reading the control.
                    this.getPageCache().put(DATAGRADEDECISIONTABLEAP_VALUE, HRJSONUtils.toString(dataGradeTableVO.getValue()));
                    this.getPageCache().put(DATAGRADEDECISIONTABLEAP_DEFVALUE, HRJSONUtils.toString(dataGradeTableVO.getDefValue()));
                } catch (IOException ioException) {
                    // A JSON parse failure is only logged; the control keeps its previous data and
                    // the two cache keys stay unset.
                    LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.beforeBindData{}", ioException.getMessage());
                }

            } else {
                if (!Objects.isNull(currentDataId)) {
                    // 展示参数配置结果
                    this.getView().setVisible(Boolean.TRUE, new String[]{"datagradedecisiontableap"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_EMPTY_FLEX});
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(this.getView().getModel().getDataEntityType().getName());
                    // The table is read from the record whose id came in the currentDataId
                    // parameter, and it is always opened editable here, whatever the bill status.
                    DynamicObject dynamicObject = hrBaseServiceHelper.queryOriginalOne("datagradeparam", currentDataId);
                    String datagradeparam = dynamicObject.getString("datagradeparam");
                    DataGradeDecisionTable dataGradeDecisionTable =
                            (DataGradeDecisionTable) this.getView().getControl("datagradedecisiontableap");
                    try {
                        DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(datagradeparam, DataGradeTableVO.class);
                        dataGradeTableVO.setBillStatus("edit");
                        this.getPageCache().put(DATAGRADEDECISIONTABLEAP_VALUE, HRJSONUtils.toString(dataGradeTableVO.getValue()));
                        this.getPageCache().put(DATAGRADEDECISIONTABLEAP_DEFVALUE, HRJSONUtils.toString(dataGradeTableVO.getDefValue()));
                        dataGradeDecisionTable.updateControlData(HRJSONUtils.toString(dataGradeTableVO));
                    } catch (IOException ioException) {
                        LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.beforeBindData:{}", ioException.getMessage());
                    }
                } else {
                    // Nothing to load, so the empty placeholder takes the table's place.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"datagradedecisiontableap"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_EMPTY_FLEX});
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 单据操作之后，走此方法
     *
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try {
            super.afterDoOperation(afterDoOperationEventArgs);
            DataGradeDecisionTable dataGradeDecisionTable =
                    (DataGradeDecisionTable) this.getView().getControl("datagradedecisiontableap");
            // The source is cast to FormOperate to read the operate key, which picks the status
            // update that applies.
            FormOperate fo = (FormOperate) afterDoOperationEventArgs.getSource();
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            //获取页面来源参数
            String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
            LOGGER.info("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.afterDoOperation:" + fo.getOperateKey());
            //由已提交变成暂存后，设置要被控件状态变回编辑状态
            if ("unsubmit".equalsIgnoreCase(fo.getOperateKey()) || "unaudit".equalsIgnoreCase(fo.getOperateKey())) {
                dataGradeDecisionTable.updateBillStatus("edit");
            } else if ("submit".equalsIgnoreCase(fo.getOperateKey())) {
                if (operationResult.isSuccess()) {
                    dataGradeDecisionTable.updateBillStatus("view");
                }
            }

            String formId = this.getView().getModel().getDataEntityType().getName();

            // Save has three outcomes. A successful save on a page opened with fromPage "revise"
            // locks the table. Otherwise, if the form has no audit configured and the save
            // succeeded, the table locks when isStartLogHis() is true and stays editable when it
            // is false. A failed save, or a save on an audited form, leaves the status unchanged.
            if ("save".equalsIgnoreCase(fo.getOperateKey())) {
                //从修订页面保存成功
                if ("revise".equalsIgnoreCase(fromPage) && operationResult.isSuccess()) {
                    dataGradeDecisionTable.updateBillStatus("view");
                } else {
                    boolean audit = HRBaseDataConfigUtil.getAudit(formId);
                    //保存且提交,不含审批流
                    if (operationResult.isSuccess() && !audit) {
                        //判断是否需要历史记录
                        if (isStartLogHis()) {
                            LOGGER.info("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.afterDoOperation isStartLogHis:" + fo.getOperateKey());
                            dataGradeDecisionTable.updateBillStatus("view");
                        } else {
                            dataGradeDecisionTable.updateBillStatus("edit");
                        }
                    }
                }
            }
            // 版本变更确认操作成功后把控件状态变回浏览
            if ("confirmchangenoaudit".equalsIgnoreCase(fo.getOperateKey()) || "confirmchange".equalsIgnoreCase(fo.getOperateKey())) {
                if (operationResult.isSuccess()) {
                    dataGradeDecisionTable.updateBillStatus("view");
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 是否记录历史数据
     */
    private boolean isStartLogHis() {
        // 数据分级不需要停用操作记录历史数据，只要不是停用状态就会记录历史数据
        String enable = (String) this.getModel().getValue("enable");
        // True only when status equals "C" and enable is not "10". For example, status "C" with
        // enable "1" gives true, while status "C" with enable "10", or any other status, gives
        // false.
        String status = (String) this.getModel().getValue("status");
        return HRStringUtils.equals(status, "C") && !HRStringUtils.equals(enable, "10");
    }

    /**
     * 控件单击事件
     *
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            // The event source is the clicked control, and its key chooses which dialog opens.
            Control source = (Control) evt.getSource();
            // 点击参数配置按钮
            if (CONFIGURATION_BTN.equals(source.getKey())) {
                // Opens the parameter page as a modal, seeded with the cached full table, which is
                // null when none has been cached. The CloseCallBack with CONFIG_CALLBACK_KEY
                // routes its return data to closedCallBack.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hbp_datagradeparam");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, DataGradeEdit.CONFIG_CALLBACK_KEY));
                String allValueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_ALLVALUE);
                showParameter.setCustomParam("datagradeparam", allValueStr);
                this.getView().showForm(showParameter);
                return;
            }
            // 点击模拟运算按钮
            if (ANALOG_OPERATION_BTN.equals(source.getKey())) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hbp_dgsimulatecal");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                String allValueStr = (String) getPageCache().get(DATAGRADEDECISIONTABLEAP_ALLVALUE);
                String valueStr = (String) getPageCache().get(DATAGRADEDECISIONTABLEAP_VALUE);
                String defValueStr = (String) getPageCache().get(DATAGRADEDECISIONTABLEAP_DEFVALUE);

                // Simulation needs a cached full table; without one, only a tip is shown.
                if (!HRStringUtils.isEmpty(allValueStr)) {
                    try {
                        DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(allValueStr, DataGradeTableVO.class);
                        List<ParamValue> paramValue;
                        // Missing rows or a missing default value fall back to an empty list and a
                        // fresh DefValue, so the simulate page still receives a complete table.
                        if (HRStringUtils.isEmpty(valueStr)) {
                            paramValue = new ArrayList<>(10);
                        } else {
                            paramValue = HRJSONUtils.cast(valueStr, List.class, ParamValue.class);
                        }
                        DefValue defValue;
                        if (HRStringUtils.isEmpty(defValueStr)) {
                            defValue = new DefValue();
                        } else {
                            defValue = HRJSONUtils.cast(defValueStr, DefValue.class);
                        }
                        dataGradeTableVO.setValue(paramValue);
                        dataGradeTableVO.setDefValue(defValue);
                        // The simulate page gets the merged table as one JSON custom parameter. It
                        // has no close callback, so nothing done there comes back to this form.
                        showParameter.setCustomParam("datagradeparam", HRJSONUtils.toString(dataGradeTableVO));
                        this.getView().showForm(showParameter);
                    } catch (IOException e) {
                        LOGGER.error("simulate_cal_DataGradeTableVO_cast_error", e);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置参数再进行模拟运算。", "DataGradeEdit_0", "hrmp-hbp-formplugin", new Object[0]));
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }

    }

    /**
     * 关闭之前事件
     *
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        try {
            super.beforeClosed(beforeClosedEvent);
            //前端关闭页面的时候，获取决策表的所有内容并存入模型的决策表字段中
            String allValueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_ALLVALUE);
            if (allValueStr == null) {
                return;
            }
            try {
                DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(allValueStr, DataGradeTableVO.class);
                String valueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_VALUE);
                String defValueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_DEFVALUE);
                // Both the rows and the default value must be cached; if either is missing, the
                // model field is left untouched.
                if (valueStr == null || defValueStr == null) {
                    return;
                }
                List<ParamValue> paramValue = HRJSONUtils.cast(valueStr, List.class, ParamValue.class);
                DefValue defValue = HRJSONUtils.cast(defValueStr, DefValue.class);
                dataGradeTableVO.setDefValue(defValue);
                dataGradeTableVO.setValue(paramValue);
                // The stored copy carries the view status; beforeBindData resets the status from
                // the bill state when the record is loaded again.
                dataGradeTableVO.setBillStatus("view");
                this.getModel().setValue("datagradeparam", HRJSONUtils.toString(dataGradeTableVO));
                // Keeps uniquecode in step with the record after the table field has been written.
                setUniqueCode();
            } catch (IOException e) {
                LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.beforeClosed:{}", e.getMessage());
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 单据操作之前事件
     *
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            FormOperate fo = (FormOperate) args.getSource();
            //数据分级编辑界面编码校验
            if ("save".equalsIgnoreCase(fo.getOperateKey())
                    || "confirmchangenoaudit".equalsIgnoreCase(fo.getOperateKey())
                    || "confirmchange".equalsIgnoreCase(fo.getOperateKey())
                    || "submit".equalsIgnoreCase(fo.getOperateKey())) {
                String number = (String) this.getModel().getValue("number");
                if (!NUMBER_PATTERN.matcher(number).matches()) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码不允许包含特殊字符或中文字符。", "HRDataGradeValidator_0", "hrmp-hbp-opplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String allValueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_ALLVALUE);
                String valueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_VALUE);
                String defValueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_DEFVALUE);
                // A new record has a null or 0 key. Generating one here means setUniqueCode below
                // falls back to a real id instead of 0 when boid is unset.
                Long id = (Long) this.getModel().getDataEntity().getPkValue();
                if (Objects.isNull(id) || 0L == id) {
                    this.getModel().setValue("id", ORM.create().genLongId(getModel().getDataEntityType()));
                }
                // An empty cache part means the table was never bound or configured, so the
                // operation is refused.
                if (StringUtils.isEmpty(allValueStr) || StringUtils.isEmpty(valueStr) || StringUtils.isEmpty(defValueStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据分级表不能为空。", "DataGradeEdit_1", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                try {
                    DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(allValueStr, DataGradeTableVO.class);
                    List<ParamValue> paramValue = HRJSONUtils.cast(valueStr, List.class, ParamValue.class);
                    DefValue defValue = HRJSONUtils.cast(defValueStr, DefValue.class);
                    // A table with zero rule rows is refused with the same message as a missing
                    // table.
                    if (paramValue.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据分级表不能为空。", "DataGradeEdit_1", "hrmp-hbp-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    dataGradeTableVO.setDefValue(defValue);
                    dataGradeTableVO.setValue(paramValue);
                    dataGradeTableVO.setBillStatus("view");
                    // validateData returns an empty string when the table is acceptable and a
                    // message otherwise; the message is shown as given and the operation is
                    // cancelled.
                    String returnStr = dataGradeTableVO.validateData();
                    if (StringUtils.isEmpty(returnStr)) {
                        // Only a table that passed validation is written to the model, in view
                        // status, before the operation itself runs.
                        this.getModel().setValue("datagradeparam", HRJSONUtils.toString(dataGradeTableVO));
                        setUniqueCode();
                    } else {
                        this.getView().showTipNotification(returnStr);
                        args.setCancel(true);
                    }
                } catch (IOException e) {
                    LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.beforeDoOperation:{}", e.getMessage());
                    // Unlike the other handlers, a parse failure here also cancels the operation,
                    // so unparsed JSON never reaches the save.
                    args.setCancel(true);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 子页面关闭回调事件
     *
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionId = closedCallBackEvent.getActionId();
            // Only returns from the configuration modal are handled; callbacks from other child
            // pages are ignored.
            if (!DataGradeEdit.CONFIG_CALLBACK_KEY.equals(actionId)) {
                return;
            }
            String returnData = (String) closedCallBackEvent.getReturnData();
            // Non-empty return data is the new table definition JSON from the configuration page.
            if (!HRStringUtils.isEmpty(returnData)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"datagradedecisiontableap"});
                this.getView().setVisible(Boolean.FALSE, new String[]{CONTROL_EMPTY_FLEX});
                DataGradeDecisionTable dataGradeDecisionTable =
                        (DataGradeDecisionTable) this.getView().getControl("datagradedecisiontableap");
                String allValueStr = (String) getPageCache().get("datagradedecisiontableap#$_allvalue");
                // With no full table cached yet, the returned definition is shown as-is and
                // editable; nothing is merged and the row and default caches are left untouched.
                if (HRStringUtils.isEmpty(allValueStr)) {
                    try {
                        DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(returnData, DataGradeTableVO.class);
                        dataGradeTableVO.setBillStatus("edit");
                        dataGradeDecisionTable.updateControlData(HRJSONUtils.toString(dataGradeTableVO));
                    } catch (IOException e) {
                        LOGGER.error(e);
                    }
                } else {
                    try {
                        DataGradeTableVO dataGradeTableVO = HRJSONUtils.cast(returnData, DataGradeTableVO.class);
                        // With an existing table, the status follows the bill state, as in
                        // beforeBindData.
                        BillOperationStatus billStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
                        if (billStatus.equals(BillOperationStatus.EDIT) || billStatus.equals(BillOperationStatus.ADDNEW)) {
                            dataGradeTableVO.setBillStatus("edit");
                        } else {
                            dataGradeTableVO.setBillStatus("view");
                        }
                        String valueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_VALUE);
                        String defValueStr = getPageCache().get(DATAGRADEDECISIONTABLEAP_DEFVALUE);

                        // Cached rows are reconciled with the returned head, then written to both
                        // the table and the cache so save and simulate see the merged rows. With
                        // no cached rows, the returned table's own rows are kept.
                        if (!HRStringUtils.isEmpty(valueStr)) {
                            List<ParamValue> paramValue = HRJSONUtils.cast(valueStr, List.class, ParamValue.class);
                            compareValue(paramValue, dataGradeTableVO.getHead());
                            dataGradeTableVO.setValue(paramValue);
                            getPageCache().put(DATAGRADEDECISIONTABLEAP_VALUE, HRJSONUtils.toString(paramValue));
                        }

                        // The cached default value is reconciled against the same head's result
                        // columns and cached again; with none cached, the returned default stands.
                        if (!HRStringUtils.isEmpty(defValueStr)) {
                            DefValue defValue = HRJSONUtils.cast(defValueStr, DefValue.class);
                            compareDefValue(defValue.getDefaultValue(), dataGradeTableVO.getHead());
                            dataGradeTableVO.setDefValue(defValue);
                            getPageCache().put(DATAGRADEDECISIONTABLEAP_DEFVALUE, HRJSONUtils.toString(defValue));
                        }

                        dataGradeDecisionTable.updateControlData(HRJSONUtils.toString(dataGradeTableVO));
                    } catch (IOException e) {
                        LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeEdit.closedCallBack {}", e.getMessage());
                    }
                }
            } else if (getPageCache().get(DATAGRADEDECISIONTABLEAP_ALLVALUE) == null) {
                // 默认未保存过，则默认不可见
                this.getView().setVisible(Boolean.FALSE, new String[]{"datagradedecisiontableap"});
                // When the dialog closes without data and no full table was ever cached, the
                // placeholder stays in place of the table.
                this.getView().setVisible(Boolean.TRUE, new String[]{CONTROL_EMPTY_FLEX});
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 比较defValueList与newHead更新defValueList
     *
     */
    private void compareDefValue(List<DefaultResult> defaultResultList, ParamVO head) {
        // Reconciles the default results in place with the head's result columns: ids new to the
        // head get a blank DefaultResult, ids the head dropped are removed, and kept entries are
        // unchanged. For example, head ids [1, 2, 3] and defaults [2, 4] leave map keys {1, 3},
        // which are appended; then [2, 4] minus [1, 2, 3] leaves 4 to remove, giving 2, 1, 3.
        // Collectors.toMap throws IllegalStateException if the head repeats an id.
        List<EntryVO> newResult = head.getResult();
        // 结果列表id
        List<Long> newRIds = newResult.stream().map(EntryVO::getId).collect(Collectors.toList());
        // 新结果map key.id value.EntryVO
        Map<Long, EntryVO> newResultMap = newResult.stream().collect(Collectors.toMap(EntryVO::getId, Function.identity()));
        // 老结果id列表
        List<Long> oldRIds = defaultResultList.stream().map(DefaultResult::getId).collect(Collectors.toList());
        // 新结果id排除已有结果id，剩余的是新结果id
        newResultMap.keySet().removeAll(oldRIds);
        // 新结果id批量添加到默认值的结果vo集合中
        if (newResultMap.size() > 0) {
            // Each added entry copies basedatafield and propsName from its head column, using ""
            // for null, and starts with an empty value and basedata id; entries follow the map's
            // iteration order.
            for (Map.Entry<Long, EntryVO> longEntryVOEntry : newResultMap.entrySet()) {
                DefaultResult defaultResult = new DefaultResult();
                defaultResult.setId(longEntryVOEntry.getKey());
                defaultResult.setValue("");
                defaultResult.setBasedataId("");
                defaultResult.setBasedatafield(longEntryVOEntry.getValue().getBasedatafield() == null ? ""
                        : longEntryVOEntry.getValue().getBasedatafield());
                defaultResult.setPropsName(longEntryVOEntry.getValue().getPropsName() == null ? ""
                        : longEntryVOEntry.getValue().getPropsName());
                defaultResultList.add(defaultResult);
            }
        }
        // 将结果ids排除新的ids，剩余的即是需要从决策表中删除的结果行id
        oldRIds.removeAll(newRIds);
        // 将决策表中已删除的字段进行删除
        if (oldRIds.size() > 0) {
            // Removal runs after the additions; the appended ids came from the head, so they are
            // never in the removal set.
            defaultResultList.removeIf(defaultResult -> oldRIds.contains(defaultResult.getId()));
        }
    }

    /**
     * 比较valueList与newHead更新valueList
     *
     */
    private void compareValue(List<ParamValue> paramValue, ParamVO head) {
        // Reconciles each rule row's conditions and then its results with the new head, in place,
        // in two passes over the rows. Ids the head dropped are removed from a row. An entry whose
        // propsName differs from its head column, ignoring case, is cleared and takes the column's
        // new propsName and basedatafield.
        List<EntryVO> conditionListVO = head.getCondition();
        // 条件列表id
        List<Long> newCIds = conditionListVO.stream().map(EntryVO::getId).collect(Collectors.toList());
        // 新条件map key.id value.EntryVO
        Map<Long, EntryVO> newConditionMap = conditionListVO.stream().collect(Collectors.toMap(EntryVO::getId, Function.identity()));
        // The condition-id map is built once, before this loop. Each row's removeAll takes that
        // row's ids out of it for the rest of the loop, and whatever remains when a row is reached
        // is appended to that row.
        for (ParamValue value : paramValue) {
            List<ConditionValueVO> conditionList = value.getCondition();
            // 老条件id列表
            List<Long> oldCIds = conditionList.stream().map(ConditionValueVO::getId).collect(Collectors.toList());
            // 新条件id排除已有条件id，剩余的是新条件id
            newConditionMap.keySet().removeAll(oldCIds);
            // 新条件id批量添加到决策表的条件vo集合中
            if (newConditionMap.size() > 0) {
                for (Map.Entry<Long, EntryVO> longEntryVOEntry : newConditionMap.entrySet()) {
                    ConditionValueVO conditionValueVO = new ConditionValueVO();
                    conditionValueVO.setId(longEntryVOEntry.getKey());
                    // A new condition starts with compare "and", an empty value list, and the head
                    // column's basedatafield and propsName, using "" for null.
                    conditionValueVO.setCompare("and");
                    conditionValueVO.setValue(new ArrayList<>());
                    conditionValueVO.setBasedatafield(longEntryVOEntry.getValue().getBasedatafield() == null ? ""
                            : longEntryVOEntry.getValue().getBasedatafield());
                    conditionValueVO.setPropsName(longEntryVOEntry.getValue().getPropsName() == null ? ""
                            : longEntryVOEntry.getValue().getPropsName());
                    conditionList.add(conditionValueVO);
                }
            }
            // 将条件ids排除新的ids，剩余的即是需要从决策表中删除的条件行id
            oldCIds.removeAll(newCIds);
            // 将决策表中已删除的字段进行删除
            if (oldCIds.size() > 0) {
                // Drops conditions whose ids the head no longer lists, so a deleted condition
                // column disappears from the row.
                conditionList.removeIf(conditionValueVO -> oldCIds.contains(conditionValueVO.getId()));
            }
            // 对比条件行propsName,如果改变,清空配置数据
            for (ConditionValueVO conditionValueVO : conditionList) {
                for (EntryVO entryVO : conditionListVO) {
                    // Matches on id, then compares propsName ignoring case. A changed column
                    // resets the condition to "and" with no values, because the old values were
                    // chosen for a different field.
                    if (conditionValueVO.getId() == entryVO.getId() &&
                            !StringUtils.equalsIgnoreCase(conditionValueVO.getPropsName(), entryVO.getPropsName())) {
                        conditionValueVO.setCompare("and");
                        conditionValueVO.setValue(new ArrayList<>());
                        conditionValueVO.setBasedatafield(entryVO.getBasedatafield());
                        conditionValueVO.setPropsName(entryVO.getPropsName());
                    }
                }
            }
        }
        List<EntryVO> newResult = head.getResult();
        // 结果列表id
        List<Long> newRIds = newResult.stream().map(EntryVO::getId).collect(Collectors.toList());
        // 新结果map key.id value.EntryVO
        Map<Long, EntryVO> newResultMap = newResult.stream().collect(Collectors.toMap(EntryVO::getId, Function.identity()));
        // Results go through the same steps, using a result map built once before the loop and
        // shrunk by each row's ids as the loop goes.
        for (ParamValue value : paramValue) {
            List<ResultValue> oldResult = value.getResult();
            // 老结果id列表
            List<Long> oldRIds = oldResult.stream().map(ResultValue::getId).collect(Collectors.toList());
            // 新结果id排除已有结果id，剩余的是新结果id
            newResultMap.keySet().removeAll(oldRIds);
            // 新结果id批量添加到决策表的结果vo集合中
            if (newResultMap.size() > 0) {
                for (Map.Entry<Long, EntryVO> longEntryVOEntry : newResultMap.entrySet()) {
                    ResultValue resultValue = new ResultValue();
                    resultValue.setId(longEntryVOEntry.getKey());
                    // A new result cell starts with an empty value and basedata id, plus the
                    // column's basedatafield and propsName, using "" for null.
                    resultValue.setValue("");
                    resultValue.setBasedataId("");
                    resultValue.setBasedatafield(longEntryVOEntry.getValue().getBasedatafield() == null ? ""
                            : longEntryVOEntry.getValue().getBasedatafield());
                    resultValue.setPropsName(longEntryVOEntry.getValue().getPropsName() == null ? ""
                            : longEntryVOEntry.getValue().getPropsName());
                    oldResult.add(resultValue);
                }
            }
            // 将结果ids排除新的ids，继而是需要从决策表中删除的结果行id
            oldRIds.removeAll(newRIds);
            // 将决策表中已删除的字段进行删除
            if (oldRIds.size() > 0) {
                oldResult.removeIf(resultValue -> oldRIds.contains(resultValue.getId()));
            }
            // 对比结果行propsName,如果改变,清空配置数据
            for (ResultValue resultValue : oldResult) {
                for (EntryVO entryVO : newResult) {
                    // A result whose column propsName changed, ignoring case, has its value and
                    // basedata id cleared and takes the column's new propsName and basedatafield.
                    if (resultValue.getId() == entryVO.getId() &&
                            !StringUtils.equalsIgnoreCase(resultValue.getPropsName(), entryVO.getPropsName())) {
                        resultValue.setValue("");
                        resultValue.setPropsName(entryVO.getPropsName());
                        resultValue.setBasedataId("");
                        resultValue.setBasedatafield(entryVO.getBasedatafield());
                    }
                }
            }
        }
    }

    /**
     * 方法描述：设置唯一编码
     *
     */
    protected void setUniqueCode() {
        // uniquecode comes from boid, or from the record's primary key when boid is null or 0. For
        // example, boid 0 with key 1001 gives "1001", and boid 2002 gives "2002" whatever the key
        // is.
        Object uniqueCode = getModel().getValue("boid");
        if (Objects.isNull(uniqueCode) || "0".equals(String.valueOf(uniqueCode))) {
            uniqueCode = getModel().getDataEntity().getPkValue();
        }
        // The model is written only when the string differs from the current uniquecode, so a
        // repeated call leaves the model as it is.
        if (!String.valueOf(uniqueCode).equals(getModel().getValue("uniquecode"))) {
            this.getModel().setValue("uniquecode", String.valueOf(uniqueCode));
        }
    }
}
