/*
 * Drives an edit form where the user picks a query-list model and then sees its entities and
 * selectable fields in four entry grids. Choosing the model in mainentity loads its
 * QueryEntityType from the metadata cache and fills four grids: the entity grid (main plus joined
 * entities), the field grid (main-entity fields only), the joined-entity grid, and a full field
 * grid that also records each basedata field's base entity. Clicking an entity row refills the
 * field grid with that entity's fields. Each refill also stores its rows as JSON in the page cache
 * under CACHE, and the search box filters those rows to rebuild the field grid. Save and modify
 * results switch the view status and the visible toolbar buttons, and choosing a bizapp fills
 * bizcloud from that app's cloud.
 */
package kd.hr.hbp.formplugin.web.api;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the F7, row-click and search listener, so the three callbacks below receive
 * events from this form's controls.
 */
public class HRAPISourceEdit extends HRDataBaseEdit implements BeforeF7SelectListener, RowClickEventListener, SearchEnterListener {

    /**
     * Query-list model chosen by the user; every grid is derived from it, and its number is what
     * later handlers read back to reload the query metadata.
     */
    private static final String FIELD_MAINENTITY = "mainentity";

    /**
     * Card entry listing the main entity first and then every joined entity; a click on one of its
     * rows chooses which entity's fields fill ENTRY_FIELD.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Field grid showing one entity's select fields; it is rebuilt by a mainentity change, by
     * entity row clicks and by search.
     */
    private static final String ENTRY_FIELD = "entryfield";

    /**
     * Fully qualified class name used as the API type of a basedata field, whose own key has no
     * entry in the type map although its ".id" sub-key does.
     */
    private static final String FIELDTYPE_DYNAMICOBJECT = "kd.bos.dataentity.entity.DynamicObject";

    /**
     * Joined entities only, without the main entity.
     */
    private static final String ENTRY_ENTITY1 = "entryentity1";

    /**
     * Every select field of the query for all entities, with the base entity of basedata fields;
     * it is not cached and search does not touch it.
     */
    private static final String ENTRY_FIELD1 = "entryfield1";

    private static final String BAR_SAVE = "bar_save";

    private static final String FLEXPANELAP_1 = "flexpanelap1";

    private static final String SPLITCONTAINERAP = "splitcontainerap";

    private static final String BAR_MODIFY = "bar_modify";

    private static final String QUERYFIELD = "queryfield";

    private static final String QUERYFIELDNAME = "queryfieldname";

    private static final String QUERYFIELDENTITY = "queryfieldentity";

    private static final String APIFIELDKEY = "apifieldkey";

    private static final String APIFIELDNAME = "apifieldname";

    private static final String APIFIELDTYPE = "apifieldtype";

