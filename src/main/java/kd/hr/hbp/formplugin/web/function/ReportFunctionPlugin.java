package kd.hr.hbp.formplugin.web.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.TreeViewSearchTool;

public class ReportFunctionPlugin extends AbstractFormPlugin implements ClickListener, SearchEnterListener, RowClickEventListener {
    private final String ENTRY_FIELD = "fieldentry";
    private final String FIELD_NAME = "fieldName";
    private final String FIELD_NUMBER = "fieldNumber";
    /**
     * FIELD_TYPE is the key read from each incoming field map and VALUE_TYPE the entry column it
     * is copied into; they differ only in letter case, so neither can stand in for the other.
     */
    private final String FIELD_TYPE = "valueType";
    private final String VALUE_TYPE = "valuetype";
    private final String HIDE = "hide";
    private final String TREE_VIEW_FUNCTION = "functree";
    private final String CONTROL_SEARCH_FUNCTION = "searchfunc";
    private final String CONTROL_SEARCH_FIELD = "searchfield";
    private final String DISPLAY_FUNCTION_TEXT = "displayfunctiontext";
    private final String KEY_DISPLAY_EXPR = "displayExpression";
    private final String METHOD_KEY = "method";
    private final String METHOD_INIT = "init";
    private final String METHOD_INSERT = "insert";
    /**
     * Page-cache key of the method flag, which is init from afterBindData until the expression
     * control's first data request and insert afterwards.
     */
    private final String CACHE_KEY_METHOD = "methodFlagKey";
    private final String CONTROL_EXPRESSION = "expressioncontrol";
    private final String FIELDS = "fields";
    /**
     * Serves both as the page-cache key of the alternating flag and as the data key under which
     * that flag is sent to the expression control.
     */
    private final String KEY_CHANGE_FLAG = "changeFlag";
    private final String PAGE_STATUS = "pageStatus";
    /**
     * Maps each operator button key to the token it inserts; registerListener subscribes exactly
     * these keys and click looks the token up here, so a new entry also needs a button with that
     * key on the form.
     */
    private static final Map<String, String> btnControlMap = Maps.newHashMapWithExpectedSize(16);
    private static final Log LOGGER = LogFactory.getLog(ReportFunctionPlugin.class);
    /**
     * Function keys that constructFunctionTreeView leaves out of the tree; they remain in the
     * cached functionItems list.
     */
    private static final Set<String> skipFunctionSet = Stream.of("REPT").collect(Collectors.toSet());
    static {
        btnControlMap.put("btnplus", "+");
        btnControlMap.put("btnsub", "-");
        btnControlMap.put("btnmul", "*");
        btnControlMap.put("btndiv","/");
        btnControlMap.put("btngt", ">");
        btnControlMap.put("btnlt", "<");
        btnControlMap.put("btnge", ">=");
        btnControlMap.put("btnle", "<=");
        btnControlMap.put("btnnt", "!=");
        btnControlMap.put("btneq", "=");
        btnControlMap.put("btnleft", "(");
        btnControlMap.put("btnright", ")");
        btnControlMap.put("btnquo", "\"");
        btnControlMap.put("btnand", "and");
        btnControlMap.put("btnor", "or");
    }

