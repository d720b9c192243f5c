/*
 * Edit-form plugin for a flow whose hrflowentry rows are nodes. Each node has a type (start, end,
 * job or jobflow), a referenced job or jobflow, and a predecessor list held in two fields:
 * frontnodeentryids stores entryboid values each followed by ';', and frontnodename stores the
 * matching display text. Binding presets start and end rows for a new flow, or rebuilds
 * predecessor names for an existing one; field, row and toolbar events then keep per-type field
 * locks and predecessor lists consistent. Clicking the predecessor field opens a modal picker
 * limited to nodes that cannot form a loop, and its close callback writes the ids and names back
 * and prunes redundant ancestor links. All cross-row references resolve through entryboid, so each
 * row needs a unique, non-empty value, generated when the form is bound or a row is added.
 */
package kd.hr.hbp.formplugin.web.flow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.flow.chart.FlowChartVo;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 流程编辑页面插件
 */
public class JobFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * 工具栏
     */
    private static final String CONTROL_FLOW_ENTRY_TOOL_BARS = "flowentrytoolbars";
    /**
     * 新增按钮
     */
    private static final String CONTROL_INSERT_DETAIL_ENTRY_BTN = "insertdetailentrybtn";

    /**
     * 向上移按钮;
     */
    private static final String CONTROL_MOVE_DETAIL_ENTRY_UP_BTN = "movedetailentryupbtn";

    /**
     * 向下移;
     */
    private static final String CONTROL_MOVE_DETAIL_ENTRY_DOWN_BTN = "movedetailentrydownbtn";


    /**
     * Registers three listeners: clicks on the frontnodename text field (handled by click, which
     * opens the picker), the F7 hook on jobflow (handled by beforeF7Select), and item clicks on
     * the entry toolbar (handled by beforeItemClick).
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit frontNodeNameText = (TextEdit)this.getView().getControl("frontnodename");
        frontNodeNameText.addClickListener(this);

        BasedataEdit jobFlowF7 = this.getView().getControl("jobflow");
        // The jobflow control may be missing from the layout, so its F7 listener is added only
        // when the control is found.
        if(Objects.nonNull(jobFlowF7)){
            jobFlowF7.addBeforeF7SelectListener(this);
        }

        this.addItemClickListeners(CONTROL_FLOW_ENTRY_TOOL_BARS);
    }

    /**
     * 绑定数据前处理
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter baseShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // boid comes from a custom show parameter, not from the model; together with pkId it
        // decides whether the flow is new or existing.
        Object boId = baseShowParameter.getCustomParam("boid");
        //主键和boid都为空时为新增状态
        if (!Objects.nonNull(baseShowParameter.getPkId()) && !Objects.nonNull(boId)) {
            //新增业务流程时，预设头尾节点
            DynamicObjectCollection flowDetail = this.getModel().getEntryEntity("hrflowentry");
            // Makes sure there are at least two rows so that index 0 and index 1 can become the
            // start and end nodes. If three rows are already preset, none is added, and only the
            // first two can receive these types.
            if (flowDetail.size() < 2) {
                for (int index = flowDetail.size(); index < 2; index++) {
                    flowDetail.addNew();
                }
            }

            // Generates one id per row in a single call. Each row still lacking a key takes the id
            // at its own index as both primary key and entryboid, so predecessor references work
            // before the flow is saved. Rows that already hold a key keep it, and keep their type.
            long[] entryIds = ORM.create().genLongIds(flowDetail.getDynamicObjectType(), flowDetail.size());
            for (int index = 0; index < flowDetail.size(); index++) {
                DynamicObject detail = flowDetail.get(index);
                Object pkValue = detail.getPkValue();
                // A pk of null or 0 counts as unsaved; the zero is compared on the string form, so
                // numeric and textual zeros both match.
                if (Objects.isNull(pkValue) || "0".equals(String.valueOf(pkValue))) {
                    long entryId = entryIds[index];
                    ISimpleProperty primaryKey = detail.getDynamicObjectType().getPrimaryKey();
                    detail.set(primaryKey, entryId);
                    detail.set("entryboid", entryId);

                    // Only the first two rows are typed: row 0 becomes start and row 1 becomes
                    // end, which afterBindData then locks.
                    if (index == 0) {
                        detail.set("type", "start");
                    } else if (index == 1) {
                        detail.set("type", "end");
                    }
                }
            }
        } else {//编辑状态
            DynamicObjectCollection flowDetail = this.getModel().getEntryEntity("hrflowentry");
            // Maps entryboid to row so stored ids can be turned into names; Collectors.toMap
            // throws on a repeated key, so entryboid values must be unique.
            Map<String, DynamicObject> entryMap = flowDetail.stream().collect(Collectors.toMap(dy -> dy.getString("entryboid"), dy -> dy));
            for (DynamicObject detail : flowDetail) {
                String idsStr = detail.getString("frontnodeentryids");
                // Names are rebuilt from ids on every load. For example, ids "11;22;" become the
                // names of the rows with entryboid 11 and 22, each followed by ';'.
                String frontNodeName = this.getNewFrontNodeName(entryMap, idsStr);
                detail.set("frontnodename", frontNodeName);
            }
            // The rebuilt names are display-only, so the model is marked unchanged and a freshly
            // loaded form is not treated as edited.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 绑定数据后处理
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Locks fields per row type. Job rows cannot pick a jobflow, and jobflow rows cannot pick
        // a job. Start rows lock type, both references and predecessors. End rows lock type and
        // references but keep predecessors editable. Rows of any other or empty type lock job,
        // jobflow and predecessors until a type is chosen; propertyChanged applies the matching
        // rules when the type changes later.
        DynamicObjectCollection flowDetail = this.getModel().getEntryEntity("hrflowentry");
        for (int index = 0; index < flowDetail.size(); index++) {
            DynamicObject detail = flowDetail.get(index);
            String type = detail.getString("type");
            if ("jobflow".equals(type)) {
                this.getView().setEnable(Boolean.FALSE, index, "job");
            } else if ("job".equals(type)) {
                this.getView().setEnable(Boolean.FALSE, index, "jobflow");
            } else if ("start".equals(type)) {
                this.getView().setEnable(Boolean.FALSE, index, "type", "job", "jobflow", "frontnodename");
            } else if ("end".equals(type)) {
                this.getView().setEnable(Boolean.FALSE, index, "type", "job", "jobflow");
            } else {
                this.getView().setEnable(Boolean.FALSE, index, "job", "jobflow","frontnodename");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        // Nothing happens for a null result, a failed operation or any operation key other than
        // showflowchart, which is compared ignoring case.
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        //预览流程图时，打开流程图
        if(Objects.nonNull(operationResult) && operationResult.isSuccess()){
            if("showflowchart".equalsIgnoreCase(operate.getOperateKey())) {
                this.openFlowChart();
            }
        }
    }

    private void openFlowChart(){
        // Opens hbp_flow_chart as a full-screen modal. It is fed either a stored id or a chart
        // object built from the current data.
        BillShowParameter baseShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object boId = baseShowParameter.getCustomParam("boid");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_flow_chart");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setClientParam("billId", "hbp_flow_chart");
        formShowParameter.setShowTitle(true);
        formShowParameter.setShowFullScreen(true);

        // The saved primary key takes precedence over the boid parameter; for example, pkId null
        // with boid 100 gives id 100. With an id, the chart receives it along with this form's
        // entity number and a service class path, so the chart loads the stored flow.
        Object id = Objects.nonNull(baseShowParameter.getPkId()) ? baseShowParameter.getPkId() : Objects.nonNull(boId) ? boId : null;
        if (Objects.nonNull(id)) {
            formShowParameter.setCustomParam("customIsServiceGetVo",true);
            //传递当前业务流程id至流程图
            formShowParameter.setCustomParam("customFlowChartDyId", id);
            formShowParameter.setCustomParam("customFlowChartDyMetaNumber",baseShowParameter.getFormId());
            formShowParameter.setCustomParam("customFlowServicePath", "kd.hr.hbp.business.flow.chart.FlowSettingChartServiceImpl");
        } else {
            // With neither id the flow has not been saved, so a FlowChartVo is built from the
            // in-memory data entity and handed over directly.
            FlowChartVo flowChartVo = FlowJobHelper.getFlowChartVo(this.getModel().getDataEntity(true),false);
            formShowParameter.setCustomParam("customFlowChartVoKey",flowChartVo);
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every branch reads only changeSet[0], so each event is handled for a single changed row.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        //前置节点为null时，前置节点id也为null
        if ("frontnodename".equals(fieldKey)) {
            ChangeData inFrontNodeNameChange = changeSet[0];
            int rowIndex = inFrontNodeNameChange.getRowIndex();
            // Clearing the name, to null or to an empty string, also clears the ids so the two
            // stay in step. A non-empty name leaves the ids as they are.
            if (Objects.isNull(inFrontNodeNameChange.getNewValue())
                    || HRStringUtils.isEmpty(String.valueOf(inFrontNodeNameChange.getNewValue()))) {
                this.getModel().setValue("frontnodeentryids", null, rowIndex);
            }
            //type字段修改时,修改关联字段不可编辑状态
        } else if ("type".equals(fieldKey)) {
            ChangeData inTypeChange = changeSet[0];
            int rowIndex = inTypeChange.getRowIndex();
            Object newValue = inTypeChange.getNewValue();
            // Each type unlocks the fields it uses and clears and locks the others: job keeps job,
            // jobflow keeps jobflow, and end keeps only predecessors. After any type change, other
            // rows drop this row from their predecessor ids through
            // refreshOtherNodeFrontNodeIdsAndName with isUpdateIds true.
            if ("job".equals(newValue)) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "job", "frontnodename");
                this.getView().setEnable(Boolean.FALSE, rowIndex, "jobflow");
                this.getModel().setValue("jobflow", null, rowIndex);
            } else if ("jobflow".equals(newValue)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "job");
                this.getModel().setValue("job", null, rowIndex);
                this.getView().setEnable(Boolean.TRUE, rowIndex, "jobflow", "frontnodename");
            } else if ("end".equals(newValue)) {//结束节点
                this.getView().setEnable(Boolean.FALSE, rowIndex, "job", "jobflow");
                this.getModel().setValue("job", null, rowIndex);
                this.getModel().setValue("jobflow", null, rowIndex);
                this.getView().setEnable(Boolean.TRUE, rowIndex, "frontnodename");
            } else {
                // The fallback covers start and an emptied type. Such rows take no predecessor, so
                // both the ids and the names are wiped along with the references.
                this.getView().setEnable(Boolean.FALSE, rowIndex, "job", "jobflow", "frontnodename");
                this.getModel().setValue("job", null, rowIndex);
                this.getModel().setValue("jobflow", null, rowIndex);
                this.getModel().setValue("frontnodeentryids",null,rowIndex);
                this.getModel().setValue("frontnodename",null,rowIndex);
            }
            //重新设置其他节点的前置节点id和name
            this.refreshOtherNodeFrontNodeIdsAndName(rowIndex, true);
        }else if("jobflow".equals(fieldKey) || "job".equals(fieldKey)){
            // Changing the referenced job or jobflow renames this node. Rows that list it as a
            // predecessor get their names rebuilt, while their ids stay unchanged.
            ChangeData baseDataChange = changeSet[0];
            int rowIndex = baseDataChange.getRowIndex();
            //重新设置其他节点的前置节点name
            this.refreshOtherNodeFrontNodeIdsAndName(rowIndex,false);
        }else if("bizapp".equals(fieldKey)){
            // bizcloud follows the selected bizapp: its bizcloud.id is copied over, and clearing
            // bizapp clears bizcloud.
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue(fieldKey);

            if(Objects.nonNull(bizApp)){
                this.getModel().setValue("bizcloud",bizApp.get("bizcloud.id"));
            }else {
                this.getModel().setValue("bizcloud", null);
            }
        }

    }

    /**
     * 关闭前处理
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The flag is reset on every row before super.beforeClosed runs, so the base close
        // handling sees it already cleared. frontnodename and all other fields keep their change
        // flags.
        DynamicObjectCollection detailEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("hrflowentry");
        for (DynamicObject detail : detailEntry) {
            DataEntityState dataEntityState = detail.getDataEntityState();
            for (IDataEntityProperty iDataEntityProperty : dataEntityState.getBizChangedProperties()) {
                String name = iDataEntityProperty.getName();
                //前置节点id通过代码设置，不计入业务变更
                if ("frontnodeentryids".equals(name)) {
                    dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
        }
        super.beforeClosed(e);
    }

    /**
     * 点击节点字段
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Ignored in view status. Otherwise only a click on the frontnodename field of hrflowentry
        // opens the picker, for the entry's current row.
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
                return;
            }
            if ("hrflowentry".equals(entryKey)) {
                int rowNum = this.getModel().getEntryCurrentRowIndex("hrflowentry");
                String fieldKey = source.getKey();
                if (HRStringUtils.equals("frontnodename", fieldKey)) {
                    DynamicObjectCollection flowDetailEntry = this.getModel().getEntryEntity("hrflowentry");
                    DynamicObject currentDy = flowDetailEntry.get(rowNum);
                    //当前节点是否是结束节点
                    boolean isEnd = "end".equals(currentDy.getString("type"));
                    //获取后续全部节点ID
                    Set<Object> childNodeIds = this.getChildNodeIds(Sets.newHashSet(currentDy.get("entryboid")),flowDetailEntry);
                    // The row itself joins its descendants, and together they are excluded. For
                    // example, with row 1 as start, row 2 holding "1;" and row 3 holding "2;",
                    // clicking row 2 gives descendants {3} plus 2, leaving row 1 (and no end rows)
                    // as candidates.
                    childNodeIds.add(currentDy.get("entryboid"));
                    // For an end row the candidates shrink further. Nodes that some non-end row
                    // already uses as a predecessor are removed, which leaves only current leaf
                    // nodes, and start is removed as well.
                    List<DynamicObject> filteredDys = flowDetailEntry.stream()
                            //当前节点的后续全部节点排除，否则会是死循环
                            .filter(dy -> !childNodeIds.contains(dy.get("entryboid")))
                            //结束节点不能是前节点
                            .filter(dy -> !"end".equals(dy.getString("type")))
                            //当前节点是结束节点时，排除已作为其他节点前置节点的节点
                            .filter(dy -> !isEnd || ! this.getAllFrontNodeIdsExceptEnd(flowDetailEntry).contains(dy.getString("entryboid")))
                            //当前节点是结束节点时，开始节点不可选
                            .filter(dy ->  !isEnd  || !"start".equals(dy.getString("type")))
                            .collect(Collectors.toList());
                    this.openFrontNodeListF7(filteredDys, rowNum);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // actionId has the form "frontnodename_<row>", as built by openFrontNodeListF7; the piece
        // after the underscore is parsed as the row index. A null returnData leaves the row
        // untouched.
        if (actionId.contains("frontnodename")) {
            int selectRowIndex = Integer.parseInt(actionId.split("_")[1]);
            DynamicObjectCollection returnData =
                    (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                StringBuilder idsStr = new StringBuilder();
                StringBuilder namesStr = new StringBuilder();
                // Each selected entry adds its id followed by ';'. Names come from frontnodename
                // for job and jobflow entries, and from the type combo's display text for start
                // and end. For example, start id 11 and job "Review" id 22 give ids "11;22;" and
                // names "<start caption>;Review;".
                for (DynamicObject entry : returnData) {
                    String type = entry.getString("type");
                    idsStr.append(entry.getString("id")).append(';');
                    if( ! "start".equals(type) && ! "end".equals(type)) {
                        namesStr.append(entry.getString("frontnodename")).append(';');
                    }else {
                        IDataEntityProperty property = entry.getDataEntityType().getProperties().get("type");
                        if(property instanceof ComboProp) {
                            ComboProp comboProp = (ComboProp) property;
                            namesStr.append(comboProp.getItemByName(type)).append(';');
                        }
                    }
                }
                // Ids are written before names because setting the name fires propertyChanged,
                // which clears the ids whenever the new name is empty.
                getModel().setValue("frontnodeentryids", idsStr.toString(), selectRowIndex);
                getModel().setValue("frontnodename", namesStr.toString(), selectRowIndex);
                DynamicObjectCollection detailEntry = getModel().getEntryEntity("hrflowentry");

                // With the new ids in place, rows that follow this row lose any predecessor that
                // has now become an ancestor of this row.
                DynamicObject changeEntry = detailEntry.get(selectRowIndex);
                //清除其他关联节点的前置节点
                this.cleanOtherReferenceNodeFrontId(changeEntry.getString("entryboid"));
            }
        }
    }

    /**
     * 删除行之前
     *
     * @param rowEventArgs
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs rowEventArgs) {
        super.beforeDeleteRow(rowEventArgs);
        //指定流程节点类型为开始和结束时不能删除
        EntryProp entryProp = rowEventArgs.getEntryProp();
        // Start and end rows are refused. One such row in the batch cancels the whole deletion,
        // with an error shown for each protected row.
        if ("hrflowentry".equals(entryProp.getName())) {
            int[] rowIndices = rowEventArgs.getRowIndexs();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryProp.getName());
            ComboProp typeProperty = (ComboProp)entryEntity.getDynamicObjectType().getProperty("type");
            boolean cancelled = false;
            for (int rowIndex : rowIndices) {
                DynamicObject entity = entryEntity.get(rowIndex);
                String type = entity.getString(typeProperty);
                if ("start".equals(type) || "end".equals(type)) {
                    // The entry control's caption is read from the form's runtime metadata under
                    // the key hrflowentryap and prefixes the message; if no such control is found,
                    // the prefix is empty. The other arguments are the 1-based row number, the
                    // type field caption and the type's display text.
                    FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(this.getView().getEntityId(), MetaCategory.Form), MetaCategory.Form);
                    Optional<ControlAp<?>> flowEntryApControlApOp = formMetadata.getItems().stream()
                            .filter(controlAp -> "hrflowentryap".equals(controlAp.getKey()))
                            .findFirst();
                    String flowApName = "";
                    if (flowEntryApControlApOp.isPresent()) {
                        flowApName = flowEntryApControlApOp.get().getName().getLocaleValue();
                    }
                    String typeDisplayName = typeProperty.getItemByName(type);
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("{0}"
                            + "第[{1}]行[{2}]字段为[{3}],不能删除", "JobFlowEdit_0", "hrmp-hbp-formplugin", new Object[0]), flowApName, rowIndex+1,
                            typeProperty.getDisplayName().getLocaleValue(), typeDisplayName));
                    //当前操作不能完成。
                    rowEventArgs.setCancel(true);
                    cancelled = true;
                }
            }
            // References are pruned only when the deletion proceeds. Because this runs before
            // removal, each deleted row's entryboid is cut from the other rows' predecessor ids
            // while the rows still exist.
            if (!cancelled) {
                for (int rowIndex : rowIndices) {
                    //更新其他节点前节点信息
                    this.refreshOtherNodeFrontNodeIdsAndName(rowIndex, true);
                }
            }
        }
    }

    /**
     * 分录工具栏按钮点击前
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        //新增行前，焦点定位到最后一行
        if (CONTROL_INSERT_DETAIL_ENTRY_BTN.equals(itemKey)) {
            // Before inserting, focus and selection move to the last row. With an empty entry
            // nothing is changed.
            AbstractGrid grid = this.getView().getControl("hrflowentry");
            int rowCount = this.getModel().getEntryRowCount("hrflowentry");
            if (rowCount > 0) {
                grid.getEntryState().setFocusRow(rowCount - 1);
                grid.selectRows(rowCount - 1);
            }
            //结束节点不能上移，开始节点不能下移
        } else if (CONTROL_MOVE_DETAIL_ENTRY_UP_BTN.equals(itemKey)) {
            AbstractGrid grid = this.getView().getControl("hrflowentry");
            // A focusRow of -1 means no row is focused, and the move goes ahead unchecked. An end
            // row cannot move up: the click is cancelled and a tip shows the type's display text.
            int focusRow = grid.getEntryState().getFocusRow();

            if (focusRow != -1) {
                DynamicObjectCollection detail = this.getModel().getEntryEntity("hrflowentry");
                ComboProp typeProp = (ComboProp) detail.getDynamicObjectType().getProperty("type");
                DynamicObject rowEntry = detail.get(focusRow);
                String type = rowEntry.getString(typeProp);
                if ("end".equals(type)) {
                    String displayName = typeProp.getItemByName(type);
                    this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("["
                            + "{0}"
                            + "]行节点不能上移", "JobFlowEdit_1", "hrmp-hbp-formplugin", new Object[0]), displayName));
                    evt.setCancel(true);
                }
            }
        } else if (CONTROL_MOVE_DETAIL_ENTRY_DOWN_BTN.equals(itemKey)) {
            AbstractGrid grid = this.getView().getControl("hrflowentry");
            // Applies the same check for moving down, which a start row cannot do.
            int focusRow = grid.getEntryState().getFocusRow();
            if (focusRow != -1) {
                DynamicObjectCollection detail = this.getModel().getEntryEntity("hrflowentry");
                ComboProp typeProp = (ComboProp) detail.getDynamicObjectType().getProperty("type");
                DynamicObject rowEntry = detail.get(focusRow);
                String type = rowEntry.getString(typeProp);
                if ("start".equals(type)) {
                    String displayName = typeProp.getItemByName(type);
                    this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("["
                            + "{0}"
                            + "]行节点不能下移", "JobFlowEdit_2", "hrmp-hbp-formplugin", new Object[0]), displayName));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 增加行后事件
     *
     * @param rowEventArgs
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs rowEventArgs) {
        super.afterAddRow(rowEventArgs);
        //新增行设置主键，并设置节点相关字段不可编辑
        String entryName = rowEventArgs.getEntryProp().getName();
        // Empty or missing row arrays are skipped. Each added hrflowentry row gets its own
        // generated id as primary key and entryboid, so other rows can reference it at once. The
        // row starts with job, jobflow and frontnodename locked, as afterBindData does for an
        // untyped row, until propertyChanged reacts to a type.
        RowDataEntity[] rowDataEntities = rowEventArgs.getRowDataEntities();
        if(Objects.nonNull(rowDataEntities) && rowDataEntities.length > 0){
            for (RowDataEntity rowData:rowDataEntities){

                int rowIndex = rowData.getRowIndex();
                if("hrflowentry".equals(entryName)){
                    //设置主键
                    DynamicObject dataEntity = rowData.getDataEntity();
                    long entryId = ORM.create().genLongId(rowEventArgs.getEntryProp().getDynamicCollectionItemPropertyType());
                    ISimpleProperty primaryKey = dataEntity.getDynamicObjectType().getPrimaryKey();
                    dataEntity.set(primaryKey,entryId);
                    dataEntity.set("entryboid",entryId);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "job", "jobflow","frontnodename");
                }
            }
        }
    }

    private void openFrontNodeListF7(List<DynamicObject> dys, int rowNum) {
        // Builds two JSON arrays with getFrontNodeJson: the filtered candidates and every row of
        // the entry. If any row in either array lacks a type or its job or jobflow, an error has
        // already been shown and the picker is not opened. Every row must therefore be complete,
        // including rows that are not candidates.
        JSONArray showDyArray = new JSONArray(dys.size());
        for (DynamicObject dy : dys) {
            JSONObject frontNodeJson = this.getFrontNodeJson(dy);
            if(frontNodeJson == null){
                return;
            }
            showDyArray.add(frontNodeJson);
        }
        DynamicObjectCollection allDyEntries = this.getModel().getEntryEntity("hrflowentry");
        JSONArray allDyArray = new JSONArray(allDyEntries.size());
        for (DynamicObject dy : allDyEntries) {
            JSONObject entryJson = this.getFrontNodeJson(dy);
            if (entryJson == null) {
                return;
            }
            allDyArray.add(entryJson);
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_jobflowfrontnode");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("frontFlowEntry", showDyArray);
        formShowParameter.setCustomParam("allEntryDataCache", allDyArray);
        // The row's current ids are passed as the preselection, and the callback key carries the
        // row number for closedCallBack to parse.
        formShowParameter.setCustomParam("selectEntryId", this.getModel().getValue("frontnodeentryids", rowNum));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "frontnodename_" + rowNum));
        this.getView().showForm(formShowParameter);
    }

    private JSONObject getFrontNodeJson(DynamicObject dy) {
        // Produces id (the entryboid), seq, type and frontnodeentryids, plus frontnodename from
        // the referenced record's name for job and jobflow rows. Start and end rows get no
        // frontnodename here, which is why closedCallBack falls back to the type caption. Returns
        // null after an error naming the seq and the field when the type is empty or the required
        // reference is missing.
        JSONObject jsonObj = new JSONObject();
        int seq = dy.getInt("seq");
        jsonObj.put("id", dy.get("entryboid"));
        jsonObj.put("seq", seq);
        IDataEntityProperty typeProp = dy.getDataEntityType().getProperties().get("type");
        String type = dy.getString(typeProp);
        if (HRStringUtils.isEmpty(type)) {
            this.getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("请先选择第[{0}]行[{1}]的字段值", "JobFlowEdit_3", "hrmp-hbp-formplugin", new Object[0]),
                            seq, typeProp.getDisplayName().getLocaleValue()));
            return null;
        }
        jsonObj.put("type", type);
        jsonObj.put("frontnodeentryids",dy.getString("frontnodeentryids"));
        if ("jobflow".equals(type)) {
            IDataEntityProperty jobFlowProp = dy.getDataEntityType().getProperties().get("jobflow");
            DynamicObject jobFlow = dy.getDynamicObject(jobFlowProp);
            if (Objects.isNull(jobFlow)) {
                this.getView().showErrorNotification(
                        MessageFormat
                                .format(ResManager.loadKDString("请先选择第[{0}]行[{1}]的字段值", "JobFlowEdit_3", "hrmp-hbp-formplugin", new Object[0]), seq,
                                        jobFlowProp.getDisplayName().getLocaleValue()));
                return null;
            }
            jsonObj.put("frontnodename", jobFlow.getString("name"));
        } else if ("job".equals(type)) {
            IDataEntityProperty jobProp = dy.getDataEntityType().getProperties().get("job");
            DynamicObject job = dy.getDynamicObject(jobProp);
            if (Objects.isNull(job)) {
                this.getView().showErrorNotification(
                        MessageFormat
                                .format(ResManager.loadKDString("请先选择第[{0}]行[{1}]的字段值", "JobFlowEdit_3", "hrmp-hbp-formplugin", new Object[0]), seq,
                                        jobProp.getDisplayName().getLocaleValue()));
                return null;
            }
            jsonObj.put("frontnodename", job.getString("name"));
        }

        return jsonObj;
    }

    /**
     * 在F7下拉之前触发。
     *
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For the jobflow F7, the list excludes the record whose id equals this flow's boid, so a
        // flow cannot pick itself. A flow with no boid gets no filter.
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if ("jobflow".equals(fieldName)) {
            Object pkValue = this.getModel().getDataEntity().get("boid");
            if(Objects.nonNull(pkValue)){
                //过滤掉当前流程
                QFilter idFilter = new QFilter("id", "!=", pkValue);
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(idFilter);
            }
        }
    }

    /**
     * 获取当前节点的子节点id
     * @param parentIds 父节点id
     * @param entries 流程所有节点
     * @return 当前节点的后续节点id
     */
    private Set<Object> getChildNodeIds(Set<Object> parentIds, DynamicObjectCollection entries){
        // Walks forward one level per call. It collects rows whose predecessor ids include any id
        // in parentIds, then recurses with that level and merges the result, stopping when a level
        // is empty. Ids are entryboid values as stored, not converted to strings.
        Set<Object> childIds = entries.stream()
                //某一节点的前置节点id中含有父节点id
                .filter(entry -> {
                    String frontNodeIds = entry.getString("frontnodeentryids");
                    if(HRStringUtils.isNotEmpty(frontNodeIds)){
                        for (Object id:parentIds){
                            // The leading ';' makes matching exact per id: in ";11;22;" the probe
                            // ";2;" is not found while ";22;" is, so 2 never matches inside 22.
                            if((";" + frontNodeIds).contains(";" + id + ";")){
                                return true;
                            }
                        }
                    }
                    return false;
                })
                .map(dy -> dy.get("entryboid"))
                .collect(Collectors.toSet());
        // For example, with row 2 holding "1;" and row 3 holding "2;": {1} yields {2}, {2} yields
        // {3}, and {3} yields nothing, so the result is {2,3}.
        if(childIds.isEmpty()){
            return childIds;
        }else {
            //递归
            childIds.addAll(this.getChildNodeIds(childIds,entries));
        }
        return childIds;
    }

    /**
     * 流程所有前置节点，不包含结束节点
     * @param entries 流程所有节点
     * @return 前置节点id集合
     */
    private Set<String> getAllFrontNodeIdsExceptEnd(DynamicObjectCollection entries){
        // Returns the union of predecessor ids listed on non-end rows, with empty pieces dropped;
        // "11;;22;" yields 11 and 22. click uses it so an end row is offered only nodes that no
        // other node follows.
        return entries.stream()
                //排除结束节点
                .filter(dy -> ! "end".equals(dy.getString("type")))
                //获取前置节点(id),[";"分割]
                .flatMap(dy -> Arrays.stream(dy.getString("frontnodeentryids").split(";")))
                //去空
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    /**
     *刷新所有节点的前置节点id和名称
     * @param rowIndex 当前修改的行
     * @param isUpdateIds 是否更新id(删除的行是需要更新id值，修改节点字段不需要)
     */
    private void refreshOtherNodeFrontNodeIdsAndName(int rowIndex, boolean isUpdateIds) {
        // Finds rows whose predecessor ids contain this row's entryboid. With isUpdateIds, that id
        // is removed before names are rebuilt; otherwise ids stay and only names are rebuilt,
        // picking up a new job or jobflow name. Nothing happens when entryboid is empty.
        DynamicObjectCollection detailEntity = this.getModel().getEntryEntity("hrflowentry");
        DynamicObject currentDetail = detailEntity.get(rowIndex);
        String entryBoId = currentDetail.getString("entryboid");
        if(HRStringUtils.isNotEmpty(entryBoId)){
            // The map still holds the current row, so in the rename case the new job or jobflow
            // name is read from it.
            Map<String, DynamicObject> entryBoIdToDy = detailEntity.stream().collect(Collectors.toMap(dy -> dy.getString("entryboid"), dy -> dy));
            for (DynamicObject detail : detailEntity) {
                String frontNodeIds = detail.getString("frontnodeentryids");
                if(HRStringUtils.isNotEmpty(frontNodeIds)){
                   if((";" + frontNodeIds).contains(";" + entryBoId + ";")){
                       String newFrontIds;
                       //当前节点删除时，更新后续节点id值
                       if(isUpdateIds) {
                           // For example, removing 22 from "11;22;": ";11;22;" becomes ";11;"
                           // after the replace, then "11;" once the leading ';' is dropped.
                           newFrontIds = (";" + frontNodeIds).replace(";" + entryBoId + ";",";").substring(1);
                           detail.set("frontnodeentryids", newFrontIds);
                       }else {//修改节点字段时只更新名称
                           newFrontIds = frontNodeIds;
                       }
                       detail.set("frontnodename", this.getNewFrontNodeName(entryBoIdToDy, newFrontIds));
                       // The view is refreshed at seq-1, which treats seq as the 1-based position
                       // of the row.
                       this.getView().updateView("frontnodename",detail.getInt("seq")-1);
                   }
                }
            }
        }


    }

    /**
     * 清除关联当前节点的前置节点
     * @param entryBoId 当前节点ID
     */
    private void cleanOtherReferenceNodeFrontId(String entryBoId){
        // Removes redundant direct links. Every row that follows entryBoId loses any predecessor
        // that is also an ancestor of entryBoId, since that ancestor is already reached through
        // entryBoId.
        DynamicObjectCollection detailEntry = this.getModel().getEntryEntity("hrflowentry");
        Map<String, DynamicObject> entryBoIdToDy = detailEntry.stream().collect(Collectors.toMap(dy -> dy.getString("entryboid"), dy -> dy));
        //当前节点的父节点id集合
        Set<String> parentNodeIds = this.getParentNodeIds(Sets.newHashSet(entryBoId), detailEntry);
        for (int index = 0; index < detailEntry.size(); index++) {
            DynamicObject entry = detailEntry.get(index);
            //获取前节点id
            String frontNodeIdStr = entry.getString("frontnodeentryids");
            //前置节点中包含当前节点id
            if (HRStringUtils.isNotEmpty(frontNodeIdStr) && (";" + frontNodeIdStr).contains(";" + entryBoId + ";")) {
                //选择的前置节点中可能不只包含父节点ID,取交集
                String[] parentIdArray = frontNodeIdStr.split(";");
                // For example, row 5 now holds "1;" and row 6 holds "1;5;". The ancestors of 5 are
                // {1} plus any of 1's ancestors, and the intersection with {1,5} is {1}, so row 6
                // becomes "5;" and its name is rebuilt.
                Sets.SetView<String> intersection = Sets.intersection(parentNodeIds, Sets.newHashSet(parentIdArray));
                //从前置节点中去掉交集中的id
                if (!intersection.isEmpty()) {
                    String newFrontNodeIds = frontNodeIdStr;
                    for (String sameId: intersection){
                        // Each shared id is cut with the same ';'-bounded replace used in
                        // refreshOtherNodeFrontNodeIdsAndName, once per id.
                        newFrontNodeIds = (";" + newFrontNodeIds).replace(";" + sameId + ";",";").substring(1);
                    }
                    entry.set("frontnodeentryids", newFrontNodeIds);
                    entry.set("frontnodename",this.getNewFrontNodeName(entryBoIdToDy, newFrontNodeIds));
                    this.getView().updateView("frontnodename",index);
                }
            }
        }
    }

    private Set<String> getParentNodeIds(Set<String> childIds, DynamicObjectCollection entries) {
        // Mirrors getChildNodeIds, walking backwards. It gathers the non-empty predecessor ids of
        // the rows in childIds, then recurses on them and merges, ending when a level yields none.
        Set<String> parentIds = Sets.newHashSetWithExpectedSize(entries.size());
        for (DynamicObject entry : entries) {
            String boId = entry.getString("entryboid");
            if (childIds.contains(boId)) {
                String frontNodeIdStr = entry.getString("frontnodeentryids");
                if (HRStringUtils.isNotEmpty(frontNodeIdStr)) {
                    String[] parentIdArray = frontNodeIdStr.split(";");
                    for (String parentId : parentIdArray) {
                        if (HRStringUtils.isNotEmpty(parentId)) {
                            parentIds.add(parentId);
                        }
                    }
                }

            }
        }
        // For example, with row 6 holding "5;", row 5 holding "1;" and row 1 empty: {6} yields
        // {5}, {5} yields {1}, and {1} yields nothing, giving {5,1}.
        if(parentIds.isEmpty()){
            return parentIds;
        }else {
            //递归
            parentIds.addAll(this.getParentNodeIds(parentIds,entries));
        }
        return parentIds;
    }

    /**
     * 新节点名称
     * @param entryBoIdToDy 节点id与节点的映射
     * @param newFrontIds 前置节点id，";"分割
     * @return 前置节点名称，";"分割
     */
    private String getNewFrontNodeName(Map<String, DynamicObject> entryBoIdToDy, String newFrontIds) {
        // Resolves each ';'-separated id through the map and appends the node's name from
        // FlowJobHelper.getFlowEntryEntityName, followed by ';'. Ids missing from the map and
        // empty names are skipped, and empty input gives "". For example, "11;22;" with both rows
        // found gives "A;B;".
        StringBuilder name = new StringBuilder();
        if(HRStringUtils.isNotEmpty(newFrontIds)){
            String[] entryBoIds = newFrontIds.split(";");
            for (String id:entryBoIds) {
                DynamicObject entry = entryBoIdToDy.get(id);
                if(Objects.nonNull(entry)) {
                    String frontNodeName = FlowJobHelper.getFlowEntryEntityName(entry);
                    if (HRStringUtils.isNotEmpty(frontNodeName)) {
                        name.append(frontNodeName).append(';');
                    }
                }
            }
        }
        return name.toString();
    }


}