    /**
     * Page-cache key for the JSON list of the rows last written to ENTRY_FIELD; search reads it
     * but never rewrites it, so each search filters that full list rather than the previous search
     * result.
     */
    private static final String CACHE = "cache";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mainEntityEdit = this.getView().getControl(FIELD_MAINENTITY);
        mainEntityEdit.addBeforeF7SelectListener(this);
        // 数据子实体
        CardEntry entry = this.getControl(ENTRY_ENTITY);
        entry.addRowClickListener(this);
        // 查询字段
        Search search = this.getView().getControl("searchap");
        // The search box is optional on the layout; without it no search listener is added.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with an empty entity grid, the current user in puber, and the
        // entity/field panels and modify button hidden until a model is chosen and the record is
        // saved.
        int fieldRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (fieldRowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, this.getIntArray(fieldRowCount));
        }
        this.getModel().setValue("puber", RequestContext.get().getCurrUserId());
        this.getView().setVisible(false, new String[]{FLEXPANELAP_1});
        this.getView().setVisible(false, new String[]{SPLITCONTAINERAP});
        this.getView().setVisible(false, new String[]{BAR_MODIFY});

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, FIELD_MAINENTITY)) {
            setMainEntityQFilter(evt);
        }
    }

    /**
     * Limits the F7 list to records whose modeltype is QueryListModel; the number of the chosen
     * record is later cast to QueryEntityType.
     */
    private void setMainEntityQFilter(BeforeF7SelectEvent evt) {
        QFilter qFilter = new QFilter("modeltype", "=", "QueryListModel");
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        if (HRStringUtils.equals(FIELD_MAINENTITY, fieldKey)) {
            //切换数据子实体清空数据
            int entityRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            if (entityRowCount > 0) {
                this.getModel().deleteEntryRows(ENTRY_ENTITY, this.getIntArray(entityRowCount));
            }
            // The field grid is cleared as well, so no rows from the previous model remain,
            // including when the new value is null.
            int fieldRowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
            if (fieldRowCount > 0) {
                this.getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(fieldRowCount));
            }
            // Only the first change entry is read; its new value is the chosen model record, or
            // null when the field was cleared.
            ChangeData[] changeDataArr = propertyChangedArgs.getChangeSet();
            DynamicObject newMainEntityDy = (DynamicObject)changeDataArr[0].getNewValue();
            if (newMainEntityDy != null){
                this.getView().setVisible(true,new String[]{FLEXPANELAP_1});
                this.getView().setVisible(true,new String[]{SPLITCONTAINERAP});

                // The model number is the metadata key; it is also kept in the page cache under
                // queryEntityTpe.
                String mainEntity = newMainEntityDy.getString("number");
                QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntity);
                this.getPageCache().put("queryEntityTpe", mainEntity);

                // The entity grid is rebuilt first so that row 0, the main entity, is selected
                // before the field grid is filled with the main entity's fields, which is the same
                // content a click on row 0 produces.
                boolean isNull = this.setEntityEntry(queryEntityTpe);
                EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
                grid.selectRows(0);

                if (isNull) {
                    this.setFieldEntry(queryEntityTpe);
                }

                // The joined-entity grid and the full field grid do not depend on a selected row
                // and are rebuilt on every model change.
                this.setEntityEntry1(queryEntityTpe);
                this.setFieldEntry1(queryEntityTpe);
            }else{
                this.getView().setVisible(false,new String[]{FLEXPANELAP_1});
                this.getView().setVisible(false,new String[]{SPLITCONTAINERAP});
            }
        }
        //集成本地应用与所在应用一致
        if (StringUtils.equalsIgnoreCase(fieldKey, "bizapp")) {
            // bizcloud follows bizapp: the chosen app's id is resolved to its cloud record and
            // that record's id is written; clearing bizapp clears bizcloud.
            DynamicObject appDynamicObject = (DynamicObject)this.getModel().getValue("bizapp");
            if (appDynamicObject != null) {
                DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
                this.getModel().setValue("bizcloud", cloudDynamicObject.get("id"));
            }else{
                this.getModel().setValue("bizcloud", null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a non-null, successful result changes anything; a failed or missing result leaves
        // status and buttons as they are.
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if(StringUtils.equals("save",afterDoOperationEventArgs.getOperateKey())){
            if(opResult != null && opResult.isSuccess()){
                // After a save the form becomes read-only and offers modify.
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setVisible(true,new String[]{BAR_MODIFY});
            }
        }else if(StringUtils.equals("modify",afterDoOperationEventArgs.getOperateKey())){
            if(opResult != null && opResult.isSuccess()){
                // Modify reopens editing, shows save, hides save-and-new and modify, reselects the
                // first entity row and rebuilds the two selection-independent grids.
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().setVisible(true,new String[]{BAR_SAVE});
                this.getView().setVisible(false,new String[]{"bar_saveandnew"});
                this.getView().setVisible(false,new String[]{BAR_MODIFY});

                EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
                grid.selectRows(0);

                // Relies on mainentity holding a record; its number reloads the query metadata.
                String queryEntityTpeStr = ((DynamicObject)this.getModel().getValue(FIELD_MAINENTITY)).getString("number");
                QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityTpeStr);

                this.setEntityEntry1(queryEntityTpe);
                this.setFieldEntry1(queryEntityTpe);
            }
        }
    }
    /**
     * Maps each basedata field key, and each nested basedata path below it, to the id of its base
     * entity; fields of other kinds get no entry. Only setFieldEntry1 reads it, to fill
     * baseentityname.
     */
    private Map<String, String> getAllFieldEntity(QueryEntityType queryEntityTpe) {
        Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
        final Map<String, String> map = new HashMap((int)((double)allFields.size()));
        allFields.forEach((fieldKey, dataEntityProperty) -> {
            this.setAllFieldEntity(map, fieldKey, dataEntityProperty);
        });
        return map;
    }
    /**
     * Walks every property of a basedata field's complex type with a dotted key, e.g. org and then
     * org.parent if parent were itself basedata; a non-basedata property ends that branch without
     * adding anything.
     */
    private void setAllFieldEntity(Map<String, String> map, String fieldKey, IDataEntityProperty dataEntityProperty) {
        if (dataEntityProperty instanceof BasedataProp) {
            String baseEntityName = ((BasedataProp)dataEntityProperty).getBaseEntityId();
            map.put(fieldKey, baseEntityName);
            IDataEntityType dataEntityType = ((BasedataProp)dataEntityProperty).getComplexType();
            DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();
            for(IDataEntityProperty property : propertyColl){
                String propertyName = property.getName();
                setAllFieldEntity(map, fieldKey + "." + propertyName, property);
            }
        }
    }

    /**
     * Maps field keys to property type names, so a select field's API type can be looked up by its
     * alias.
     */
    private Map<String, String> getAllFieldType(QueryEntityType queryEntityTpe) {
        Map<String, IDataEntityProperty> allFields = queryEntityTpe.getAllFields();
        final Map<String, String> map = new HashMap((int)((double)allFields.size()));
        allFields.forEach((fieldKey, dataEntityProperty) -> {
            this.setAllFieldType(map, fieldKey, dataEntityProperty);
        });
        return map;
    }

    /**
     * A basedata field is not stored under its own key. Instead each sub-property goes in under
     * key.sub, nested basedata recurses further, and entry properties and multilanguagetext are
     * skipped. For a basedata field org with id and name, the map gets org.id and org.name but not
     * org, which is why callers test alias + ".id" to detect basedata.
     */
    private void setAllFieldType(Map<String, String> map, String fieldKey, IDataEntityProperty dataEntityProperty) {
        if (dataEntityProperty instanceof BasedataProp) {
            IDataEntityType dataEntityType = ((BasedataProp)dataEntityProperty).getComplexType();
            DataEntityPropertyCollection propertyColl = dataEntityType.getProperties();
            for(IDataEntityProperty property : propertyColl){
                if (property instanceof EntryProp || property.getName().equals("multilanguagetext")) {
                    continue;
                }

                if (property instanceof BasedataProp) {
                    String propertyName = property.getName();
                    setAllFieldType(map, fieldKey + "." + propertyName, property);
                } else {
                    String fieldType = property.getPropertyType().getName();
                    String propertyName = property.getName();
                    map.put(fieldKey + "." + propertyName, fieldType);
                }
            }
        } else {
            // A plain field maps its key straight to its type's class name.
            String fieldType = dataEntityProperty.getPropertyType().getName();
            map.put(fieldKey, fieldType);
        }
    }

    /**
     * Fills ENTRY_ENTITY with one row per entity: row 0 is the main entity, followed by the joined
     * entity types in the order the query returns them. Always returns true.
     */
    private boolean setEntityEntry(QueryEntityType queryEntityTpe) {
        // 存放虚拟实体类
        List<MainEntityType> joinEntityList = new ArrayList<>();
        // 主实体
        MainEntityType mainEntityType = (MainEntityType) queryEntityTpe.getMainEntityType();
        joinEntityList.add(mainEntityType);
        // 所有关联字段的实体
        joinEntityList.addAll(queryEntityTpe.getAllJoinEntityType());

        IDataModel model = this.getModel();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY, this.getIntArray(rowCount));
        }
        // Rows are created in one batch right after clearing, so row indexes 0..n-1 line up with
        // positions in joinEntityList for the setValue calls below.
        model.batchCreateNewEntryRow(ENTRY_ENTITY, joinEntityList.size());
        for (int rowI = 0; rowI < joinEntityList.size(); rowI++) {
            // Key and display name are read from the type of a fresh instance of each entity type.
            DynamicObject dy = (DynamicObject) joinEntityList.get(rowI).createInstance();
            String entityKey = dy.getDataEntityType().getName();
            model.setValue("entitykey", entityKey, rowI);
            LocaleString entity = dy.getDataEntityType().getDisplayName();
            model.setValue("entity", entity, rowI);
        }
        return true;
    }

    /**
     * Fills ENTRY_FIELD with only the main entity's select fields and caches the same rows for
     * search; runs when a model is chosen.
     */
    private void setFieldEntry(QueryEntityType queryEntityTpe) {
        Map<String, String> allFieldType = getAllFieldType(queryEntityTpe);
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(rowCount));
        }
        model.beginInit();
        // Column order must match the argument order of addRow in putMap: query key, query name,
        // owning entity, API key, API name, API type.
        TableValueSetter vs = new TableValueSetter();
        vs.addField(QUERYFIELD);
        vs.addField(QUERYFIELDNAME);
        vs.addField(QUERYFIELDENTITY);
        vs.addField(APIFIELDKEY);
        vs.addField(APIFIELDNAME);
        vs.addField(APIFIELDTYPE);

        List<Map<String, String>> list = new ArrayList<>(queryFieldList.size());
        List<String> joinEntityList = getJoinEntityList(queryEntityTpe);
        String mainEntity = queryEntityTpe.getMainEntityType().getName();

        this.putMap(allFieldType, queryFieldList, vs, list, joinEntityList, mainEntity);

        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        // The cache is replaced with exactly the rows put on the grid, so search filters the main
        // entity's fields until an entity row click replaces the cache.
        pageCache.put(CACHE, SerializationUtils.toJsonString(list));
        model.batchCreateNewEntryRow(ENTRY_FIELD, vs);
        model.endInit();
        // The grid is refreshed after endInit so the batch-created rows are shown.
        this.getView().updateView(ENTRY_FIELD);
    }

    /**
     * For each select field, the API type is looked up by alias, falling back to the DynamicObject
     * class name when only alias.id is known. The owning entity is the first joined entity whose
     * name prefixes the alias, else the main entity. Only fields whose owner equals the main
     * entity, ignoring case, are added to both vs and list.
     */
    private void putMap(Map<String, String> allFieldType, List<QuerySelectField> queryFieldList, TableValueSetter vs, List<Map<String, String>> list, List<String> joinEntityList, String mainEntity) {
        for (QuerySelectField queryField : queryFieldList) {
            String alias = queryField.getAlias();
            String newAlias = alias;
            String displayNameStr = queryField.getDisplayName();
            String fieldType = allFieldType.get(alias);
            if (HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias + ".id") != null) {
                fieldType = FIELDTYPE_DYNAMICOBJECT;
            }
            String queryFieldEntityStr = this.getFieldEntity(alias, joinEntityList);
            if(HRStringUtils.isEmpty(queryFieldEntityStr)){
                queryFieldEntityStr = mainEntity;
            }else{
                // A joined field loses everything up to and including the first dot: with joined
                // entity bos_org and alias bos_org.name, aliasSub is bos_org and newAlias is name.
                String aliasSub = alias.substring(0, alias.indexOf("."));
                newAlias = alias.substring(aliasSub.length() + 1, alias.length());
            }
            // Fields owned by a joined entity are skipped here; they appear only when their entity
            // row is clicked.
            if(StringUtils.equalsIgnoreCase(mainEntity,queryFieldEntityStr)){
                vs.addRow(newAlias, displayNameStr, queryFieldEntityStr, newAlias, displayNameStr, fieldType);
                Map<String, String> map = new HashMap<>(vs.getFields().size());
                map.put(QUERYFIELD,newAlias);
                map.put(QUERYFIELDNAME,displayNameStr);
                map.put(QUERYFIELDENTITY,queryFieldEntityStr);
                map.put(APIFIELDKEY,newAlias);
                map.put(APIFIELDNAME,displayNameStr);
                map.put(APIFIELDTYPE,fieldType);
                list.add(map);
            }
        }
    }

    /**
     * Names of the joined entities in the order getJoinEntitys returns them; that order decides
     * which name wins when several prefix the same alias.
     */
    private List<String> getJoinEntityList(QueryEntityType queryEntityTpe) {
        List<JoinEntity> joinEntityList = queryEntityTpe.getJoinEntitys();
        List<String> entityList = new ArrayList<>(joinEntityList.size());
        for (JoinEntity joinEntity : joinEntityList) {
            entityList.add(joinEntity.getEntityName());
        }
        return entityList;
    }

    /**
     * Returns the first matching join entity name, or an empty string when none matches, which
     * callers treat as the main entity.
     */
    private String getFieldEntity(String queryField, List<String> joinEntityList) {
        String entity = "";
        // 字段别名以关联实体名开头时，该字段属于这个关联实体
        for (String joinEntity : joinEntityList) {
            if (queryField.startsWith(joinEntity)) {
                entity = joinEntity;
                break;
            }
        }
        return entity;
    }

    /**
     * Builds {0, 1, ..., rowCount-1}, e.g. 3 gives {0, 1, 2}, so deleteEntryRows removes every row
     * of an entry.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * Reads the entitykey of the clicked row and refills ENTRY_FIELD with that entity's fields.
     * The query metadata is reloaded from the mainentity number on each click rather than kept
     * between events, so mainentity must hold a record.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        String entitykey = entity.getString("entitykey");
        String queryEntityTpeStr = ((DynamicObject)this.getModel().getValue(FIELD_MAINENTITY)).getString("number");
        // 当前查询结果中的全部元数据信息
        QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityTpeStr);
        this.setFieldEntry(queryEntityTpe, entitykey);
    }

    /**
     * Same as the one-argument version, except that a field is kept when its owning entity equals
     * entityName rather than the main entity; a null query type leaves the grid and the cache
     * untouched.
     */
    private void setFieldEntry(QueryEntityType queryEntityTpe, String entityName) {
        if (queryEntityTpe == null) {
            return;
        }
        Map<String, String> allFieldType = getAllFieldType(queryEntityTpe);
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 清空字段分录
        int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(rowCount));
        }
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField(QUERYFIELD);
        valueSetter.addField(QUERYFIELDNAME);
        valueSetter.addField(QUERYFIELDENTITY);
        valueSetter.addField(APIFIELDKEY);
        valueSetter.addField(APIFIELDNAME);
        valueSetter.addField(APIFIELDTYPE);
        List<String> joinEntitys = HRAPISourceEdit.this.getJoinEntityList(queryEntityTpe);
        String mainEntityStr = queryEntityTpe.getMainEntityType().getName();
        List<Map<String, String>> list = new ArrayList<>(queryFieldList.size());
        for (QuerySelectField queryField : queryFieldList) {
            queryField(entityName, allFieldType, valueSetter, joinEntitys, mainEntityStr, list, queryField);
        }
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        // The cache now holds only the clicked entity's rows, so later searches filter within that
        // entity.
        pageCache.put(CACHE, SerializationUtils.toJsonString(list));
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_FIELD, valueSetter);
        model.endInit();
        this.getView().updateView(ENTRY_FIELD);
    }

    /**
     * Builds one row for a select field with the same type, owner and prefix-stripping rules as
     * putMap, adding it to both valueSetter and list only when its owner matches entityName,
     * ignoring case.
     */
    private void queryField(String entityName, Map<String, String> allFieldType, TableValueSetter valueSetter, List<String> joinEntitys, String mainEntityStr, List<Map<String, String>> list, QuerySelectField queryField) {
        String subStr;
        String alias = queryField.getAlias();
        String newAlias = alias;
        String displayName = queryField.getDisplayName();
        String fieldTypeStr = allFieldType.get(alias);
        if (HRStringUtils.isEmpty(fieldTypeStr) && allFieldType.get(alias + ".id") != null) {
            fieldTypeStr = FIELDTYPE_DYNAMICOBJECT;
        }
        String queryFieldEntity = this.getFieldEntity(alias, joinEntitys);
        if(HRStringUtils.isEmpty(queryFieldEntity)){
            queryFieldEntity = mainEntityStr;
        }else{
            subStr = alias.substring(0, alias.indexOf("."));
            newAlias = alias.substring(subStr.length() + 1, alias.length());
        }
        if(StringUtils.equalsIgnoreCase(entityName, queryFieldEntity)){
            valueSetter.addRow(newAlias, displayName, queryFieldEntity, newAlias, displayName, fieldTypeStr);
            Map<String, String> map = new HashMap(valueSetter.getFields().size());
            // The cache keeps the stripped alias shown on the grid row, so search rebuilds the
            // same keys after a row click.
            map.put(QUERYFIELD,newAlias);
            map.put(QUERYFIELDNAME,displayName);
            map.put(QUERYFIELDENTITY,queryFieldEntity);
            map.put(APIFIELDKEY,newAlias);
            map.put(APIFIELDNAME,displayName);
            map.put(APIFIELDTYPE,fieldTypeStr);
            list.add(map);
        }
    }

    @Override
    public void search(SearchEnterEvent evt){
        String searchText = evt.getText();
        // Empty text matches every cached row, so the full field list is restored.
        if(StringUtils.isEmpty(searchText)){
            searchText = "";
        }
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        String cacheJson = pageCache.get(CACHE);
        // Without a cache entry, i.e. before any field grid was filled, the grid is left as it is.
        if(!StringUtils.isEmpty(cacheJson)){
            // Each cached entry is a map keyed by the six column names.
            List<Map<String, String>> cacheList = (List)SerializationUtils.fromJsonString(cacheJson, List.class);
            AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
            int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD);
            if(rowCount > 0){
                // The grid is emptied before refilling, so a search that matches nothing leaves
                // ENTRY_FIELD empty.
                this.getModel().deleteEntryRows(ENTRY_FIELD, this.getIntArray(rowCount));
            }
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField(QUERYFIELD);
            tvs.addField(QUERYFIELDNAME);
            tvs.addField(QUERYFIELDENTITY);
            tvs.addField(APIFIELDKEY);
            tvs.addField(APIFIELDNAME);
            tvs.addField(APIFIELDTYPE);
            for (Map<String, String> map : cacheList) {
                String queryfield = map.get(QUERYFIELD);
                String queryfieldname = map.get(QUERYFIELDNAME);
                String queryfieldentity = map.get(QUERYFIELDENTITY);
                String apifieldkey = map.get(APIFIELDKEY);
                String apifieldname = map.get(APIFIELDNAME);
                String apifieldtype = map.get(APIFIELDTYPE);
                // The match is a case-sensitive substring test on the query key, query name or
                // owning entity; API key, name and type are carried over but not searched.
                if(queryfield.contains(searchText) || queryfieldname.contains(searchText) || queryfieldentity.contains(searchText)){
                    tvs.addRow(queryfield,queryfieldname,queryfieldentity,apifieldkey,apifieldname,apifieldtype);
                }
            }
            dataModel.beginInit();
            dataModel.batchCreateNewEntryRow(ENTRY_FIELD, tvs);
            dataModel.endInit();
            this.getView().updateView(ENTRY_FIELD);
        }
    }

    /**
     * Fills ENTRY_ENTITY1 with the joined entities only, excluding the main entity, loaded in one
     * batch.
     */
    private void setEntityEntry1(QueryEntityType queryEntityTpe) {
        // 获取所有关联实体
        List<MainEntityType> joinEntityList = queryEntityTpe.getAllJoinEntityType();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //清空实体分录
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY1);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_ENTITY1, this.getIntArray(rowCount));
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("entitykey1");
        vs.addField("entity1");

        for (MainEntityType joinEntity : joinEntityList) {
            DynamicObject dy = (DynamicObject) joinEntity.createInstance();
            String entityKey = dy.getDataEntityType().getName();
            LocaleString entity = dy.getDataEntityType().getDisplayName();
            vs.addRow(entityKey,entity);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY1, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY1);
    }

    /**
     * Fills ENTRY_FIELD1 with every select field of the query, whatever its owning entity, adding
     * the base entity id for basedata fields. Unlike ENTRY_FIELD, these rows are neither filtered
     * by entity nor cached for search.
     */
    private void setFieldEntry1(QueryEntityType queryEntityTpe) {
        Map<String, String> allFieldType = getAllFieldType(queryEntityTpe);
        Map<String, String> allEntity = getAllFieldEntity(queryEntityTpe);
        List<QuerySelectField> queryFieldList = queryEntityTpe.getSelectFields();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 清空字段分录
        int rowCount = this.getModel().getEntryRowCount(ENTRY_FIELD1);
        if (rowCount > 0) {
            this.getModel().deleteEntryRows(ENTRY_FIELD1, this.getIntArray(rowCount));
        }
        TableValueSetter vs = new TableValueSetter();
        vs.addField("queryfield1");
        vs.addField("queryfieldname1");
        vs.addField("queryfieldentity1");
        vs.addField("apifieldkey1");
        vs.addField("apifieldname1");
        vs.addField("apifieldtype1");
        vs.addField("baseentityname");

        List<String> joinEntityList = this.getJoinEntityList(queryEntityTpe);
        String mainEntity = queryEntityTpe.getMainEntityType().getName();
        for(QuerySelectField queryField : queryFieldList){
            String alias = queryField.getAlias();
            String newAlias = alias;
            String displayName = queryField.getDisplayName();
            String fieldType = allFieldType.get(alias);
            // Non-basedata fields keep an empty base entity name.
            String baseEntityName = "";
            if(HRStringUtils.isEmpty(fieldType) && allFieldType.get(alias+".id") != null){
                fieldType = FIELDTYPE_DYNAMICOBJECT;
                // allEntity is keyed by the same top-level field keys that select aliases use, so
                // a basedata alias finds its base entity id directly.
                baseEntityName = allEntity.get(alias);
            }
            String queryFieldEntity = this.getFieldEntity(alias,joinEntityList);
            if(HRStringUtils.isEmpty(queryFieldEntity)){
                queryFieldEntity = mainEntity;
            }else{
                String aliasSub = alias.substring(0, alias.indexOf("."));
                newAlias = alias.substring(aliasSub.length()+1, alias.length());
            }
            // Seven values in the column order declared above, the last being the base entity
            // name.
            vs.addRow(newAlias,displayName,queryFieldEntity,newAlias,displayName,fieldType,baseEntityName);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_FIELD1, vs);
        model.endInit();
        this.getView().updateView(ENTRY_FIELD1);
    }

}
