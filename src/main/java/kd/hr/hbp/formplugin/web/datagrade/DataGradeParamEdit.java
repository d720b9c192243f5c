/*
 * Backs an entry form where a user defines the condition parameters and result parameters of a
 * data grade table, two grids of up to 10 and 5 rows. On bind it reads a JSON table description
 * from the form's custom parameter, fills both grids from its head and caches the raw JSON and a
 * serialized head as the baseline. Type changes switch which of a row's base-data and precision
 * cells can be edited, and deleting a row that the cached head already holds needs an extra
 * confirmation. The "donothing" operation validates the rows and hands the rebuilt table back to
 * the parent form as JSON. Closing first compares the rows with the baseline and asks before
 * discarding changes.
 */
package kd.hr.hbp.formplugin.web.datagrade;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.datagrade.DataGradeTableVO;
import kd.hr.hbp.common.datagrade.EntryVO;
import kd.hr.hbp.common.datagrade.ParamVO;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 标准取值参数定义
 */
public class DataGradeParamEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(DataGradeParamEdit.class);
    public static final String CONDITIONPARAM = "conditionparam";
    public static final String RESULTPARAM = "resultparam";
    public static final String CID = "cid";
    public static final String RID = "rid";
    private static final String CPARAMNAME = "cparamname";
    private static final String CBASEDATAFIELD = "cbasedatafield";
    private static final String CPARAMTYPE = "cparamtype";
    private static final String CPRECISION = "cprecision";
    private static final String RPARAMNAME = "rparamname";
    private static final String RBASEDATAFIELD = "rbasedatafield";
    private static final String RPARAMTYPE = "rparamtype";
    private static final String RPRECISION = "rprecision";
    /**
     * Stored codes of the parameter type cells; getPropname turns the same five codes into the
     * property names written into each EntryVO.
     */
    private static final String BASEDATA = "1";
    private static final String STR = "2";
    private static final String MATH = "3";
    private static final String MONEY = "4";
    private static final String DATE = "5";
    /**
     * Custom parameter key under which the opening form passes the table as a JSON string;
     * afterBindData reads it and keeps a copy in the page cache under "#$_head".
     */
    private static final String DATA_GRADE_PARAM = "datagradeparam";
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    /**
     * Passed unchanged to the base-data picker as its "extCloudId" custom parameter.
     */
    private static String SYS_CLOUD_ID = "83bfebc800000bac";
    /**
     * Set once the data has been returned or the user chose to leave without saving, so
     * beforeClosed stops comparing and the close goes ahead.
     */
    private boolean closeConfirmStatus = false;
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        try {
            String fieldKey = beforeF7SelectEvent.getProperty().getName();
            if(HRStringUtils.equals(fieldKey,CBASEDATAFIELD)) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setCaption(ResManager.loadKDString("基础资料列表", "DataGradeParamEdit_5", HRMP_HBP_FORMPLUGIN, new Object[0]));
                // Offers only base-form models, and of those only ones whose table name is not a
                // single blank.
                QFilter qFilter = new QFilter("modeltype","=","BaseFormModel");
                qFilter.and(new QFilter("tablename","!="," "));
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("extCloudId", SYS_CLOUD_ID);
            }
        }catch (Exception e){
            LOGGER.error("error_", e);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
       try {
           super.registerListener(eventObject);
           BasedataEdit control = (BasedataEdit) getView().getControl(CBASEDATAFIELD);
           control.addBeforeF7SelectListener(this);
       }catch (Exception e){
           LOGGER.error("error_", e);
       }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);
            String param = (String) this.getView().getFormShowParameter().getCustomParam(DATA_GRADE_PARAM);
            if (!StringUtils.isEmpty(param)) {
                try {
                    // The raw table stays cached so the delete checks can later tell which row ids
                    // came from the stored head.
                    getPageCache().put("#$_head", param);
                    DataGradeTableVO cast = HRJSONUtils.cast(param, DataGradeTableVO.class);
                    setEntryValue(cast);
                    // The baseline holds only the head, serialized the same way beforeClosed
                    // serializes the rebuilt rows, so an untouched form compares equal.
                    getPageCache().put("temp#$_head", HRJSONUtils.toString(cast.getHead()));
                    // Runs after setEntryValue so the enable rules act on the rows just loaded.
                    setAllEnable(cast);
                } catch (IOException ioException) {
                    DataGradeParamEdit.LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeParamEdit.afterBindData:{}", ioException.getMessage());
                }
            }
            else {
                try {
                    ParamVO paras = new ParamVO();
                    // An empty ParamVO as baseline means that closing a form which still has no
                    // rows compares equal and closes without a prompt.
                    getPageCache().put("temp#$_head", HRJSONUtils.toString(paras));
                } catch (IOException ioException) {
                    DataGradeParamEdit.LOGGER.error(ioException);
                }
                // With no table passed every row stays fully editable.
                setAllEnable(null);
            }
        }
        catch (Exception ex){
            LOGGER.error("error_", ex);
        }
    }

    /**
     * 设置字段的可编辑与不可编辑
     * @param cast
     */
    private void setAllEnable(DataGradeTableVO cast) {
        DynamicObjectCollection condition = this.getModel().getEntryEntity(CONDITIONPARAM);
        DynamicObjectCollection result = this.getModel().getEntryEntity(RESULTPARAM);
        // No table: each row is unlocked and its cells are set only by its type.
        if (cast == null) {
            for (int itr = 0; itr < condition.size(); itr++) {
                setCEnable(itr, condition.get(itr).getString(CPARAMTYPE), condition.get(itr), false);
            }
            for (int itr = 0; itr < result.size(); itr++) {
                setREnable(itr, result.get(itr).getString(RPARAMTYPE), result.get(itr), false);
            }
        } else {
            // A table without a head leaves the grids' enable state as the form has it.
            if (cast.getHead() == null) {
                return;
            }
            ParamVO head = cast.getHead();
            for (int itr = 0; itr < condition.size(); itr++) {
                boolean con = false;
                for (EntryVO entryVO : head.getCondition()) {
                    // A row is locked only when its id matches an entry of the head and the
                    // table's bill status is "edit"; for example row id 42 found in the head under
                    // status "view" stays editable.
                    if (condition.get(itr).getLong(CID) == entryVO.getId() && HRStringUtils.equals(cast.getBillStatus(),"edit")) {
                        setCEnable(itr, condition.get(itr).getString(CPARAMTYPE), condition.get(itr),true);
                        con = true;
                        break;
                    }
                }
                // Rows not matched, such as rows added on this form, keep an editable type cell.
                if (!con)
                    setCEnable(itr, condition.get(itr).getString(CPARAMTYPE), condition.get(itr),false);
            }
            for (int itr = 0; itr < result.size(); itr++) {
                boolean con = false;
                for (EntryVO entryVO : head.getResult()) {
                    if (result.get(itr).getLong(RID) == entryVO.getId() && HRStringUtils.equals(cast.getBillStatus(),"edit")) {
                        setREnable(itr, result.get(itr).getString(RPARAMTYPE), result.get(itr),true);
                        con = true;
                        break;
                    }
                }
                if (!con)
                    setREnable(itr, result.get(itr).getString(RPARAMTYPE), result.get(itr), false);
            }
        }
    }
    /**
     * Loads the head's condition and result entries into the two grids; each addRow array lists
     * its values in the same order as the addField calls above it, and a null table or head loads
     * nothing.
     */
    private void setEntryValue(DataGradeTableVO dataGradeTableVO) {
        if(Objects.isNull(dataGradeTableVO))
            return;
        ParamVO head = dataGradeTableVO.getHead();
        if(Objects.isNull(head))
            return;
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<EntryVO> condition = head.getCondition();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(CID);
        vs.addField(CPARAMNAME);
        vs.addField(CBASEDATAFIELD);
        vs.addField(CPARAMTYPE);
        vs.addField(CPRECISION);
        // Iterating a null condition list throws, which the catch in afterBindData logs, and the
        // result grid is then not filled.
        for (EntryVO entryVO : condition) {
            vs.addRow(new Object[]{entryVO.getId(), entryVO.getName(), entryVO.getBasedatafield(), entryVO.getParamType(), entryVO.getPrecision()});
        }
        // Both grids are created in batch between beginInit and endInit, so loading is done as
        // form initialization and not as row-by-row edits.
        model.beginInit();
        model.batchCreateNewEntryRow(CONDITIONPARAM, vs);
        model.endInit();
        // The grid is refreshed so that the created rows appear on the page.
        this.getView().updateView(CONDITIONPARAM);
        TableValueSetter rvs = new TableValueSetter();
        rvs.addField(RID);
        rvs.addField(RPARAMNAME);
        rvs.addField(RBASEDATAFIELD);
        rvs.addField(RPARAMTYPE);
        rvs.addField(RPRECISION);
        List<EntryVO> result = head.getResult();
        for (EntryVO entryVO : result) {
            rvs.addRow(new Object[]{entryVO.getId(), entryVO.getName(), entryVO.getBasedatafield(), entryVO.getParamType(), entryVO.getPrecision()});
        }
        model.beginInit();
        model.batchCreateNewEntryRow(RESULTPARAM, rvs);
        model.endInit();
        this.getView().updateView(RESULTPARAM);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        try {
            // After a successful return or a confirmed exit the check is skipped, otherwise the
            // close triggered by the confirm would ask again.
            if (closeConfirmStatus) {
                return;
            }
            // Baseline written in afterBindData; a missing entry gives null, which differs from
            // any serialized ParamVO.
            String old = (String) this.getPageCache().get("temp#$_head");
            ParamVO paras = new ParamVO();
            DynamicObjectCollection conditionDys = this.getModel().getEntryEntity(CONDITIONPARAM);
            if (!conditionDys.isEmpty()) {
                List<EntryVO> entryVOList = Lists.newArrayListWithExpectedSize(conditionDys.size());
                for (int itr = 0; itr < conditionDys.size(); itr++) {
                    DynamicObject dynamicObject = (DynamicObject) conditionDys.get(itr);
                    String name = (String) dynamicObject.get(CPARAMNAME) == null ? "" : (String) dynamicObject.get(CPARAMNAME);
                    // Reads the id of the chosen base-data record, not the record itself.
                    String basedata = dynamicObject.getString(CBASEDATAFIELD + ".id");
                    // Null becomes "", as for the name above.
                    String type = (String) dynamicObject.get(CPARAMTYPE) == null ? "" : (String) dynamicObject.get(CPARAMTYPE);
                    String propsName = this.getPropname(type);
                    // Rows without an id get the current time in milliseconds plus the row index,
                    // so new rows built in one pass differ: rows 0 and 3 at time T get T and T+3.
                    long id = dynamicObject.getLong(CID) == 0 ? System.currentTimeMillis() + itr : dynamicObject.getLong(CID);
                    // An empty precision stays null rather than becoming 0.
                    Integer precision = dynamicObject.get(CPRECISION) == null ? null : Integer.valueOf(dynamicObject.getInt(CPRECISION));
                    entryVOList.add(new EntryVO(id, String.valueOf(itr), name, propsName, type, basedata, precision));
                }
                paras.setCondition(entryVOList);
            }
            DynamicObjectCollection resultDys = this.getModel().getEntryEntity(RESULTPARAM);
            if (!resultDys.isEmpty()) {
                List<EntryVO> entryVOList = Lists.newArrayListWithExpectedSize(resultDys.size());
                for (int itr = 0; itr < resultDys.size(); itr++) {
                    DynamicObject dynamicObject = (DynamicObject) resultDys.get(itr);
                    String name = (String) dynamicObject.get(RPARAMNAME) == null ? "" : (String) dynamicObject.get(RPARAMNAME);
                    String basedata = dynamicObject.getString(RBASEDATAFIELD + ".id");
                    String type = (String) dynamicObject.get(RPARAMTYPE) == null ? "" : (String) dynamicObject.get(RPARAMTYPE);
                    String propsName = this.getPropname(type);
                    long id = dynamicObject.getLong(RID) == 0 ? System.currentTimeMillis() + itr : dynamicObject.getLong(RID);
                    Integer precision = dynamicObject.get(RPRECISION) == null ? null : Integer.valueOf(dynamicObject.getInt(RPRECISION));
                    entryVOList.add(new EntryVO(id, String.valueOf(itr), name, propsName, type, basedata, precision));
                }
                paras.setResult(entryVOList);
            }
            try {
                String newStr = HRJSONUtils.toString(paras);
                // Compared as whole JSON strings, so a change in any cell, row order or row count
                // counts as a change.
                if(!HRStringUtils.equals(old, newStr)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
                    Map<Integer,String> btnNameMaps = new HashMap();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","DataGradeParamEdit_6",HRMP_HBP_FORMPLUGIN, new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出","DataGradeParamEdit_7",HRMP_HBP_FORMPLUGIN, new Object[0]));
                    // OKCancel buttons relabelled through the map above: Cancel returns to editing
                    // and Yes leaves without saving, which confirmCallBack checks under
                    // "continue_close".
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。","DataGradeParamEdit_8",HRMP_HBP_FORMPLUGIN, new Object[0]),System.lineSeparator());
                    getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    // The close is always cancelled here; only the Yes answer closes the view
                    // again.
                    beforeClosedEvent.setCancel(true);
                }
            }catch (IOException ioException) {
                LOGGER.error(ioException);
            }
        }
        catch (Exception e){
            LOGGER.error("error_", e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try {
            super.afterDoOperation(afterDoOperationEventArgs);
            if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "donothing") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                returData();
                closeConfirmStatus = true;
            }
        }
        catch (Exception e){
            LOGGER.error("error_", e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            FormOperate operate = (FormOperate) args.getSource();
            // Checks run in order and the first three stop at their own failure; the precision and
            // count checks both run, so both tips can appear for one attempt.
            if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {
                if (!validate()) {
                    this.getView().showTipNotification(ResManager.loadKDString("基础资料类型不能为空。", "DataGradeParamEdit_0", HRMP_HBP_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!validateCName()) {
                    this.getView().showTipNotification(ResManager.loadKDString("条件参数名重复。", "DataGradeParamEdit_3", HRMP_HBP_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!validateRName()) {
                    this.getView().showTipNotification(ResManager.loadKDString("结果参数名重复。", "DataGradeParamEdit_4", HRMP_HBP_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (!validatePrecision()) {
                    this.getView().showTipNotification(ResManager.loadKDString("精度不能为空", "DataGradeParamEdit_1", HRMP_HBP_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                }
                // Limits are 10 condition and 5 result rows; exactly 10 and 5 still pass.
                if(!validateSum()){
                    this.getView().showTipNotification(ResManager.loadKDString("最多可添加10个条件参数，5个结果参数。", "DataGradeParamEdit_9", HRMP_HBP_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                }
                return;
            }
            if (HRStringUtils.equals(operate.getOperateKey(), "deleteentry")) {
                RefObject<String> afterConfirm = new RefObject<String>();
                // A delete re-invoked from confirmCallBack carries "afterconfirm", so it skips the
                // check and proceeds.
                if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    return;
                }
                EntryGrid cEntity = (EntryGrid) this.getControl("conditionparam");
                int[] entrySelRowIndexs = cEntity.getSelectRows();
                for (int entrySelRowIndex : entrySelRowIndexs) {
                    Long value = (Long) this.getModel().getValue(CID, entrySelRowIndex);
                    // Without a cached table no row can come from a stored head, so the delete
                    // goes ahead with no prompt.
                    String vo = (String) this.getPageCache().get("#$_head");
                    if(vo == null)
                        return;
                    try {
                        DataGradeTableVO cast = HRJSONUtils.cast(vo, DataGradeTableVO.class);
                        for (EntryVO entryVO : cast.getHead().getCondition()) {
                            // Only ids present in the cached head trigger the prompt; rows added
                            // on this form delete at once.
                            if (entryVO.getId() == value) {
                                args.setCancel(true);
                                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                                this.getView().showConfirm(ResManager.loadKDString("此参数已配置对应的条件或结果，请确认是否继续删除，如删除将同时删除参数对应的条件或结果值。", "DataGradeParamEdit_2", HRMP_HBP_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                            }
                        }
                    }
                    catch (IOException e) {
                        DataGradeParamEdit.LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeParamEdit.beforeDoOperation{}", e.getMessage());
                    }
                }
                return;
            }
            else if (HRStringUtils.equals(operate.getOperateKey(), "rdeleteentry")) {
                RefObject<String> afterConfirm = new RefObject<String>();
                if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    return;
                }
                EntryGrid cEntity = (EntryGrid) this.getControl("resultparam");
                int[] entrySelRowIndexs = cEntity.getSelectRows();
                for (int entrySelRowIndex : entrySelRowIndexs) {
                    Long value = (Long) this.getModel().getValue(RID, entrySelRowIndex);
                    String vo = (String) this.getPageCache().get("#$_head");
                    if(vo == null)
                        return;
                    try {
                        DataGradeTableVO cast = HRJSONUtils.cast(vo, DataGradeTableVO.class);
                        for (EntryVO entryVO : cast.getHead().getResult()) {
                            if (entryVO.getId() == value) {
                                args.setCancel(true);
                                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("rCallBackId", this);
                                this.getView().showConfirm(ResManager.loadKDString("此参数已配置对应的条件或结果，请确认是否继续删除，如删除将同时删除参数对应的条件或结果值。", "DataGradeParamEdit_2", HRMP_HBP_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                            }
                        }
                    }
                    catch (IOException e) {
                        DataGradeParamEdit.LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeParamEdit.beforeDoOperation{}", e.getMessage());
                    }
                }
                // Marks the result delete on its operation option as having passed this check.
                operate.getOption().setVariableValue("rdeleteentry","true");
            }
        }
        catch (Exception e){
            LOGGER.error("error_", e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if(event.getCallBackId().equals("callBackId")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                // Without this flag beforeDoOperation would find the same stored id again and
                // prompt endlessly.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("deleteentry", operateOption);
            }
        }
        else if(event.getCallBackId().equals("rCallBackId")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("rdeleteentry", operateOption);
            }
        } else if ("continue_close".equals(event.getCallBackId())) {
            // Setting the flag before close() makes beforeClosed return at once instead of
            // prompting again.
            if (event.getResult() == MessageBoxResult.Yes) {
                closeConfirmStatus = true;
                this.getView().close();
            }
        }
    }
    /**
     * Fails when a condition or result row of base-data type (code "1") has no base data chosen;
     * rows of other types are not checked here.
     */
    private boolean validate() {
        DynamicObjectCollection conEntryEntity = getModel().getEntryEntity(CONDITIONPARAM);
        for (DynamicObject dynamicObject : conEntryEntity) {
            String cType = dynamicObject.getString(CPARAMTYPE);
            if (HRStringUtils.equals(cType, BASEDATA)) {
                if(Objects.isNull(dynamicObject.get(CBASEDATAFIELD)))
                    return false;
            }
        }
        DynamicObjectCollection resultEntryEntity = getModel().getEntryEntity(RESULTPARAM);
        for (DynamicObject dynamicObject : resultEntryEntity) {
            String rType = dynamicObject.getString(RPARAMTYPE);
            if (HRStringUtils.equals(rType, BASEDATA)) {
                if(Objects.isNull(dynamicObject.get(RBASEDATAFIELD)))
                    return false;
            }
        }
        return true;
    }
    /**
     * Empty names are skipped, so several unnamed rows still pass; only repeated non-empty
     * condition names fail.
     */
    private boolean validateCName() {
        Set<String> cSet = new HashSet<>();
        DynamicObjectCollection conEntryEntity = getModel().getEntryEntity(CONDITIONPARAM);
        for (DynamicObject dynamicObject : conEntryEntity) {
            String cName = dynamicObject.getString(CPARAMNAME);
            if(StringUtils.isEmpty(cName))
                continue;
            if(!cSet.add(cName))
                return false;
        }
        // A name already in the set is a duplicate: names A, B, A fail at the third row.
        return true;
    }
    /**
     * Same duplicate rule as validateCName, applied to the result grid's names.
     */
    private boolean validateRName() {
        Set<String> rSet = new HashSet<>();
        DynamicObjectCollection resultEntryEntity = getModel().getEntryEntity(RESULTPARAM);
        for (DynamicObject dynamicObject : resultEntryEntity) {
            String rName = dynamicObject.getString(RPARAMNAME);
            if(StringUtils.isEmpty(rName))
                continue;
            if(!rSet.add(rName))
                return false;
        }
        return true;
    }
    /**
     * Numeric and money rows (codes "3" and "4") need a precision; other types may leave it empty.
     */
    private boolean validatePrecision(){
        final DynamicObjectCollection conEntryEntity = this.getModel().getEntryEntity(CONDITIONPARAM);
        for (DynamicObject dynamicObject : conEntryEntity) {
            String cType = dynamicObject.getString(CPARAMTYPE);
            if (HRStringUtils.equals(cType, MATH) || HRStringUtils.equals(cType, MONEY)) {
                if(Objects.isNull(dynamicObject.get(CPRECISION))) {
                    return false;
                }
            }
        }
        final DynamicObjectCollection resultEntryEntity = this.getModel().getEntryEntity(RESULTPARAM);
        for (DynamicObject dynamicObject : resultEntryEntity) {
            String rType = dynamicObject.getString(RPARAMTYPE);
            if (HRStringUtils.equals(rType, MATH) || HRStringUtils.equals(rType, MONEY)) {
                if(Objects.isNull(dynamicObject.get(RPRECISION))) {
                    return false;
                }
            }
        }
        return true;

    }
    /**
     * Counts every row, named or not, against the limits of 10 conditions and 5 results.
     */
    private boolean validateSum(){
         final DynamicObjectCollection conEntryEntity = this.getModel().getEntryEntity(CONDITIONPARAM);
        if(conEntryEntity.size() > 10)
            return false;
        final DynamicObjectCollection resultEntryEntity = this.getModel().getEntryEntity(RESULTPARAM);
        if (resultEntryEntity.size() > 5)
            return false;
        return true;
    }
    /**
     * Builds the table passed back to the parent: default value and value null, and a head rebuilt
     * from both grids with the same id, position and precision rules as beforeClosed.
     */
    private void returData() {
        DataGradeTableVO dataGradeVO = new DataGradeTableVO();
        dataGradeVO.setDefValue(null);
        dataGradeVO.setValue(null);
        ParamVO paras = new ParamVO();
        DynamicObjectCollection conditionDys = this.getModel().getEntryEntity(CONDITIONPARAM);
        if (!conditionDys.isEmpty()) {
            List<EntryVO> entryVOList = Lists.newArrayListWithExpectedSize(conditionDys.size());
            for (int itr = 0; itr < conditionDys.size(); itr++) {
                DynamicObject dynamicObject = (DynamicObject) conditionDys.get(itr);
                // Unlike beforeClosed, an empty name or type is kept as null here; getPropname
                // still maps a null type to "".
                String name = (String) dynamicObject.get(CPARAMNAME);
                String basedata = dynamicObject.getString(CBASEDATAFIELD + ".id");
                String type = (String) dynamicObject.get(CPARAMTYPE);
                String propsName = this.getPropname(type);
                long id = dynamicObject.getLong(CID) == 0 ? System.currentTimeMillis() + itr : dynamicObject.getLong(CID);
                Integer precision = dynamicObject.get(CPRECISION) == null ? null : Integer.valueOf(dynamicObject.getInt(CPRECISION));
                entryVOList.add(new EntryVO(id, String.valueOf(itr), name, propsName, type, basedata, precision));
            }
            paras.setCondition(entryVOList);
        }
        DynamicObjectCollection resultDys = this.getModel().getEntryEntity(RESULTPARAM);
        if (!resultDys.isEmpty()) {
            List<EntryVO> entryVOList = Lists.newArrayListWithExpectedSize(resultDys.size());
            for (int itr = 0; itr < resultDys.size(); itr++) {
                DynamicObject dynamicObject = (DynamicObject) resultDys.get(itr);
                String name = (String) dynamicObject.get(RPARAMNAME);
                String basedata = dynamicObject.getString(RBASEDATAFIELD + ".id");
                String type = (String) dynamicObject.get(RPARAMTYPE);
                String propsName = this.getPropname(type);
                long id = dynamicObject.getLong(RID) == 0 ? System.currentTimeMillis() + itr : dynamicObject.getLong(RID);
                Integer precision = dynamicObject.get(RPRECISION) == null ? null : Integer.valueOf(dynamicObject.getInt(RPRECISION));
                entryVOList.add(new EntryVO(id, String.valueOf(itr), name, propsName, type, basedata, precision));
            }
            paras.setResult(entryVOList);
        }
        dataGradeVO.setHead(paras);
        // If serialization fails the parent receives this empty string.
        String dataStr = "";
        try {
            dataStr = HRJSONUtils.toString(dataGradeVO);
        } catch (IOException e) {
            DataGradeParamEdit.LOGGER.error("kd.hr.hbp.formplugin.web.datagrade.DataGradeParamEdit.returData{}", e.getMessage());
        }
        this.getView().returnDataToParent(dataStr);
    }

    /**
     * Maps the stored type code to the property name written into each EntryVO. An unknown code,
     * including "" and null, gives "".
     */
    private String getPropname(String type) {
        String propName = "";
        switch (type == null ? "" : type) {
            case "1":
                propName = "base";
                break;
            case "2":
                propName = "text";
                break;
            case "3":
                propName = "number";
                break;
            case "4":
                propName = "money";
                break;
            case "5":
                propName = "date";
                break;
        }
        return propName;
    }
    /**
     * Re-applies the enable rules to the changed row whenever a type cell changes, using only the
     * first change in the set; with no row passed, numeric types get a precision of 2.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        try {
            super.propertyChanged(propertyChangedArgs);
            ChangeData[] changeDataArr = propertyChangedArgs.getChangeSet();
            String fieldKey = propertyChangedArgs.getProperty().getName();
            if (HRStringUtils.equals(CPARAMTYPE, fieldKey)) {
                setCEnable(changeDataArr[0].getRowIndex(),(String) changeDataArr[0].getNewValue(),null, false);
            }
            else if (HRStringUtils.equals(RPARAMTYPE,fieldKey)){
                setREnable(changeDataArr[0].getRowIndex(),(String) changeDataArr[0].getNewValue(),null, false);
            }
        }
        catch (Exception e){
            LOGGER.error("error_", e);
        }
    }

    /**
     * Applies a result row's type rules; isUpdate locks the type cell, and also the base-data cell
     * of base-data rows, and each case clears whichever value no longer applies.
     */
    private void setREnable(int index, String newValue, DynamicObject dyn, boolean isUpdate) {
        if (isUpdate) {
            this.getView().setEnable(Boolean.FALSE, index, RPARAMTYPE);
        }
        else {
            this.getView().setEnable(Boolean.TRUE, index, RPARAMTYPE);
        }
        // A null type is matched as "", so unknown codes change nothing but the type cell's enable
        // state.
        switch (newValue == null ? "" : newValue) {
            case BASEDATA: {
                if(isUpdate) {
                    this.getView().setEnable(Boolean.FALSE, index, RBASEDATAFIELD);
                }
                else {
                    this.getView().setEnable(Boolean.TRUE, index, RBASEDATAFIELD);
                }
                // Base-data rows never use precision, so it is disabled and cleared.
                this.getView().setEnable(Boolean.FALSE, index, RPRECISION);
                this.getModel().setValue(RPRECISION, null, index);
                break;
            }
            case STR:
            case DATE: {
                // Text and date rows use neither base data nor precision; both are disabled and
                // cleared.
                this.getView().setEnable(Boolean.FALSE, index, RPRECISION, RBASEDATAFIELD);
                this.getModel().setValue(RBASEDATAFIELD, null, index);
                this.getModel().setValue(RPRECISION, null, index);
                break;
            }
            case MATH:
            case MONEY: {
                this.getView().setEnable(Boolean.FALSE, index, RBASEDATAFIELD);
                this.getView().setEnable(Boolean.TRUE, index, RPRECISION);
                this.getModel().setValue(RBASEDATAFIELD, null, index);
                // With no row passed, as from propertyChanged, the precision becomes 2; with a
                // row, as from setAllEnable, its current precision is written back.
                int pres = dyn == null ? 2 : dyn.getInt(RPRECISION);
                this.getModel().setValue(RPRECISION, pres, index);
                break;
            }
        }
    }

    /**
     * Condition-grid twin of setREnable with the same rules on the c-prefixed cells: for example
     * switching row 0 to money clears its base data and enables precision set to 2.
     */
    private void setCEnable(int index, String newValue, DynamicObject dyn, boolean isUpdate) {
        if (isUpdate) {
            this.getView().setEnable(Boolean.FALSE, index, CPARAMTYPE);
        }
        else {
            this.getView().setEnable(Boolean.TRUE, index, CPARAMTYPE);
        }
        switch (newValue == null ? "" : newValue) {
            case BASEDATA: {
                if(isUpdate) {
                    this.getView().setEnable(Boolean.FALSE, index, CBASEDATAFIELD);
                }
                else {
                    this.getView().setEnable(Boolean.TRUE, index, CBASEDATAFIELD);
                }
                this.getView().setEnable(Boolean.FALSE, index, CPRECISION);
                this.getModel().setValue(CPRECISION, null, index);
                break;
            }
            case STR:
            case DATE: {
                this.getView().setEnable(Boolean.FALSE, index, CPRECISION, CBASEDATAFIELD);
                this.getModel().setValue(CBASEDATAFIELD, null, index);
                this.getModel().setValue(CPRECISION, null, index);
                break;
            }
            case MATH:
            case MONEY: {
                this.getView().setEnable(Boolean.FALSE, index, CBASEDATAFIELD);
                this.getView().setEnable(Boolean.TRUE, index, CPRECISION);
                this.getModel().setValue(CBASEDATAFIELD, null, index);
                int pres = dyn == null ? 2 : dyn.getInt(CPRECISION);
                this.getModel().setValue(CPRECISION, pres, index);
                break;
            }
        }
    }

}
