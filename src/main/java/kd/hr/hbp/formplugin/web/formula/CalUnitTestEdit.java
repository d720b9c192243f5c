/*
 * Lets a user pick a test formula, type a value for each item it depends on, and run it through
 * CalDemoServiceTest.calFormulaTest, then shows the results as a notification. initialize builds a
 * list of test items: one unit-test and one custom-test item per DataTypeEnum value, six
 * floating-box items, and items read from a base-data entity. It puts them in the entity cache of
 * the "resultitem" property and keeps their ids in the page cache. propertyChanged and click both
 * use getUniqueCodeSet to read the formula's dependency codes. propertyChanged fills the entry
 * grid with those codes, and click turns the grid rows and matching accumulator records into
 * calculation input, then writes the new accumulated totals back to the database.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.demo.CalDemoServiceTest;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Form plugin for the formula test page; every handler reads and writes the page model through
 * getModel and getView.
 */
public class CalUnitTestEdit extends HRDataBaseEdit {

    /**
     * Used only to record a base-data record that fails to become a test item in getTreeNodeItems.
     */
    private final static Log LOGGER = LogFactory.getLog(CalUnitTestEdit.class);

    /**
     * Group key and code prefix of the built-in unit-test items, such as UNIT_TEST_ followed by a
     * data type code or UNIT_TEST_FLOAT_BASE.
     */
    private final static String UNIT_TEST = "UNIT_TEST";

    /**
     * Group key and code prefix of the custom-test items; in click, any unique code containing
     * this text sends its value to customParams instead of params.
     */
    private final static String CUSTOM_TEST = "CUSTOM_TEST";

