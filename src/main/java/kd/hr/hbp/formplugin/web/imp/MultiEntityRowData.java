/*
 * Turns one imported spreadsheet row, held as JSON grouped by entity name, into one DynamicObject
 * per entity and gathers what the rest of the import needs for that row. buildRowData must run
 * first: it checks the row's entity keys against the template, picks the main entity and caches
 * each entity's JSON. convertToDynamicObject then creates the objects, fills fields through an
 * ordered predicate-to-setter table, and queues base-data lookups in the shared BasedataContianer.
 * Conversion problems are not thrown but written to the ImportLogger under the row number, each
 * distinct message once. When the row matches stored records, updateDyFromDataSetMap copies their
 * ids and switches the operation to override, and updateRowDyFromDataSetMap merges imported values
 * and entry rows into a loaded object.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * One instance describes a single spreadsheet row: rownum, entityJson and rowDynamicObjectMap all
 * refer to that row, and every log line is filed under rownum.
 */
public class MultiEntityRowData implements Serializable {
    private static final long serialVersionUID = -277438146593827899L;
    /**
     * log
     */
    private static final Log LOG = LogFactory.getLog(MultiEntityRowData.class);
    /**
     * Resource project key passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    private static final String HR_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    /**
     * 分录主键正则
     */
    private static final String ENTRY_ID_REGEX = "^\\d{10,19}$";
    /**
     * 分录主键
     */
    private static final Pattern ENTRY_ID_PATTERN = Pattern.compile(ENTRY_ID_REGEX);
    /**
     * 实体的类型和对应处理
     */
    private final Map<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> instanceofMap = Maps.newLinkedHashMapWithExpectedSize(16);
    /**
     * 基础资料引用值
     */
    private final Map<String, Map<String, List<String>>> entityBaseDataRefMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 批量导入的excel数据
     */
    private Map<String, JSONObject> entityJson = Maps.newHashMap();
    /**
     * 导入的excel业务对象
     */
    private Map<String, DynamicObject> rowDynamicObjectMap = Maps.newHashMap();
    /**
     * 基础资料引用
     */
    private Multimap<String, String> entityBasedataMap = ArrayListMultimap.create();
    /**
     * 实体的表单
     */
    private Map<String, ImportEntity> entityMap = Maps.newHashMap();
    /**
     * 导入数据
     */
    private ImportBillData billData;
    /**
     * 单据模板
     */
    private String tempCode;
    /**
     * 批量操作方式
     */
    private String optionCode;
    /**
     * 主实体
     */
    private String mainEntity;
    /**
     * 导入日志
     */
    private ImportLogger importLogger;
    /**
     * 当前行数
     */
    private Integer rownum;
    /**
     * 维护现有的基础资料
     */
    private BasedataContianer contianer;

    /**
     * 操作的业务对象
     */
    private DynamicObject opEntity;
    /**
     * key集合
     */
    private List<String> keyfields = Lists.newArrayList();
    /**
     * 多实体meta
     */
    private MultiEntityQueryConfig queryConfig;

    /**
     * Stores collaborators and registers the property setters; no row data is read until
     * buildRowData is called.
     */
    public MultiEntityRowData(MultiEntityQueryConfig queryConfig, ImportBillData billData, String optionCode, ImportLogger importLogger, BasedataContianer contianer, String tempCode) {
        super();
        this.billData = billData;
        this.optionCode = optionCode;
        this.importLogger = importLogger;
        this.contianer = contianer;
        this.queryConfig = queryConfig;
        this.init();
        this.tempCode = tempCode;
    }