    @Override
    public void registerListener(EventObject evt) {
        // Wires both search boxes to search(), the function tree to an anonymous listener, each
        // mapped operator button to click() and the field grid to entryRowClick and
        // entryRowDoubleClick.
        super.registerListener(evt);
        //字段快速检索
        Search fieldSearch = this.getControl(CONTROL_SEARCH_FIELD);
        fieldSearch.addEnterListener(this);

        TreeView tv1 = getView().getControl(TREE_VIEW_FUNCTION);
        tv1.addTreeNodeClickListener(getTreeNodeClickListener());

        Search funcSearch = this.getControl(CONTROL_SEARCH_FUNCTION);
        //函数快速检索
        funcSearch.addEnterListener(this);

        //事件注册
        for (String btnControlNum : btnControlMap.keySet()) {
            Button btn = this.<Button>getView().getControl(btnControlNum);
            btn.addClickListener(this);
        }

        //字段列表行点击事件
        EntryGrid fieldEntry = this.<EntryGrid>getView().getControl(ENTRY_FIELD);
        fieldEntry.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The method flag is reset to init each time afterBindData runs, so the next
        // initExpressionTextDataEvent sends the field list again.
        setMethodName(METHOD_INIT);
        // Each element is a map with fieldName, fieldNumber and valueType, optionally hide,
        // baseDataNum and enumEntityNum; nothing below runs for the field grid or the cached maps
        // when the parameter is absent or empty.
        List<Map<String, Object>> fields = (List) this.getView().getFormShowParameter().getCustomParam(FIELDS);
        if (fields != null && !fields.isEmpty()) {
            // Hidden fields are dropped before rows are created, so row index i and list index i
            // line up in the loop below; any hide value other than the string true keeps the
            // field.
            fields.removeIf(field->HRStringUtils.equals((String)field.get(HIDE),"true"));
            getModel().batchCreateNewEntryRow(ENTRY_FIELD, fields.size());
            Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fields.size());

            for (int i = 0; i < fields.size(); ++i) {
                String name = (String) ((Map<String, Object>) fields.get(i)).get(FIELD_NAME);
                String number = (String) ((Map<String, Object>) fields.get(i)).get(FIELD_NUMBER);
                this.getModel().setValue("name", name, i);
                this.getModel().setValue("number", number, i);
                this.getModel().setValue(VALUE_TYPE, ((Map<String, Object>) fields.get(i)).get(FIELD_TYPE), i);
                // Keys are the bracketed names as they appear in the expression, e.g. a field
                // named Salary with number f_salary gives [Salary] -> f_salary; a later field with
                // the same name overwrites the earlier entry.
                fieldsMap.put("[" + name + "]", number);
            }

            this.getPageCache().put(FIELDS, SerializationUtils.toJsonString(fieldsMap));
            this.getView().updateView(ENTRY_FIELD);
            // Only fields carrying a base-data or enum entity number enter these maps, keyed by
            // field number; getItemValue uses their key sets to decide whether a clicked row has
            // suggestions.
            Map<String, String> baseDataNumMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
            for (Map<String, Object> field : fields) {
                String fieldNumber = (String) field.get("fieldNumber");
                String baseDataNum = (String) field.get("baseDataNum");
                String enumEntityNum = (String) field.get("enumEntityNum");
                if (HRStringUtils.isNotEmpty(baseDataNum)) {
                    baseDataNumMap.put(fieldNumber, baseDataNum);
                }
                if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                    enumEntityNumMap.put(fieldNumber, enumEntityNum);
                }
            }
            this.getPageCache().put("baseDataNumMap", SerializationUtils.toJsonString(baseDataNumMap));
            this.getPageCache().put("enumEntityNumMap", SerializationUtils.toJsonString(enumEntityNumMap));
        }
        // A caller-supplied expression prefills the display field, which updateExpressionTextData
        // later sends to the expression control.
        String expr = (String) this.getView().getFormShowParameter().getCustomParam(DISPLAY_FUNCTION_TEXT);
        if (HRStringUtils.isNotEmpty(expr)) {
            this.getModel().setValue(DISPLAY_FUNCTION_TEXT, expr);
        }
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata(ENTRY_FIELD, map);
        // The description panel and the suggestion control start hidden; a tree-node click and a
        // row click with suggestions make them visible.
        this.getView().setVisible(Boolean.FALSE, new String[]{"funcdescription","float"});
        // Clearing the dirty flag keeps the rows and value written above from counting as user
        // changes.
        this.getModel().setDataChanged(false);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        // The two expression events are matched by event name alone, whatever the key; the
        // suggestion events below are matched by key float and by name.
        if ("initExpressionTextDataEvent".equals(e.getEventName())) {
            String displayExpression = (String) this.getModel().getValue(DISPLAY_FUNCTION_TEXT);
            updateExpressionTextData(displayExpression);
        } else if ("returnExpressionText".equals(e.getEventName())) {
            // The control reports its current expression text, which is stored in the display
            // field so a later initExpressionTextDataEvent resends it.
            this.getModel().setValue(DISPLAY_FUNCTION_TEXT, args);
        }
        if (HRStringUtils.equals(key, "float")) {
            if (HRStringUtils.equals(name, "insertValue")) {
                insertItemValue(args);
            } else if ((HRStringUtils.equals(name, "appendLoadData") || HRStringUtils.equals(name, "searchListItem")) && HRStringUtils.isNotEmpty(args)) {
                // args is JSON with start, nodeId, searchValue and isAppend; isAppend counts only
                // when it is the string true, and a missing start reads as 0.
                JSONObject param = JSONObject.parseObject(args);
                int start = param.getIntValue("start");
                String nodeId = param.getString("nodeId");
                String searchValue = param.getString("searchValue");
                boolean isAppend = HRStringUtils.equals("true", param.getString("isAppend"));
                FloatResult floatResult = getItemValue(nodeId, start, searchValue);
                // Null means this node has no suggestion source, so nothing is sent to the
                // control.
                if (floatResult == null) {
                    return;
                }
                int offset = 0;
                if (floatResult.getItems() != null) {
                    offset = floatResult.getItems().size();
                }
                boolean isSearchInit = HRStringUtils.equals("searchListItem", name);
                // Replaces the constructor's nextStart with an absolute position, e.g. start 20
                // with 20 items returned gives 40 for the next appendLoadData request.
                floatResult.setNextStart(start + offset);
                showFloat(floatResult, nodeId, isAppend, isSearchInit);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void updateExpressionTextData(String displayExpression) {
        // Only the first call after afterBindData set init carries the field names and a change
        // flag and then switches to insert; every later call sends an empty field list and no
        // change flag.
        String method = getMethodName();
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put(KEY_DISPLAY_EXPR, displayExpression);
        data.put(METHOD_KEY, method);

        // The form's status parameter is passed to the control under pageStatus.
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        data.put(PAGE_STATUS,status);
        String fieldsMapStr = this.getPageCache().get(FIELDS);

        if (HRStringUtils.equals(method, METHOD_INIT) && HRStringUtils.isNotEmpty(fieldsMapStr)) {
            Map<String, String> fieldsMap = SerializationUtils.fromJsonString(fieldsMapStr, Map.class);
            data.put(FIELDS, fieldsMap.keySet());
            data.put(KEY_CHANGE_FLAG, changeFlag());
            setMethodName(METHOD_INSERT);
        } else {
            data.put(FIELDS, Collections.emptyList());
        }
        CustomControl customcontrol = this.getView().getControl(CONTROL_EXPRESSION);

        customcontrol.setData(data);
    }

    private void setMethodName(String method) {
        this.getPageCache().put(CACHE_KEY_METHOD, method);
    }

    private String getMethodName() {
        return this.getPageCache().get(CACHE_KEY_METHOD);
    }

    @ExcludeFromJacocoGeneratedReport
    private String changeFlag() {
        String changeFlagStr = this.getPageCache().get(KEY_CHANGE_FLAG);
        if (HRStringUtils.isEmpty(changeFlagStr)) {
            changeFlagStr = "0";
        }
        this.getPageCache().put(KEY_CHANGE_FLAG, HRStringUtils.equals(changeFlagStr, "0") ? "1" : "0");
        return changeFlagStr;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A missing bizAppNumber falls back to hbp; when the helper returns an empty Optional no
        // tree is built and functionItems is never cached, so later tree clicks have no functions
        // to look up.
        String bizAppNumber = (String)this.getView().getFormShowParameter().getCustomParam("bizAppNumber");
        if (HRStringUtils.isEmpty(bizAppNumber)){
            bizAppNumber = "hbp";
        }
        Optional<List<FunctionItem>> funcItemList = HRFunctionHelper.getFuncItemList(bizAppNumber);
        funcItemList.ifPresent(this::constructFunctionTreeView);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void search(SearchEnterEvent event) {
        // One handler serves both search boxes, told apart by the key of the source control.
        String searchKey = ((Search) event.getSource()).getKey();
        if (HRStringUtils.equals(searchKey, CONTROL_SEARCH_FIELD)) {
            String text = event.getText();
            List<Map<String, Object>> fields = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam(FIELDS);
            // Filters the field list from the show parameter by substring of the name using
            // String.contains, so matching is case-sensitive and empty text keeps every field.
            List<Map<String, Object>> filterFields = fields.stream().filter(field -> ((String) field.get(FIELD_NAME)).contains(text)).collect(Collectors.toList());
            int entryCount = getModel().getEntryRowCount(ENTRY_FIELD);
            // Every existing row is deleted first by the indices 0..count-1 from getIntArray, then
            // the matches are rebuilt from row 0 so row indices again line up with filterFields.
            getModel().deleteEntryRows(ENTRY_FIELD, getIntArray(entryCount));
            if (filterFields.size() > 0) {
                this.getModel().batchCreateNewEntryRow(ENTRY_FIELD, filterFields.size());
                for (int i = 0; i < filterFields.size(); ++i) {
                    this.getModel().setValue("name", filterFields.get(i).get(FIELD_NAME), i);
                    this.getModel().setValue("number", filterFields.get(i).get(FIELD_NUMBER), i);
                    this.getModel().setValue(VALUE_TYPE, filterFields.get(i).get(FIELD_TYPE), i);
                }
            }
        } else if (HRStringUtils.equals(searchKey, CONTROL_SEARCH_FUNCTION)) {
            //树节点检索
            String searchText = event.getText();
            TreeView tv = this.getView().getControl(TREE_VIEW_FUNCTION);
            // Tree search is handed to TreeViewSearchTool with the page cache and the tree key,
            // the key under which constructFunctionTreeView cached the serialized root node.
            TreeViewSearchTool.search(searchText, tv, this.getPageCache(), TREE_VIEW_FUNCTION);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            // In view status no button inserts anything.
            String status = (String) getView().getFormShowParameter().getCustomParam("status");
            if (HRStringUtils.equals(status,OperationStatus.VIEW.toString())){
                return;
            }
            String key = ((Button) source).getKey();
            String calBtnNum = btnControlMap.get(key);
            // Buttons whose key is not in btnControlMap do nothing; the rest insert their token
            // padded by updateCustomData, e.g. btnge inserts " >= ".
            if (HRStringUtils.isNotEmpty(calBtnNum)){
                updateCustomData(btnControlMap.get(key));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A single click previews values instead of inserting: the row's field number is the node
        // id and the first page of suggestions is shown, or the suggestion control is hidden when
        // there are none; negative row indexes are ignored.
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        if (HRStringUtils.equals(status,OperationStatus.VIEW.toString())){
            return;
        }
        int index = evt.getRow();
        if (index < 0) {
            return;
        }
        DynamicObject row = (DynamicObject) this.getModel().getEntryEntity(ENTRY_FIELD).get(index);
        String fieldNumber = row.getString("number");
        // With start 0 the constructor's nextStart, the number of items returned, is already the
        // position of the next page.
        FloatResult floatResult = getItemValue(fieldNumber, 0, null);
        if (floatResult == null || HRObjectUtils.isEmpty(floatResult.getItems())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"float"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"float"});
            showFloat(floatResult, fieldNumber, false, false);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void showFloat(FloatResult floatResult, String nodeId, boolean isAppend, boolean isSearchInit) {
        // The isAppend and isSearchInit keys are present only when true, isEnd is sent as a
        // string, and the millisecond timestamp makes each payload differ from the previous one
        // even when the items are the same.
        CustomControl floatControl = this.getView().getControl("float");
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(16);
        data.put("listItem", floatResult.getItems());
        data.put("treeDom", "flexpanelap12");
        data.put("nodeId", nodeId);
        data.put("nextStart", floatResult.getNextStart());
        if (isAppend) {
            data.put("isAppend", "true");
        }
        if (isSearchInit) {
            data.put("isSearchInit", "true");
        }
        data.put("isEnd", String.valueOf(floatResult.isEnd()));
        data.put("date", String.valueOf(new Date().getTime()));
        floatControl.setData(data);
    }


    @Override
    @ExcludeFromJacocoGeneratedReport
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double click inserts the field as its bracketed name, the same form used as keys of
        // the cached fields map, e.g. a row named Salary inserts " [Salary] ".
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        if (HRStringUtils.equals(status,OperationStatus.VIEW.toString())){
            return;
        }
        int index = evt.getRow();
        if (index < 0) {
            return;
        }
        DynamicObject row = (DynamicObject) this.getModel().getEntryEntity(ENTRY_FIELD).get(index);
        String fieldName = row.getString("name");
        updateCustomData("[" + fieldName + "]");
    }

    private void constructFunctionTreeView(List<FunctionItem> funcItems) {
        // Builds three levels: root id 0, one opened node per function group with parent 0, and
        // one leaf per function under its group. The serialized root goes to the page cache under
        // the tree key for searching, and the full group list, skipped keys included, goes under
        // functionItems for click lookups.
        TreeView tv = getView().getControl(TREE_VIEW_FUNCTION);
        String rootId = "0";
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部","ReportFunctionPlugin_5","hrmp-hbp-formplugin"),true);
        rootNode.setIsOpened(true);

        funcItems.forEach(functionGroup->{
            TreeNode tn1 = new TreeNode(rootId, functionGroup.getId(), functionGroup.getName(), true);
            tn1.setIsOpened(true);
            functionGroup.getChildren().forEach(functionItem->{
                // This return leaves only the current lambda call, so the remaining functions of
                // the group are still added.
                if (skipFunctionSet.contains(functionItem.getFunkey())) {
                    return;
                }
                TreeNode tn2 = new TreeNode(functionGroup.getId(), functionItem.getId(), functionItem.getName(), false);
                tn2.setLeaf(true);
                tn1.addChild(tn2);
            });
            rootNode.addChild(tn1);
        });
        tv.addNode(rootNode);
        this.getPageCache().put(tv.getKey(), SerializationUtils.toJsonString(rootNode));
        this.getPageCache().put("functionItems", SerializationUtils.toJsonString(funcItems));
    }

    private TreeNodeClickListener getTreeNodeClickListener() {
        // Single click shows the function's description and double click inserts its full name;
        // both resolve the node through the cached function list, so clicks on the root or a group
        // node match nothing and are ignored.
        return new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                Optional<FunctionItem> function = findFunctionByNodeId(evt.getNodeId().toString());
                if (!function.isPresent()) {
                    return;
                }
                Html funcDescription = getView().getControl("funcdescription");
                funcDescription.setConent(function.get().getFuncDescription());
                getView().setVisible(Boolean.TRUE, new String[]{"funcdescription"});
            }

            @Override
            public void treeNodeDoubleClick(TreeNodeEvent evt) {
                Optional<FunctionItem> function = findFunctionByNodeId(evt.getNodeId().toString());
                if (!function.isPresent()) {
                    return;
                }
                // Unlike a single click, a double click is refused in view status, checked after
                // the lookup succeeds.
                String status = (String) getView().getFormShowParameter().getCustomParam("status");
                if (HRStringUtils.equals(status,OperationStatus.VIEW.toString())){
                    return;
                }
                updateCustomData(function.get().getFuncFullName());
            }
        };
    }

    @ExcludeFromJacocoGeneratedReport
    private Optional<FunctionItem> findFunctionByNodeId(String nodeId) {
        // Re-parses the cached JSON on each call and searches only the children of each group,
        // returning the first function whose id equals the node id; a null parse result gives an
        // empty Optional.
        String functionItemStr = this.getPageCache().get("functionItems");
        List<FunctionItem> functionItems = JSON.parseArray(functionItemStr, FunctionItem.class);
        if (functionItems == null) {
            return Optional.empty();
        }
        return functionItems.stream().map(FunctionItem::getChildren).flatMap(Collection::stream)
                .filter(func->func != null && HRStringUtils.equals(func.getId(), nodeId)).findFirst();
    }

    @ExcludeFromJacocoGeneratedReport
    private void updateCustomData(String text) {
        // Sends one insertion to the expression control: the text padded with a space on each side
        // so tokens stay separated, e.g. and becomes " and ", plus the next change flag.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put(KEY_DISPLAY_EXPR, " " + text + " ");
        dataMap.put(KEY_CHANGE_FLAG,changeFlag());
        CustomControl customcontrol = this.getView().getControl(CONTROL_EXPRESSION);
        customcontrol.setData(dataMap);
    }

    @ExcludeFromJacocoGeneratedReport
    private void insertItemValue(String text) {
        // A value picked in the suggestion control is inserted as a double-quoted string without
        // padding, e.g. Beijing becomes "Beijing".
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put(KEY_DISPLAY_EXPR,"\"" + text + "\"");
        dataMap.put(KEY_CHANGE_FLAG,changeFlag());
        CustomControl customcontrol = this.getView().getControl(CONTROL_EXPRESSION);
        customcontrol.setData(dataMap);
    }

    @ExcludeFromJacocoGeneratedReport
    private int[] getIntArray(int rowCount) {
        // Returns the row indices 0 to rowCount-1 for deleteEntryRows, e.g. 3 gives {0, 1, 2} and
        // 0 gives an empty array.
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; ++rowI) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * 获取下拉数据项
     *
     * @return 下拉数据项及是否已加载到末尾
     *
     */
    @ExcludeFromJacocoGeneratedReport
    private FloatResult getItemValue(String nodeId, int start, String searchValue) {
        // Picks the suggestion source for a field number: base-data fields qualify only when the
        // number ends in .name or .number, and enum fields use the parent page's cached list first
        // and the entity's combo items otherwise. Any other case returns null, which both callers
        // treat as no suggestions.
        Set<String> baseDataFields = getBaseDataFields();
        Set<String> enumFields = getEnumFields();
        if (baseDataFields.isEmpty() && enumFields.isEmpty()) {
            return null;
        }

        // A base-data field ending in anything else, such as .id, falls through to the enum check.
        if (baseDataFields.contains(nodeId) && (nodeId.endsWith(".name") || nodeId.endsWith(".number"))) {
            return getBaseDataFloatList(nodeId, start, searchValue);
        } else if (enumFields.contains(nodeId)) {
            FloatResult fileSourceFieldEnumItems = getFileSourceFieldEnumItems(nodeId, start, searchValue);
            if (fileSourceFieldEnumItems == null) {
                return getEnumItemFloatList(nodeId, start, searchValue);
            } else {
                return fileSourceFieldEnumItems;
            }
        }

        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> getBaseDataMap() {
        // Both map readers return an empty map when the cache key is absent, which is the case
        // when afterBindData received no fields.
        String baseDataNumMapStr = this.getPageCache().get("baseDataNumMap");
        if (HRStringUtils.isNotEmpty(baseDataNumMapStr)) {
            return SerializationUtils.fromJsonString(baseDataNumMapStr, Map.class);
        }
        return Collections.emptyMap();
    }

    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> getEnumEntityNumMap() {
        String enumEntityNumMapStr = this.getPageCache().get("enumEntityNumMap");
        if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
            return SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
        }
        return Collections.emptyMap();
    }

    private Set<String> getBaseDataFields() {
        // The returned keys are the field numbers recorded in afterBindData for fields with a
        // base-data entity number.
        String baseDataNumMapStr = this.getPageCache().get("baseDataNumMap");
        if (HRStringUtils.isNotEmpty(baseDataNumMapStr)) {
            Map<String, String> baseDataNumMap = SerializationUtils.fromJsonString(baseDataNumMapStr, Map.class);
            return baseDataNumMap.keySet();
        }
        return Collections.emptySet();
    }

    private Set<String> getEnumFields() {
        String enumEntityNumMapStr = this.getPageCache().get("enumEntityNumMap");
        if (HRStringUtils.isNotEmpty(enumEntityNumMapStr)) {
            Map<String, String> enumEntityNumMap = SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
            return enumEntityNumMap.keySet();
        }
        return Collections.emptySet();
    }

    /**
     * 获取基础资料字段下拉数据项
     *
     * @return 下拉数据项及是否已加载到末尾
     *
     */
    @ExcludeFromJacocoGeneratedReport
    public FloatResult getBaseDataFloatList(String nodeId, int start, String searchValue) {
        // Fetches id, number and name of every matching row and pages in memory: rows start to
        // start+19 become items shown as name | number, inserting the name or the number depending
        // on the field suffix.
        Map<String, String> baseDataNumMap = getBaseDataMap();
        String baseDataNum = baseDataNumMap.get(nodeId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);
        QFilter filter = null;
        // A search applies a like filter on the column named by the field suffix; without search
        // text the filter stays null.
        if (HRStringUtils.isNotEmpty(searchValue)) {
            if (nodeId.endsWith(".name")) {
                filter = QFilter.like("name", searchValue);
            } else if (nodeId.endsWith(".number")) {
                filter = QFilter.like("number", searchValue);
            }
        }
        DynamicObjectCollection dys;
        // The job grade entity keeps only rows whose jobgradescm record is the current version;
        // other entities get a current-version filter only when their type inherits one of the two
        // time-sequence history templates.
        if (HRStringUtils.equals("hbjm_jobgradehr", baseDataNum)){
            QFilter jobGradQFilter = new QFilter("jobgradescm.iscurrentversion","=", true);
            dys = helper.queryOriginalCollection("id, number, name", new QFilter []{filter,jobGradQFilter});
        }else {
            String entityType = HisCommonService.getInstance().entityInhRelation(baseDataNum);
            if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType) || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
                QFilter hisFilter = new QFilter("iscurrentversion", "=", true);
                dys = helper.queryOriginalCollection("id, number, name", new QFilter[]{hisFilter,filter});
            } else {
                dys = helper.queryOriginalCollection("id, number, name", new QFilter[]{filter});
            }
        }
        List<SelectItem> selectItems = Lists.newArrayListWithExpectedSize(dys.size());
        // An empty result returns no items with isEnd true.
        if (dys.size() == 0) {
            return new FloatResult(selectItems, true);
        }

        dys.stream().skip(start).limit(20L).forEach(baseData -> {
            SelectItem selectItem = new SelectItem();
            selectItem.setShowValue(baseData.getString("name") + " | " + baseData.getString("number"));
            if (nodeId.endsWith(".name")) {
                selectItem.setShowKey(baseData.getString("name"));
            } else if (nodeId.endsWith(".number")) {
                selectItem.setShowKey(baseData.getString("number"));
            }

            selectItems.add(selectItem);
        });
        // isEnd holds when this page reaches the last row, e.g. 45 rows with start 40 return 5
        // items and 40 + 5 = 45.
        boolean isEnd = (start + selectItems.size() == dys.size());
        return new FloatResult(selectItems, isEnd);
    }

    /**
     * 获取枚举字段下拉数据项
     *
     * @return 下拉数据项及是否已加载到末尾
     *
     */
    @ExcludeFromJacocoGeneratedReport
    public FloatResult getEnumItemFloatList(String nodeId, int start, String searchValue) {
        Map<String, String> enumEntityNumMap = getEnumEntityNumMap();
        // The property name is the part after the last dot, e.g. field number a.status looks up
        // status in the entity recorded for that field.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(enumEntityNumMap.get(nodeId));
        String propName = nodeId;
        if (nodeId.contains(".")) {
            propName = nodeId.substring(nodeId.lastIndexOf('.') + 1);
        }
        IDataEntityProperty property = mainEntityType.getAllFields().get(propName);
        // A property that is not a combo throws KDBizException, and a combo without items returns
        // null.
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp)property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            if (comboItems == null) {
                return null;
            }
            if (HRStringUtils.isNotEmpty(searchValue)) {
                // Search is a case-sensitive substring match on each item's locale name, and both
                // the shown text and the inserted key are that name rather than the stored value.
                comboItems = comboItems.stream().filter(item -> item.getName().getLocaleValue().contains(searchValue)).collect(Collectors.toList());
            }

            List<SelectItem> selectItems = comboItems.stream().skip(start).limit(20L).map(item -> {
                SelectItem selectItem = new SelectItem();

                selectItem.setShowValue(item.getName().getLocaleValue());
                selectItem.setShowKey(item.getName().getLocaleValue());
                return selectItem;
            }).collect(Collectors.toList());
            // Paging and isEnd use the same 20-item window as the base-data list, counted against
            // the filtered list.
            boolean isEnd = (start + selectItems.size() == comboItems.size());
            return new FloatResult(selectItems, isEnd);
        } else {
            throw new KDBizException("property is error.");
        }
    }

    /**
     * 获取父页面缓存中的枚举字段数据项
     *
     * @return 下拉数据项及是否已加载到末尾
     *
     */
    @ExcludeFromJacocoGeneratedReport
    private FloatResult getFileSourceFieldEnumItems(String fieldNumber, int start, String searchValue) {
        // Reads enumItemMap from the parent page's own cache, a JSON map from field number to a
        // list of item strings. Null means the parent has no such map and lets getItemValue fall
        // back to combo items; when the map exists but lacks this field, getOrDefault yields an
        // empty list, giving an empty result with isEnd true and no fallback.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        String enumItemMapStr = this.getView().getViewNoPlugin(parentPageId).getPageCache().get("enumItemMap");
        if (HRStringUtils.isEmpty(enumItemMapStr)) {
            return null;
        }

        Map<String, List<String>> enumItemMap = SerializationUtils.fromJsonString(enumItemMapStr, Map.class);
        List<String> enumItems = enumItemMap.getOrDefault(fieldNumber, Lists.newArrayListWithCapacity(10));
        if (enumItems == null) {
            return null;
        }
        if (HRStringUtils.isNotEmpty(searchValue)) {
            enumItems = enumItems.stream().filter(item -> item.contains(searchValue)).collect(Collectors.toList());
        }
        List<SelectItem> selectItems = enumItems.stream().skip(start).limit(20L).map(enumItem -> {
            SelectItem selectItem = new SelectItem();
            selectItem.setShowValue(enumItem);
            selectItem.setShowKey(enumItem);
            return selectItem;
        }).collect(Collectors.toList());
        boolean isEnd = (start + selectItems.size() == enumItems.size());
        return new FloatResult(selectItems, isEnd);
    }

    /**
     * One page of suggestions plus whether it reaches the end of its source list; nextStart
     * defaults to the page size, which equals the next position only for a page starting at 0, and
     * customEvent sets it to start plus page size for later pages.
     */
    static class FloatResult {
        private final List<SelectItem> items;
        private final boolean isEnd;
        private int nextStart;

        public FloatResult(List<SelectItem> items, boolean isEnd) {
            this.items = items;
            this.isEnd = isEnd;
            // A null item list leaves nextStart at 0.
            if (items != null) {
                this.nextStart = items.size();
            }
        }

        public List<SelectItem> getItems() {
            return items;
        }

        public boolean isEnd() {
            return isEnd;
        }

        public int getNextStart() {
            return nextStart;
        }

        public void setNextStart(int nextStart) {
            this.nextStart = nextStart;
        }
    }
}