    /**
     * Group key of the items built from base-data records, whose codes are an underscore followed
     * by the record id.
     */
    private final static String BASE_DATA_ITEM_TEST = "BASE_DATA_ITEM_TEST";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("testformula".equals(name)) {
            int fieldRowCount = this.getModel().getEntryRowCount("entryentity");
            if (fieldRowCount > 0) {
                // Deletes every row at once by passing all indexes 0..n-1 from getIntArray.
                this.getModel().deleteEntryRows("entryentity", this.getIntArray(fieldRowCount));
            }
            // Reads the new value from the first entry of the change set; a cleared formula is
            // null and leaves the grid empty.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            // 获取公式各依赖字段中的唯一编号
            Set<String> uniqueCodeSet = getUniqueCodeSet(newValue);
            // 已去重的数据
            if (!uniqueCodeSet.isEmpty()) {
                // Creates one row per distinct code up front, then fills or removes rows below.
                this.getModel().batchCreateNewEntryRow("entryentity", uniqueCodeSet.size());
                BasedataProp property =
                    (BasedataProp) ((EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity"))
                        .getProperty("resultitem");
                // index is the next row to fill, and it only advances when a row is filled.
                int index = 0;
                // 批量加载引用数据，存在的填入单据体，不存在的删除对应行
                Map<Object, DynamicObject> mapObjects = this.getModel().loadReferenceDataBatch(
                    property.getDynamicComplexPropertyType(), uniqueCodeSet.stream().toArray());
                // The code set is a HashSet, so the rows come out in its iteration order, not the
                // order of the dependency fields.
                for (String id : uniqueCodeSet) {
                    if (mapObjects.containsKey(id)) {
                        this.getModel().setValue("resultitem", id, index++);
                    } else {
                        // A code with no loaded reference deletes the row at index without
                        // advancing it, so the next row moves up into that index. Example with
                        // codes A, B, C and B missing: A fills row 0 (index 1), B deletes row 1,
                        // the old row 2 becomes row 1, and C fills it, leaving 2 rows.
                        this.getModel().deleteEntryRow("entryentity", index);
                    }
                }
            }
        }
    }

    @Override
    public void initialize() {
        // Builds the test items and caches them as result-item data before the page uses them; if
        // getTreeNodeItems gives nothing, an empty list is passed instead.
        super.initialize();
        this.initResultItemCache(this.getTreeNodeItems().orElseGet(() -> Lists.newArrayListWithExpectedSize(0)), false);
    }

    /**
     * Returns the indexes 0 to rowCount-1, for example {0, 1, 2} for 3; a count of 0 gives an
     * empty array.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; ++rowI) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    @Override
    public void registerListener(EventObject evt) {
        // Only the calculate button gets a click listener here.
        this.addClickListeners("calbtn");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button)source).getKey();
            if ("calbtn".equals(key)) {
                DynamicObject testFormula = (DynamicObject) this.getModel().getValue("testformula");
                if (Objects.isNull(testFormula)) {
                    this.getView().showTipNotification("test formula can't be empty");
                    return;
                }
                BasedataProp testFormulaProperty = (BasedataProp) this.getModel().getDataEntityType().getProperty("testformula");
                // Loads the stored formula record by the primary key of the picked value, from the
                // base entity that the "testformula" property points to; its result-item and
                // dependency fields are read from this record.
                HRBaseServiceHelper helper = new HRBaseServiceHelper(testFormulaProperty.getBaseEntityId());
                DynamicObject db = helper.loadSingle(testFormula.getPkValue());
                // Holds ordinary item values and accumulator start values, keyed by unique code.
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                // Stays null when the grid has no rows, so the custom-value map passed to the
                // calculation is then null.
                Map<String, Object> customParams = null;
                // Metadata for each unique code the calculation receives, starting with the
                // formula's own result item.
                Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(16);
                // 获取结果项uniquecode
                uniqueCodeCalItemMap.computeIfAbsent(db.getString("resultitemuniquecode"), k -> {
                    CalItemVO vo = new CalItemVO();
                    vo.setUniqueCode(db.getString("resultitemuniquecode"));
                    vo.setName(db.getString("resultitemuniquecode"));
                    vo.setRoundingMode(RoundingMode.HALF_UP);
                    vo.setDataLength(db.getInt("resultitemdatalength") == 0 ? 30 : db.getInt("resultitemdatalength"));
                    vo.setDataType(DataTypeEnum.getDataType(db.getString("resultitemdatatype")));
                    vo.setScale(db.getInt("resultitemscale"));
                    return vo;
                });
                // Dependency codes of the stored formula; after the grid values are removed from
                // it, the codes left over are looked up as accumulators.
                Set<String> uniqueCodeSet = getUniqueCodeSet(db);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<String> uniqueCodes = Sets.newHashSetWithExpectedSize(16);
                // The first row with a blank value or no item stops the whole calculation with a
                // tip.
                if (Objects.nonNull(entryEntity) && !entryEntity.isEmpty()) {
                    customParams = Maps.newHashMapWithExpectedSize(entryEntity.size());
                    for (DynamicObject dy : entryEntity) {
                        DynamicObject resultItem = dy.getDynamicObject("resultitem");
                        String paramValue = dy.getString("paramvalue");
                        if (HRStringUtils.isEmpty(paramValue) || Objects.isNull(resultItem)) {
                            this.getView().showTipNotification("param can't be empty");
                            return;
                        }
                        String uniqueCode = resultItem.getString("uniquecode");
                        Object itemValue = paramValue;
                        String entityNumber = resultItem.getString("entitynumber");
                        DataTypeEnum dataType = DataTypeEnum.getDataType(resultItem.getString("datatype"));
                        // 基础资料类型且有实体编号时转为基础资料对象，数组类型转为数组，其余按字符串处理
                        if (DataTypeEnum.BASE == dataType && HRStringUtils.isNotEmpty(entityNumber)) {
                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                            if (primaryKey instanceof LongProp) {
                                try {
                                    itemValue = Long.valueOf(paramValue);
                                } catch (Exception e) {
                                    this.getView().showTipNotification(String.format(Locale.ROOT, "[%1$s] is not a long value", paramValue));
                                    return;
                                }
                            }
                            itemValue = new DynamicObject(dataEntityType, itemValue);
                        } else if (DataTypeEnum.ARRAY_OBJECT == dataType) {
                            try {
                                itemValue = JSONArray.parseArray(paramValue, Object.class).toArray();
                            } catch (Exception e) {
                                this.getView().showTipNotification(String.format(Locale.ROOT, "[%1$s] is not a array value", paramValue));
                                return;
                            }
                        }
                        // A code such as CUSTOM_TEST_ followed by a type code goes to
                        // customParams; every other code, including a blank one, goes to params.
                        if (StringUtils.isNotBlank(uniqueCode) && uniqueCode.contains(CUSTOM_TEST)) {
                            customParams.put(uniqueCode, itemValue);
                        } else {
                            params.put(uniqueCode, itemValue);
                        }
                        // computeIfAbsent keeps the first metadata stored for a code, so a grid
                        // row never replaces the result item's entry. Grid items always get scale
                        // 2, and a data length of 0 becomes 30.
                        uniqueCodeCalItemMap.computeIfAbsent(uniqueCode, ke -> {
                            CalItemVO vo = new CalItemVO();
                            vo.setId(resultItem.getString("id"));
                            vo.setUniqueCode(uniqueCode);
                            vo.setRoundingMode(RoundingMode.HALF_UP);
                            vo.setDataLength(resultItem.getInt("datalength") == 0 ? 30 : resultItem.getInt("datalength"));
                            vo.setDataType(DataTypeEnum.getDataType(resultItem.getString("datatype")));
                            vo.setScale(2);
                            vo.setName(resultItem.getString("name"));
                            return vo;
                        });
                        // Records every code the user supplied, so those codes are not loaded
                        // again as accumulators.
                        uniqueCodes.add(uniqueCode);
                    }
                }
                // 参数中不包含的哪些汇总项目是需要加载的
                uniqueCodeSet.removeAll(uniqueCodes);
                Map<String, AddSumVO> addSumVOMap = Maps.newHashMapWithExpectedSize(16);
                String addSumMetaNumber = null;
                if (!uniqueCodeSet.isEmpty()) {
                    // Accumulators are looked up only if the formula entity has an "accumulator"
                    // base-data property. Its base entity id is kept in addSumMetaNumber for the
                    // write-back after the run.
                    IDataEntityProperty property = db.getDataEntityType().getProperties().get("accumulator");
                    if (property instanceof BasedataProp) {
                        BasedataProp accumulator = (BasedataProp) property;
                        addSumMetaNumber = accumulator.getBaseEntityId();
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(addSumMetaNumber);
                        // Loads the accumulator records whose number is one of the codes still
                        // unsupplied.
                        DynamicObject[] addData = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", uniqueCodeSet)});
                        // 装载
                        if (Objects.nonNull(addData) && addData.length > 0) {
                            for (DynamicObject add : addData) {
                                AddSumVO addSumVO = new AddSumVO();
                                addSumVO.setAddSumId(add.getString("id"));
                                addSumVO.setUniqueCode(add.getString("number"));
                                // The stored type is upper-cased to match an AddSumTypeEnum
                                // constant name; valueOf throws for a text with no match, and this
                                // step runs before the try block below.
                                addSumVO.setAddSumType(AddSumTypeEnum.valueOf(add.getString("addsumtype").toUpperCase(Locale.ROOT)));
                                addSumVO.setScale(add.getInt("scale"));
                                addSumVO.setOriginalValue(add.getBigDecimal("originalvalue"));
                                DynamicObjectCollection addUniqueCodes = add.getDynamicObjectCollection("entryentity");
                                Set<String> addUniqueCodeSet = Sets.newHashSetWithExpectedSize(addUniqueCodes.size());
                                Map<String, Boolean> itemIsAddMap = Maps.newHashMapWithExpectedSize(addUniqueCodes.size());
                                Map<String, BigDecimal> itemProportionMap = Maps.newHashMapWithExpectedSize(addUniqueCodes.size());
                                String code;
                                for (DynamicObject addCode : addUniqueCodes) {
                                    code = addCode.getString("adduniquecode");
                                    addUniqueCodeSet.add(code);
                                    // parseBoolean gives true only for the text "true", ignoring
                                    // case; anything else, null included, gives false.
                                    itemIsAddMap.put(code, Boolean.parseBoolean(addCode.getString("isadd")));
                                    // Proportions are stored as percentages, so 25 becomes 0.25;
                                    // dividing by 100 always gives an exact BigDecimal.
                                    itemProportionMap.put(code, addCode.getBigDecimal("proportion").divide(new BigDecimal(100)));
                                }
                                addSumVO.setAddSumItemUniqueCodeSet(addUniqueCodeSet);
                                addSumVO.setItemIsAddMap(itemIsAddMap);
                                addSumVO.setItemProportionMap(itemProportionMap);
                                // 汇总项的originValue需要存进params
                                params.put(addSumVO.getUniqueCode(), addSumVO.getOriginalValue());
                                // Accumulators are keyed by their number, which is also their
                                // unique code in params.
                                addSumVOMap.put(addSumVO.getUniqueCode(), addSumVO);
                            }
                        }
                    }
                }
                try {
                    // Runs the formula with the stored record, the item values, the metadata, the
                    // custom values and the accumulators, and returns sum results, custom outputs,
                    // updated accumulators and a calculation record.
                    CalResultDetailVO calResultDetailVO = CalDemoServiceTest.calFormulaTest(db, params, uniqueCodeCalItemMap, customParams, addSumVOMap);
                    // 更新汇总金额
                    Map<String, AddSumVO> addSumMap = calResultDetailVO.getAddSumMap();
                    // Writes back only when accumulator metadata was found above and the
                    // calculation returned updated accumulators.
                    if (Objects.nonNull(addSumMap) && addSumMap.size() > 0 && HRStringUtils.isNotEmpty(addSumMetaNumber)) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(addSumMetaNumber);
                        // Reloads the accumulator records by number so that the new values are
                        // saved on the records as they are now stored.
                        DynamicObject[] addSumData = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", addSumMap.keySet())});
                        if (Objects.nonNull(addSumData) && addSumData.length > 0) {
                            for (DynamicObject addSum : addSumData) {
                                AddSumVO addSumVO = addSumMap.get(addSum.getString("number"));
                                // The original value is set to the new total, so a later run puts
                                // that total into params as its start value: a start of 100 and a
                                // total of 150 are both saved as 150.
                                addSum.set("originalvalue", addSumVO.getTotalValue());
                                addSum.set("currentcalvalue", addSumVO.getCurrentCalValue());
                                addSum.set("totalvalue", addSumVO.getTotalValue());
                            }
                            // Saves all the changed accumulator records in one call.
                            serviceHelper.update(addSumData);
                        }
                    }

                    // Collects the results as "code:value;" pairs, for example "R1:12.50;".
                    StringBuilder resultBd = new StringBuilder();
                    Map<String, CalResultVO> sumResultMap = calResultDetailVO.getSumResultMap();
                    if (!Objects.isNull(sumResultMap) && !sumResultMap.isEmpty()) {
                        for (Map.Entry<String, CalResultVO> calResultVOEntry : sumResultMap.entrySet()) {
                            resultBd.append(calResultVOEntry.getKey()).append(':');
                            CalResultVO calResultVO = calResultVOEntry.getValue();
                            if (calResultVO != null) {
                                Object calResultValue = calResultVO.getCalResultValue();
                                // Array results print as their elements, such as [1, 2], and not
                                // as an object reference.
                                if (calResultValue instanceof Object[]) {
                                    resultBd.append(Arrays.toString((Object[]) calResultValue));
                                } else {
                                    resultBd.append(String.valueOf(calResultValue));
                                }
                                // A null result object leaves "code:" with no separator, because
                                // the key is added before the null check.
                                resultBd.append(';');
                            }
                        }
                    } else {
                        // With no sum results, shows the engine's error text, or "result is empty"
                        // when there is none; the custom outputs below are still added, and the
                        // success notification still shows.
                        String errorMsg = calResultDetailVO.getCalRecord().getErrorMsg();
                        if (HRStringUtils.isNotEmpty(errorMsg)) {
                            this.getView().showTipNotification(errorMsg);
                        } else {
                            this.getView().showTipNotification("result is empty");
                        }
                    }
                    // Custom-item outputs are added after the sum results in the same
                    // "code:value;" format.
                    Map<String, Object> outCustomItemResultMap = calResultDetailVO.getOutCustomItemResultMap();
                    for (Map.Entry<String, Object> outputItemEntry : outCustomItemResultMap.entrySet()) {
                        resultBd.append(outputItemEntry.getKey()).append(':');
                        Object customValue = outputItemEntry.getValue();
                        if (customValue instanceof Object[]) {
                            resultBd.append(Arrays.toString((Object[]) customValue));
                        } else {
                            resultBd.append(String.valueOf(customValue));
                        }
                        resultBd.append(';');
                    }
                    // Shown even when the text is empty.
                    this.getView().showSuccessNotification(String.valueOf(resultBd));
                } catch (Exception e) {
                    // Any exception from the calculation or the write-back ends as a tip holding
                    // its message.
                    this.getView().showTipNotification(e.getMessage());
                }
            }
        }
    }

    /**
     * Turns the given items into result-item data and stores it in the entity cache, keeping the
     * ids in the page cache under "cache_init_result_item_id_key". A null list or a missing
     * "resultitem" property does nothing.
     */
    protected void initResultItemCache(List<CalItem> resultItemList, boolean isUpdateCache) {
        List<?> resultItemIds = (List<?>) FormulaCacheUtils.getValueFromPageCache(this.getView(), "cache_init_result_item_id_key", List.class);
        if (!Objects.nonNull(resultItemList)) {
            return;
        }
        BasedataProp property = (BasedataProp) this.getModel().getProperty("resultitem");
        int size = resultItemList.size();
        List<DynamicObject> resultList = new ArrayList<>(size);
        if (Objects.isNull(property)) {
            return;
        }
        IDataEntityType dynamicObjectType = property.getComplexType();
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dynamicObjectType);
        // Skips rebuilding only when the entity cache still holds as many of the stored ids as
        // there are items now. For example, 40 items with 40 cached ids skip, while 38 cached ids
        // rebuild all 40; the check compares counts only.
        if (Objects.nonNull(resultItemIds) && size == cacheManager.get(resultItemIds.toArray()).size()) {
            return;
        }
        List<String> resultTmpIds = new ArrayList<>(size);
        // Elements are read as plain Objects because convertObjToResultItem also takes maps; an
        // element it cannot convert is skipped.
        for (Object calItemObj : resultItemList) {
            convertObjToResultItem(calItemObj).ifPresent(resultItem -> {
                String id = resultItem.getId();
                DynamicObject data = new DynamicObject((DynamicObjectType) dynamicObjectType);
                data.set("id", id);
                resultTmpIds.add(id);
                data.set("name", resultItem.getName());
                data.set("itemcategory", resultItem.getItemCategory());
                // The unique code fills both number and uniquecode, so an item can be found by
                // either.
                data.set("number", resultItem.getUniqueCode());
                data.set("uniquecode", resultItem.getUniqueCode());
                data.set("datatype", resultItem.getDataType().name());
                data.set("entitynumber", resultItem.getEntityNumber());
                data.set("propertyfield", resultItem.getPropertyField());
                // Marks each built row as loaded from the database before it goes into the cache.
                data.getDataEntityState().setFromDatabase(true);
                resultList.add(data);
            });
        }
        // When no item converts, nothing is cached and the stored id list is left as it was.
        if (!resultList.isEmpty()) {
            cacheManager.put(resultList.toArray());
            FormulaCacheUtils.putValueIntoPageCache(this.getView(), "cache_init_result_item_id_key", resultTmpIds);
        }
    }