    /**
     * Text, combo, boolean and long values are stored as given; decimals go through their string
     * form; date, time and entry values are parsed or expanded by the helpers below.
     */
    private void init() {
        this.instanceofMap.put(prop -> prop instanceof TextProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        this.instanceofMap.put(prop -> prop instanceof LargeTextProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        this.instanceofMap.put(prop -> prop instanceof VarcharProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        this.instanceofMap.put(prop -> prop instanceof MuliLangTextProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        this.instanceofMap.put(prop -> prop instanceof ComboProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        this.instanceofMap.put(prop -> prop instanceof BooleanProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        this.instanceofMap.put(prop -> prop instanceof LongProp, (pair, dy) -> dy.set(pair.getLeft(), pair.getRight()));
        // A Double 12.5 becomes "12.5" and then BigDecimal 12.5; a value such as "abc" throws
        // NumberFormatException, which setDynamicObject catches and logs.
        this.instanceofMap.put(prop -> prop instanceof DecimalProp, (pair, dy) -> dy.set(pair.getLeft(), new BigDecimal(String.valueOf(pair.getRight()))));
        this.instanceofMap.put(prop -> prop instanceof DateProp, (pair, dy) -> this.parseDatePropData(pair.getLeft(), pair.getRight(), dy));
        this.instanceofMap.put(prop -> prop instanceof TimeProp, (pair, dy) -> this.parseTimePropData(pair.getLeft(), pair.getRight(), dy));
        this.instanceofMap.put(prop -> prop instanceof DateTimeProp, (pair, dy) -> this.parseDateTimePropData(pair.getLeft(), pair.getRight(), dy));
        this.instanceofMap.put(prop -> prop instanceof EntryProp, (pair, dy) -> this.parseEntryPropData(pair.getLeft(), pair.getRight(), dy));
    }

    /**
     * Collectors.toMap needs unique entity names; a repeated name throws IllegalStateException
     * before the template check runs.
     */
    public void buildRowData(List<ImportEntity> entitiesList) {
        Set<String> jsonFieldSet = this.billData.getData().getJSONObject("data").keySet();
        this.rownum = this.billData.getData().getInteger("rownum");
        Map<String, ImportEntity> tempEntityMap = entitiesList.stream().collect(Collectors.toMap(ImportEntity::getEntityName, Function.identity()));
        // excel表单
        Set<String> diffEntitySet = Sets.difference(jsonFieldSet, tempEntityMap.keySet()).copyInto(Sets.newHashSetWithExpectedSize(jsonFieldSet.size()));
        // With data keys {a, b} and template entities {a, c}, key b has no template entity, so the
        // row is logged and the import of it is aborted by the exception.
        if (diffEntitySet.size() > 0) {
            this.importLogger.log(this.rownum, ResManager.loadKDString("模板校验失败；", "MultiEntityRowData_1", HR_HBP_FORMPLUGIN));
            throw new KDBizException(ResManager.loadKDString("模板校验失败；", "MultiEntityRowData_1", HR_HBP_FORMPLUGIN));
        }
        // 获取需要导入的单据
        Iterator<Map.Entry<String, ImportEntity>> iterator = tempEntityMap.entrySet().iterator();
        // Template entities with no data in this row are dropped: data keys {a} and template {a,
        // c} leave entityMap as {a}.
        while (iterator.hasNext()) {
            Map.Entry<String, ImportEntity> next = iterator.next();
            if (!jsonFieldSet.contains(next.getKey())) {
                iterator.remove();
            }
        }
        this.entityMap = tempEntityMap;
        // The main entity comes from the full list, so it is set even if that entity has no data
        // in the row; with none flagged it stays null, and with several flagged findAny does not
        // promise which one wins.
        entitiesList.stream()
                .filter(ImportEntity::isMainEntity)
                .findAny()
                .map(ImportEntity::getEntityName)
                .ifPresent(entityName -> this.mainEntity = entityName);
        // Each data value is cast to JSONObject, so every entity's data must be a JSON object.
        this.getBillData().getData().getJSONObject("data").entrySet().forEach((entry) -> {
            JSONObject object = this.entityJson.put(entry.getKey(), (JSONObject)entry.getValue());
        });
    }

    /**
     * Returns null if the main entity was not converted for this row.
     */
    public DynamicObject getMainEntityDy() {
        return (DynamicObject)this.getRowDynamicObject().get(this.getMainEntity());
    }

    /**
     * For the main entity the id property name itself is the dataSetMap key; other entities map it
     * through queryConfig. A key missing from dataSetMap sets the id to null.
     */
    public void updateDyFromDataSetMap(Map<String, Object> dataSetMap) {
        this.getRowDynamicObject().entrySet().stream().forEach((entry) -> {
            String entityName = (String)entry.getKey();
            DynamicObject entityDy = (DynamicObject)entry.getValue();
            String idProp = this.queryConfig.getIdProp(entityName);
            String idKey = idProp;
            if (!HRStringUtils.equals(this.getMainEntity(), entityName)) {
                idKey = this.queryConfig.getDataSetIdKey(entityName, idProp);
            }

            Object idValue = dataSetMap.get(idKey);
            entityDy.set(idProp, idValue);
        });
        // Switching to override means a later convertToDynamicObject skips checkEntityIDDuplicate,
        // which only runs for "new".
        this.optionCode = "override";
    }

    /**
     * setNullFields must be present: key "0" lists main fields to clear, key "-1" holds the entry
     * property name at index 0, and any other key is an entry id string listing that entry's
     * fields to clear.
     */
    public void updateRowDyFromDataSetMap(Map<String, Object> dataSetMap, DynamicObject dbDy, String entityId) {
        JSONObject setNullFields = (JSONObject)this.getBillData().getData().get("setNullFields");
        JSONArray mainFieldArray = setNullFields.getJSONArray("0");
        JSONArray entryFieldKey = setNullFields.getJSONArray("-1");
        DynamicObject entityDy = (DynamicObject)this.getRowDynamicObject().get(entityId);
        // Keys come from dataSetMap but the values copied are read from the imported object for
        // entityId.
        Iterator<Map.Entry<String, Object>> dataSetIterator = dataSetMap.entrySet().iterator();

        while (dataSetIterator.hasNext()) {
            Map.Entry<String, Object> entry = dataSetIterator.next();
            Object value = entityDy.get(entry.getKey());
            // A field imported as null and not listed under "0" is skipped, so the loaded value
            // stays; if listed, the null is written and the field is cleared. "id" is copied only
            // when listed.
            if (("id".equals(entry.getKey()) || Objects.isNull(value)) && (Objects.isNull(mainFieldArray) || !mainFieldArray.contains(entry.getKey()))) {
                continue;
            }

            // Multi-language values are copied as a new HashMap and only when they are
            // ILocaleString; entry properties are skipped here and merged below.
            if (dbDy.getDynamicObjectType().getProperty((String)entry.getKey()) instanceof MuliLangTextProp) {
                if (value instanceof ILocaleString) {
                    dbDy.set((String)entry.getKey(), new HashMap((ILocaleString)value));
                }
            } else if (!(dbDy.getDynamicObjectType().getProperty((String)entry.getKey()) instanceof EntryProp)) {
                dbDy.set((String)entry.getKey(), value);
            }
        }

        // Only the first element of the "-1" array is used, so one entry collection per call is
        // merged.
        if (entryFieldKey != null) {
            String entryNumber = entryFieldKey.getString(0);
            DynamicObjectCollection idEmptyCollection = new DynamicObjectCollection();
            DynamicObjectCollection idNotEmptyCollection = new DynamicObjectCollection();
            entityDy.getDynamicObjectCollection(entryNumber).forEach((entry) -> {
                // An id that is null, empty or "0" marks the imported row as new.
                if (entry.getPkValue() != null && entry.getPkValue().toString().length() != 0 && !"0".equals(entry.getPkValue().toString())) {
                    idNotEmptyCollection.add(entry);
                } else {
                    idEmptyCollection.add(entry);
                }

            });
            DynamicObjectCollection entryCollection = dbDy.getDynamicObjectCollection(entryNumber);
            // Collectors.toMap requires distinct entry ids in the loaded collection; a repeated id
            // raises IllegalStateException.
            Map<String, DynamicObject> entryMap = (Map)entryCollection.stream().collect(Collectors.toMap((entry) -> {
                return entry.getPkValue().toString();
            }, (entry) -> {
                return entry;
            }));
            Iterator<DynamicObject> importEntryIterator = idNotEmptyCollection.iterator();

            while(importEntryIterator.hasNext()) {
                DynamicObject importEntry = importEntryIterator.next();
                DynamicObject entry = (DynamicObject)entryMap.get(importEntry.getPkValue().toString());
                // An imported id not found among loaded entries is appended as a new row; loaded
                // entries absent from the import are left unchanged.
                if (entry == null) {
                    entry = entryCollection.addNew();
                    this.handleEntry(setNullFields, entry, importEntry);
                } else {
                    this.handleEntry(setNullFields, entry, importEntry);
                }
            }

            // Rows without an id are always appended.
            idEmptyCollection.forEach((importEntry) -> {
                DynamicObject entry = entryCollection.addNew();
                this.handleEntry(setNullFields, entry, importEntry);
            });
        }

        // The merged loaded object replaces the imported one, so later readers of this row see
        // dbDy.
        this.getRowDynamicObject().put(entityId, dbDy);
    }

    /**
     * Copies a property when it is not "id" and the imported value is non-null, or when the name
     * is listed under this entry's id in setNullFields, which also lets a null clear the field;
     * "id" is copied only when listed.
     */
    private void handleEntry(JSONObject setNullFields, DynamicObject entry, DynamicObject importEntry) {
        JSONArray entrySetNullFields = setNullFields.getJSONArray(String.valueOf(entry.getPkValue()));
        entry.getDynamicObjectType().getProperties().forEach((property) -> {
            String name = property.getName();
            if ((!"id".equals(name) && Objects.nonNull(importEntry.get(name)) || Objects.nonNull(entrySetNullFields) && entrySetNullFields.contains(name))) {
                entry.set(name, importEntry.get(name));
            }

        });
    }

    /**
     * 格式转化
     */
    public void convertToDynamicObject(Function<String, Set<String>> baseDataPropsFunc, BiConsumer<MultiEntityRowData, DynamicObject> consumer) {
        // entityMap is a HashMap, so the order in which entities are converted is not fixed.
        this.entityMap.forEach((key, value) -> {
            this.convertToDynamicObject(key, baseDataPropsFunc, consumer);
        });
    }

    /**
     * Entities with no JSON in this row are skipped and get no object.
     */
    private void convertToDynamicObject(String entityName, Function<String, Set<String>> baseDataPropsFunc, BiConsumer<MultiEntityRowData, DynamicObject> consumer) {
        JSONObject jsonObject = this.entityJson.get(entityName);
        if (Objects.isNull(jsonObject)) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        DynamicObject dynamicObject = (DynamicObject)entityType.createInstance();
        // A fresh primary key is generated and the object registered before filling, so consumer
        // callbacks can already find it through getRowDynamicObject.
        Long pkId = ORM.create().genLongId(entityName);
        dynamicObject.set(entityType.getPrimaryKey().getName(), pkId);
        this.rowDynamicObjectMap.put(entityName, dynamicObject);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            // Defaults are set before the spreadsheet value is read, so a field absent from the
            // row keeps its default while a present value overrides it.
            if (prop instanceof FieldProp && (((FieldProp) prop).getDefValue() != null)) {
                dynamicObject.set(prop.getName(), ((FieldProp) prop).getDefValue());
            }
            // Creator fields always receive the current user id, whatever the row contains.
            if (prop instanceof CreaterProp) {
                dynamicObject.set(prop.getName(), RequestContext.get().getCurrUserId());
            }
            Object fieldValue = this.getPropValues(jsonObject, prop);
            // A null value skips both base-data registration and setting the field.
            if (Objects.isNull(fieldValue)) {
                continue;
            }
            // Only base-data properties whose JSON holds a nested object are registered; other
            // properties pass through setBaseDataRef unchanged.
            this.setBaseDataRef(entityName, baseDataPropsFunc, jsonObject, prop);
            // Base-data fields inside entry rows are registered under the header entity name, once
            // for each row that contains the field.
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties =
                    ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
                List<IDataEntityProperty> baseDataPropList = entryProperties.stream()
                        .filter(dataEntityProperty -> dataEntityProperty instanceof BasedataProp
                                || dataEntityProperty instanceof MulBasedataProp).collect(Collectors.toList());
                JSONArray entityArray = jsonObject.getJSONArray(prop.getName());
                if (!entityArray.isEmpty()) {
                    for (IDataEntityProperty entryProp : baseDataPropList) {
                        entityArray.stream()
                                .filter(entity -> ((JSONObject)entity).containsKey(entryProp.getName()))
                                .forEach(entityObj -> this.setBaseDataRef(entityName, baseDataPropsFunc, (JSONObject)entityObj, entryProp));
                    }
                }
            }
            this.setDynamicObject(dynamicObject, prop, fieldValue, prop.getName());
            // Entry-id checks run only for new records; in override mode ids are expected to
            // exist.
            if ("new".equals(this.getOptionCode())) {
                this.checkEntityIDDuplicate(dynamicObject, prop);
            }
            // Runs after every property with a non-null value, so it is called several times per
            // entity and may see a partly filled object.
            consumer.accept(this, dynamicObject);
        }
    }

    /**
     * Logs, without throwing, entry ids repeated inside the row and entry ids already stored in
     * the entry table; other property kinds are ignored.
     */
    private void checkEntityIDDuplicate(DynamicObject dynamicObject, IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            DynamicObjectCollection propCol = dynamicObject.getDynamicObjectCollection(prop.getName());
            if (propCol.isEmpty()) {
                return;
            }
            DynamicObjectType propertyType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            ISimpleProperty primaryKey = propertyType.getPrimaryKey();
            String alias = primaryKey.getAlias();
            // Ids equal to "0" are left out of the count: entries with ids 1000000001, 1000000001
            // and 1000000002 log 1000000001 once.
            List<Object> entryIds = propCol.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // 检查excel是否存在分录中存在id相同的数据
            List<Object> duplicateIds = entryIds.stream().filter(obj -> !"0".equals(String.valueOf(obj)))
                    .collect(Collectors.toMap(ele -> ele, ele -> 1, Integer::sum)).entrySet().stream()
                    .filter(ele -> ele.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
            if (!duplicateIds.isEmpty()) {
                writeImportLogger(MessageFormat.format(ResManager.loadKDString("分录内码：{0}在分录中存在相同内码数据，请检查模板数据。", "HRBatchImportPlugin_14", HR_HBP_FORMPLUGIN), StringUtils.join(duplicateIds, ",")));
            }
            // Without a table alias or primary-key alias no query can be built, so the problem is
            // logged and the database check is skipped.
            if (HRStringUtils.isEmpty(propertyType.getAlias()) || HRStringUtils.isEmpty(alias)) {
                // 校验分录实体
                writeImportLogger(MessageFormat.format(ResManager.loadKDString("分录：{0}没有绑定具体的实体表或实体表没有绑定主键字段。", "HRBatchImportPlugin_16", HR_HBP_FORMPLUGIN), propertyType.getDisplayName().getLocaleValue()));
                return;
            }
            // 检查分录内码是否已存在于数据库
            String placeholders = entryIds.stream().map(id -> "?").collect(Collectors.joining(","));
            // One placeholder per collected id: three ids give "in (?,?,?)", bound in list order.
            String selectSql = "select " + alias + " from " + propertyType.getAlias() + " where " + alias + " in (" + placeholders + ')';
            // Runs on the entry type's own database route and collects every matching primary key.
            List<Long> ids = HRDBUtil.query(new DBRoute(propertyType.getDBRouteKey()), selectSql, entryIds.toArray(),
                    rs -> {
                        List<Long> result = new ArrayList<>(16);
                        while (rs.next()) {
                            result.add(rs.getLong(alias));
                        }
                        return result;
                    });
            // Every id found is logged, ids generated in handleEntryId included.
            if (!ids.isEmpty()) {
                writeImportLogger(MessageFormat.format(ResManager.loadKDString("分录内码：{0}在数据库中已存在，请检查模板数据，或联系管理员处理。", "HRBatchImportPlugin_13", HR_HBP_FORMPLUGIN), StringUtils.join(ids, ",")));
            }
        }
    }

    /**
     * 处理基础资料
     */
    private void setBaseDataRef(String entityName, Function<String, Set<String>> baseDataPropsFunc, JSONObject jsonObject, IDataEntityProperty prop) {
        // Registers one base-data reference: decides the use organisation for controlled base
        // data, records the value, and queues a lookup in the container.
        String fieldKey = prop.getName();
        if ((prop instanceof BasedataProp || prop instanceof MulBasedataProp)
                && Objects.nonNull(jsonObject.getJSONObject(fieldKey))) {
            IBasedataField basedataProp = (IBasedataField)prop;
            // For entry fields the organisation property is looked up on the entry's parent
            // entity, since entries are checked as children of EntryType.
            boolean isEntryField = prop.getParent() instanceof EntryType;
            JSONObject baseData = jsonObject.getJSONObject(fieldKey);
            String importProp = baseData.getString("importprop");
            // importprop names which key of the nested object carries the value:
            // {"importprop":"number","number":"A01"} gives "A01".
            String importValue = baseData.getString(importProp);
            // 加入所属组织
            JSONObject uesOrg = null;
            String baseEntityId = basedataProp.getBaseEntityId();
            // Only base data under organisation control gets a use organisation; for the rest
            // uesOrg stays null.
            Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
            LOG.info("MultiEntityRowData--setBaseDataRef(),importValue:{},baseEntityId:{},isBaseDataCtrl:{}", importValue,
                baseEntityId, isBaseDataCtrl);
            // 受控基础资料：按组织字段或主组织设置使用组织
            if (isBaseDataCtrl) {
                String orgProp = basedataProp.getOrgProp();
                // The field's own organisation property is used when set and present in this
                // entity's JSON.
                if (StringUtils.isNotEmpty(orgProp) && null != entityJson.get(entityName).getJSONObject(orgProp)) {
                    // The clone keeps the added useorg keys out of the cached row JSON.
                    uesOrg = entityJson.get(entityName).getJSONObject(orgProp).clone();
                    uesOrg.put("useorgfieldkey", orgProp);
                    uesOrg.put("useorgentitynum", isEntryField
                            ? ((BasedataProp)prop.getParent().getParent().getProperties().get(orgProp)).getBaseEntityId()
                            : ((BasedataProp)prop.getParent().getProperties().get(orgProp)).getBaseEntityId());
                    // Uses the organisation object's own importprop key:
                    // {"importprop":"number","number":"ORG01"} puts "ORG01" into useorgvalue.
                    baseData.put("useorgvalue", uesOrg.get(uesOrg.getString("importprop")));
                }
                String mainOrg;
                // The casts assume a field's parent is the main type or an entry whose parent is
                // the main type.
                if (prop.getParent() instanceof EntryType) {
                    EntryType entryType = (EntryType)prop.getParent();
                    MainEntityType mainEntityType = (MainEntityType)entryType.getParent();
                    mainOrg = mainEntityType.getMainOrg();
                } else {
                    MainEntityType mainEntityType = (MainEntityType)prop.getParent();
                    mainOrg = mainEntityType.getMainOrg();
                }

                // The main organisation is a fallback only when no organisation property is
                // configured; if one is configured but missing from the row, no use organisation
                // is set.
                if (null == uesOrg && StringUtils.isEmpty(orgProp) && null != entityJson.get(entityName).getJSONObject(mainOrg)) {
                    uesOrg = entityJson.get(entityName).getJSONObject(mainOrg).clone();
                    uesOrg.put("useorgfieldkey", mainOrg);
                    uesOrg.put("useorgentitynum", isEntryField
                            ? ((BasedataProp)prop.getParent().getParent().getProperties().get(mainOrg)).getBaseEntityId()
                            : ((BasedataProp)prop.getParent().getProperties().get(mainOrg)).getBaseEntityId());
                    baseData.put("useorgvalue", uesOrg.get(uesOrg.getString("importprop")));
                }
                LOG.info("MultiEntityRowData--setBaseDataRef(),uesOrg:{}", uesOrg);
            }

            String baseDataEntityNum = basedataProp.getBaseEntityId();
            this.putBaseDataIntoMap(fieldKey, baseDataEntityNum, importValue);
            this.entityBasedataMap.put(entityName, fieldKey);
            // The caller decides which base-data fields to fetch for the given import property.
            Set<String> baseDataProps = baseDataPropsFunc.apply(importProp);
            BasedataQueryDesc desc;
            if (prop instanceof MulBasedataProp) {
                desc = new BasedataQueryDesc((MulBasedataProp)prop, importProp, baseDataProps,uesOrg);
            } else {
                desc = new BasedataQueryDesc((BasedataProp)prop, importProp, baseDataProps,uesOrg);
            }
            // "A01,A02" splits into two values; a single-select field logs an error but still
            // queues the lookup with both values.
            String[] value = importValue.split(",");
            if (prop instanceof BasedataProp && value.length > 1) {
                this.writeImportLogger(
                        MessageFormat.format(ResManager.loadKDString("“{0}”是单选基础资料，不能填写多个基础资料编码或名称。",
                                "HRBatchImportPlugin_18", HR_HBP_FORMPLUGIN),
                                prop.getDisplayName().getLocaleValue()));
            }
            // The lookup matches records whose importProp equals any split value and keeps the raw
            // text and owning entity for later matching.
            desc.setParentEntity(entityName);
            desc.setImportValue(importValue);
            desc.putWhere(importProp, value);
            this.contianer.addBasedataQuery(desc);
        }
    }

    /**
     * 设置DynamicObject数据
     * 
     * @param dynamicObject 业务对象
     * @param prop 属性
     * @param fieldValue 属性值
     * @param fieldKey 属性名
     */
    private void setDynamicObject(DynamicObject dynamicObject, IDataEntityProperty prop, Object fieldValue, String fieldKey) {
        // Only the first matching handler runs; a property that matches none is left unset here.
        for (Map.Entry<Function<IDataEntityProperty, Boolean>, BiConsumer<Pair<String, Object>, DynamicObject>> entry : this.instanceofMap.entrySet()) {
            if (!entry.getKey().apply(prop)) {
                continue;
            }
            try {
                entry.getValue().accept(Pair.of(fieldKey, fieldValue), dynamicObject);
            } catch (RuntimeException runtimeException) {
                // Runtime conversion errors are swallowed after logging the raw value, so one bad
                // cell does not stop the other fields.
                String msg = String.format(ResManager.loadKDString("格式转换错误，无效值为:%s。", "HRBatchImportPlugin_10",HR_HBP_FORMPLUGIN), fieldValue);
                writeImportLogger(msg);
            }
            break;
        }
    }

    /**
     * Skips a message whose text exactly equals one already logged for this row, so repeated
     * checks do not stack duplicate lines.
     */
    public void writeImportLogger(String errMsg) {
        if (!this.importLogger.getLogCache().containsKey(this.getRownum())) {
            this.importLogger.log(getRownum(), errMsg);
        } else {
            List<ImportLogger.ImportLog> importLogs = this.importLogger.getLogCache().get(this.getRownum());
            for (ImportLogger.ImportLog log : importLogs) {
                if (log.msg.equals(errMsg)) {
                    return;
                }
            }
            importLogger.log(getRownum(), errMsg);
        }
    }

    /**
     * 解析DateProp数据
     */
    private void parseDatePropData(String fieldKey, Object fieldValue, DynamicObject dyobj) {
        try {
            // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling
            // them over; parse(String) ignores trailing text after a valid yyyy-MM-dd prefix.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            simpleDateFormat.setLenient(false);
            dyobj.set(fieldKey, simpleDateFormat.parse(String.valueOf(fieldValue)));
        } catch (ParseException e) {
            String msg = String.format(ResManager.loadKDString("日期转换错误，无效值为：%s", "HRBatchImportPlugin_3",HR_HBP_FORMPLUGIN), fieldValue);
            writeImportLogger(msg);
        }
    }

    /**
     * 解析DateTimeProp数据
     */
    private void parseDateTimePropData(String fieldKey, Object fieldValue, DynamicObject dyobj) {
        try {
            // Requires seconds; a value without them fails to parse and is logged.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormat.setLenient(false);
            dyobj.set(fieldKey, simpleDateFormat.parse(String.valueOf(fieldValue)));
        } catch (ParseException e) {
            String msg = String.format(ResManager.loadKDString("日期转换错误，无效值为：%s", "HRBatchImportPlugin_3",HR_HBP_FORMPLUGIN), fieldValue);
            writeImportLogger(msg);
        }
    }

    /**
     * 解析TimeProp数据
     */
    private void parseTimePropData(String fieldKey, Object fieldValue, DynamicObject dyobj) {
        try {
            // An Integer -1 is passed through unchanged instead of being parsed.
            if (fieldValue instanceof Integer && -1 == (Integer) fieldValue) {
                dyobj.set(fieldKey, -1);
            } else {
                String time = String.valueOf(fieldValue);
                Date date;
                // Strings longer than 10 characters go to HRDateTimeUtils; shorter ones such as
                // "08:15:00" are parsed as HH:mm:ss.
                if (time.length() > 10) {
                    date = HRDateTimeUtils.parseDate(String.valueOf(fieldValue));
                } else {
                    date = new SimpleDateFormat("HH:mm:ss").parse(String.valueOf(fieldValue));
                }
                // Whatever the input form, only the time part is kept, re-formatted as HH:mm:ss
                // before TimeProp.timeToSecond converts it.
                dyobj.set(fieldKey, TimeProp.timeToSecond(new SimpleDateFormat("HH:mm:ss").format(date), ""));
            }
        } catch (KDBizException | ParseException e) {
            String msg = String.format(ResManager.loadKDString("时间转换错误,无效值为:%s。", "HRBatchImportPlugin_9",HR_HBP_FORMPLUGIN), fieldValue);
            writeImportLogger(msg);
        }
    }

    /**
     * 解析EntryProp数据
     */
    private void parseEntryPropData(String fieldKey, Object fieldValue, DynamicObject dyobj) {
        // Non-array values are ignored; each array element adds one new row to the object's entry
        // collection.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)dyobj.get(fieldKey);
        if (fieldValue instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray)fieldValue).size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                JSONObject excelObj = ((JSONArray)fieldValue).getJSONObject(i);
                for (IDataEntityProperty prop : dynamicObjects.getDynamicObjectType().getProperties()) {
                    String fieldKeyTemp = prop.getName();
                    Object fieldValueTemp = this.getPropValues(excelObj, prop);
                    // The id column is resolved first so every new row gets an id, either from the
                    // spreadsheet or a generated one.
                    fieldValueTemp = handleEntryId(fieldKey, dynamicObject, excelObj, fieldKeyTemp, fieldValueTemp);
                    if (Objects.isNull(fieldValueTemp)) {
                        continue;
                    }
                    this.setDynamicObject(dynamicObject, prop, fieldValueTemp, fieldKeyTemp);
                }
            }
        }
    }

    /**
     * With fieldKey "entryentity" the id is read from "entryentity.id" in the row JSON. A missing
     * id is generated and written back, so later reads of this JSON see the same id; a malformed
     * id is logged directly, bypassing writeImportLogger's duplicate check, and still returned and
     * set.
     */
    private Object handleEntryId(String fieldKey, DynamicObject dynamicObject, JSONObject excelObj, String fieldKeyTemp, Object fieldValueTemp) {
        if ("id".equals(fieldKeyTemp)) {
            fieldValueTemp = excelObj.get(fieldKey + "." + "id");
            if (Objects.isNull(fieldValueTemp)) {
                fieldValueTemp = ORM.create().genLongId(dynamicObject.getDataEntityType());
                excelObj.put(fieldKey + "." + "id", fieldValueTemp);
            } else if (!ENTRY_ID_PATTERN.matcher(String.valueOf(fieldValueTemp)).matches()) {
                this.importLogger.log(this.getRownum(),
                        MessageFormat.format(
                                ResManager.loadKDString("分录内码：“{0}”格式不符合规范，必须为10~19位数字。",
                                        "HRBatchImportPlugin_15", HR_HBP_FORMPLUGIN),
                                fieldValueTemp));
            }
        }
        return fieldValueTemp;
    }

    /**
     * 获取属性值
     * 
     * @param dataMap json
     * @param dp 实体属性
     * @return result
     */
    private Object getPropValues(Map<String, Object> dataMap, IDataEntityProperty dp) {
        // Base-data values are resolved through importprop; a missing nested object returns null,
        // which callers treat as no value. Other properties return the raw JSON value.
        Object val;
        if (dp instanceof BasedataProp) {
            JSONObject basedata = (JSONObject)dataMap.get(dp.getName());
            if (Objects.isNull(basedata)) {
                return null;
            }
            val = basedata.getString(basedata.getString("importprop"));
        } else {
            val = dataMap.get(dp.getName());
        }
        return val;
    }

    /**
     * Appends without a duplicate check.
     */
    public void addKey(String key) {
        this.keyfields.add(key);
    }

    public ImportBillData getBillData() {
        return this.billData;
    }

    public void setBillData(ImportBillData billData) {
        this.billData = billData;
    }

    /**
     * Returns the live map, so puts made through it change this row's state.
     */
    public Map<String, DynamicObject> getRowDynamicObject() {
        return this.rowDynamicObjectMap;
    }

    public void setRowDynamicObject(Map<String, DynamicObject> rowDynamicObject) {
        this.rowDynamicObjectMap = rowDynamicObject;
    }

    public Map<String, JSONObject> getEntityJson() {
        return this.entityJson;
    }

    public Multimap<String, String> getEntityBasedataMap() {
        return this.entityBasedataMap;
    }

    public Map<String, ImportEntity> getEntityMap() {
        return this.entityMap;
    }

    public String getMainEntity() {
        return this.mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public Integer getRownum() {
        return this.rownum;
    }

    public List<String> getKeyfields() {
        return this.keyfields;
    }

    public ImportLogger getImportLogger() {
        return this.importLogger;
    }

    public DynamicObject getOpEntity() {
        return this.opEntity;
    }

    public void setOpEntity(DynamicObject opEntity) {
        this.opEntity = opEntity;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getTempCode() {
        return this.tempCode;
    }

    /**
     * Creates the nested map and list on first use; two calls with the same keys leave one list
     * holding both values.
     */
    public void putBaseDataIntoMap(String entityName, String importProp, String value) {
        Map<String, List<String>> importValueMap = this.entityBaseDataRefMap.get(entityName);
        if (Objects.isNull(importValueMap)) {
            importValueMap = Maps.newHashMapWithExpectedSize(16);
            this.entityBaseDataRefMap.put(entityName, importValueMap);
        }
        List<String> values = importValueMap.get(importProp);
        if (Objects.isNull(values)) {
            values = Lists.newArrayListWithExpectedSize(10);
            importValueMap.put(importProp, values);
        }
        values.add(value);
    }

    public Map<String, Map<String, List<String>>> getEntityBaseDataRefMap() {
        return this.entityBaseDataRefMap;
    }

}