    /**
     * A Map is converted to CalItem through FormulaUtils, and a CalItem is used as it is; null or
     * any other type gives an empty Optional.
     */
    private static Optional<CalItem> convertObjToResultItem(Object obj) {
        if (Objects.nonNull(obj)) {
            CalItem nodeItem = null;
            if (obj instanceof Map) {
                nodeItem = FormulaUtils.convertMapToObject((Map<String, Object>) obj, CalItem.class);
            }
            if (obj instanceof CalItem) {
                nodeItem = (CalItem)obj;
            }
            return Optional.ofNullable(nodeItem);
        }
        return Optional.empty();
    }

    /**
     * Builds the items in this order: unit-test items per data type, custom-test items per data
     * type, six floating-box items, then items from base-data records. It always returns a present
     * Optional.
     */
    private Optional<List<CalItem>> getTreeNodeItems() {
        List<CalItem> nodes = Lists.newArrayListWithExpectedSize(DataTypeEnum.values().length + 1);
        CalItem calItem;
        // 每种数据类型各一个测试项和自定义测试项
        for (DataTypeEnum type : DataTypeEnum.values()) {
            // Codes and keys are UNIT_TEST_ followed by the type code, and the display name is the
            // localized "测试-{0}" text filled with the type alias.
            calItem = new CalItem(UNIT_TEST, UNIT_TEST + '_' + type.getCode(), UNIT_TEST,
                MessageFormat.format(ResManager.loadKDString("测试-{0}", "CalUnitTestEdit_1", "hrmp-hbp-formplugin"), type.getAlias()), UNIT_TEST + '_' + type.getCode(), type);
            nodes.add(calItem);
        }
        for (DataTypeEnum type : DataTypeEnum.values()) {
            // Same pattern with CUSTOM_TEST; the extra true argument marks these items as custom
            // items.
            calItem = new CalItem(CUSTOM_TEST, CUSTOM_TEST + '_' + type.getCode(), CUSTOM_TEST,
                MessageFormat.format(ResManager.loadKDString("自定义测试-{0}", "CalUnitTestEdit_2", "hrmp-hbp-formplugin"), type.getAlias()), CUSTOM_TEST + '_' + type.getCode(), type, true);
            nodes.add(calItem);
        }
        // 带悬浮框的测试项
        calItem = new CalItem(UNIT_TEST, UNIT_TEST + "_FLOAT_BASE", UNIT_TEST, ResManager.loadKDString("测试-基础资料悬浮框选项", "CalUnitTestEdit_3", "hrmp-hbp-formplugin"), UNIT_TEST + "_FLOAT_BASE", DataTypeEnum.BASE);
        // Base-data and enum floating-box items carry the entity number and the field they read
        // from it.
        calItem.setItemType(CalItemTypeEnum.BASE_DATA);
        calItem.setEntityNumber("hbss_nationality");
        calItem.setPropertyField("name");
        nodes.add(calItem);
        calItem = new CalItem(UNIT_TEST, UNIT_TEST + "_FLOAT_BASE_TEXT", UNIT_TEST, ResManager.loadKDString("测试-基础资料悬浮框文本选项", "CalUnitTestEdit_4", "hrmp-hbp-formplugin"), UNIT_TEST + "_FLOAT_BASE_TEXT", DataTypeEnum.TEXT);
        calItem.setItemType(CalItemTypeEnum.BASE_DATA);
        calItem.setEntityNumber("hbss_flok");
        calItem.setPropertyField("name");
        nodes.add(calItem);
        calItem = new CalItem(UNIT_TEST, UNIT_TEST + "_FLOAT_ENUM", UNIT_TEST, ResManager.loadKDString("测试-枚举悬浮框选项", "CalUnitTestEdit_5", "hrmp-hbp-formplugin"), UNIT_TEST + "_FLOAT_ENUM", DataTypeEnum.TEXT);
        calItem.setItemType(CalItemTypeEnum.ENUM);
        calItem.setEntityNumber("hbss_nationality");
        calItem.setPropertyField("initstatus");
        nodes.add(calItem);
        // The three custom floating-box items mirror the unit ones, except the second one uses
        // hbss_sex, and each is marked with setCustomItem(true).
        CalItem CustFloatBase = new CalItem(CUSTOM_TEST, CUSTOM_TEST + "_FLOAT_BASE", CUSTOM_TEST, ResManager.loadKDString("自定义测试-基础资料悬浮框选项", "CalUnitTestEdit_6", "hrmp-hbp-formplugin"), CUSTOM_TEST + "_FLOAT_BASE", DataTypeEnum.BASE);
        CustFloatBase.setItemType(CalItemTypeEnum.BASE_DATA);
        CustFloatBase.setEntityNumber("hbss_nationality");
        CustFloatBase.setPropertyField("name");
        CustFloatBase.setCustomItem(true);
        nodes.add(CustFloatBase);
        CalItem CustFloatBaseText = new CalItem(CUSTOM_TEST, CUSTOM_TEST + "_FLOAT_BASE_SEX", CUSTOM_TEST, ResManager.loadKDString("自定义测试-基础资料悬浮框性别", "CalUnitTestEdit_7", "hrmp-hbp-formplugin"), CUSTOM_TEST + "_FLOAT_BASE_SEX", DataTypeEnum.BASE);
        CustFloatBaseText.setItemType(CalItemTypeEnum.BASE_DATA);
        CustFloatBaseText.setEntityNumber("hbss_sex");
        CustFloatBaseText.setPropertyField("name");
        CustFloatBaseText.setCustomItem(true);
        nodes.add(CustFloatBaseText);
        CalItem CustFloatEnum = new CalItem(CUSTOM_TEST, CUSTOM_TEST + "_FLOAT_ENUM", CUSTOM_TEST, ResManager.loadKDString("自定义测试-枚举悬浮框选项", "CalUnitTestEdit_8", "hrmp-hbp-formplugin"), CUSTOM_TEST + "_FLOAT_ENUM", DataTypeEnum.TEXT);
        CustFloatEnum.setItemType(CalItemTypeEnum.ENUM);
        CustFloatEnum.setEntityNumber("hbss_nationality");
        CustFloatEnum.setPropertyField("initstatus");
        CustFloatEnum.setCustomItem(true);
        nodes.add(CustFloatEnum);
        // Finds the base entity of the formula's "basedataitem" property; when that property is
        // not base data, no record items are added.
        BasedataProp testFormulaProperty = (BasedataProp) this.getModel().getDataEntityType().getProperty("testformula");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(testFormulaProperty.getBaseEntityId());
        DynamicProperty baseDataItemProp = dataEntityType.getProperty("basedataitem");
        if (baseDataItemProp instanceof BasedataProp) {
            BasedataProp customItemProp = (BasedataProp) baseDataItemProp;
            String metaNumber = customItemProp.getBaseEntityId();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(metaNumber);
            QFilter enableFilter = new QFilter("enable", "=", "1");//数据启用
            QFilter statusFilter = new QFilter("status", "=", "C");//数据状态
            // Only records with enable equal to 1 and status C become items.
            DynamicObject[] data = helper.loadDynamicObjectArray(new QFilter[]{enableFilter, statusFilter});
            if (Objects.nonNull(data) && data.length > 0) {
                for (DynamicObject sum : data) {
                    try {
                        // A record whose data type cannot be turned into an item is logged and
                        // skipped, so one bad record does not stop the rest.
                        nodes.add(new CalItem(BASE_DATA_ITEM_TEST, "_" + sum.getString("id"), BASE_DATA_ITEM_TEST, sum.getString("name"), '_' + sum.getString("id"), DataTypeEnum.getDataType(sum.getString("datatype"))));
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                }
            }
        }
        return Optional.of(nodes);
    }

    /**
     * 获取公式四个依赖项字段中的唯一编号
     * @return 不带逗号的唯一编号
     */
    private Set<String> getUniqueCodeSet(DynamicObject newValue) {
        // Joins the four comma-separated fields into one set, so duplicates collapse: "A,B" and
        // "B,C" give {A, B, C}. Empty fields are skipped, and parts are not trimmed, so "A, B"
        // gives " B". A trailing comma adds nothing, but a leading one adds an empty string.
        Set<String> uniqueCodeSet = new HashSet<>(16);
        String dependentCalItem = newValue.getString("dependentcalitem");
        if (HRStringUtils.isNotEmpty(dependentCalItem)) {
            uniqueCodeSet.addAll(Arrays.asList(dependentCalItem.split(",")));
        }
        String dependentCustItem = newValue.getString("dependentcustitem");
        if (HRStringUtils.isNotEmpty(dependentCustItem)) {
            uniqueCodeSet.addAll(Arrays.asList(dependentCustItem.split(",")));
        }
        String dependentCalItemForFunc = newValue.getString("dependentcalitemforfunc");
        if (HRStringUtils.isNotEmpty(dependentCalItemForFunc)) {
            uniqueCodeSet.addAll(Arrays.asList(dependentCalItemForFunc.split(",")));
        }
        String dependentCalItemForDg = newValue.getString("dependentcalitemfordg");
        if (HRStringUtils.isNotEmpty(dependentCalItemForDg)) {
            uniqueCodeSet.addAll(Arrays.asList(dependentCalItemForDg.split(",")));
        }
        return uniqueCodeSet;
    }

}
