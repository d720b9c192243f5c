/*
 * Supplies the formula-setting form with a fixed catalogue of test items, in place of the
 * catalogue its parent form would otherwise use. Three overridden hooks build these catalogues:
 * calculation items, result items and data-grade items. The calculation items are partly
 * hard-coded and partly loaded from the base-data entities behind the form's "accumulator" and
 * "basedataitem" fields. The "refreshcache" operation rebuilds all three caches from these lists
 * and then cancels itself. The "doupdatedbdata" operation re-parses every stored formula of the
 * form's entity against the same lists and writes back the results that parsed.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.FormulaParseService;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The parent form calls the three protected overrides below to get its item lists, so anything it
 * builds from items sees only this test catalogue.
 */
public class FormulaUnitTestEdit extends FormulaSettingEdit {

    private static final Log LOGGER = LogFactory.getLog(FormulaUnitTestEdit.class);

    /**
     * Group key for the built-in test items, and also the prefix of their ids and unique codes;
     * CUSTOM_TEST, BASE_DATA_ITEM_TEST and SUM_TEST play the same role for their own groups.
     */
    private static final String UNIT_TEST = "UNIT_TEST";

    private static final String CUSTOM_TEST = "CUSTOM_TEST";

    private static final String BASE_DATA_ITEM_TEST = "BASE_DATA_ITEM_TEST";

    private static final String SUM_TEST = "SUM_TEST";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's handling runs first for every operation key, before either branch below.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        // Each list is passed with the flag true, and orElseGet turns an empty Optional into an
        // empty list so the init methods never get null.
        if ("refreshcache".equals(operate.getOperateKey())) {
            // 刷新缓存

            // 公式计算项
            initItemTree(getTreeNodeItems().orElseGet(()-> Lists.newArrayListWithExpectedSize(0)), true);
            // 表格列表项
            initDataGradeTree(getDataGradeNodeItems().orElseGet(()-> Lists.newArrayListWithExpectedSize(0)), true);
            // 结果项
            initResultItemCache(getResultItems(true).orElseGet(()-> Lists.newArrayListWithExpectedSize(0)), true);

            // Cancelling stops the refreshcache operation here, once the three caches have been
            // rebuilt.
            args.setCancel(true);
        }else  if ("doupdatedbdata".equals(operate.getOperateKey())) {
            // 重新更新数据
            // 再此UnitTest，用来覆盖生成的公式信息
            String entityId = this.getView().getEntityId();
            // Every row has an id, so this filter loads all formulas of the form's own entity.
            QFilter qFilter = new QFilter("id","is not null",null);
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
            DynamicObject[] formulas = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
            String bizAppNumber = this.getView().getFormShowParameter().getFormConfig().getBizAppNumber();
            FormulaParseService parseService = new FormulaParseService();
            // Sized for the case where every formula parses; failed ones are simply not added.
            List<DynamicObject> boDys = Lists.newArrayListWithExpectedSize(formulas.length);
            for (DynamicObject formula : formulas) {

                try {
                    // The item lists are rebuilt for each formula, so the accumulator and
                    // base-data queries run once per formula; an empty Optional becomes null in
                    // the parse call.
                    Optional<List<TreeNodeItem>> treeNodeItemList = getTreeNodeItemList();
                    DynamicObject newFormula = parseService.parseFormulaDy(formula, formula.getLong("boid"), bizAppNumber, treeNodeItemList.orElse(null), getResultItemList().orElse(null), getDataGradeItemList().orElse(null),false);
                    boDys.add(newFormula);
                } catch (Exception e) {
                    // A failure is logged and shown as a tip with the formula's name and primary
                    // key, and the loop goes on, so one bad formula does not block the rest.
                    LOGGER.error("update_data_is_wrong_please_check_error : ", e);
                getView().showTipNotification(String.format("update_data_is_wrong_please_check_name_is_%1$s,id_is_%2$s", formula.getString("name"), formula.getPkValue()));
                }
            }
            // Nothing is written when no formula parsed, for example when the table is empty or
            // every parse threw.
            if (!boDys.isEmpty()){
                helper.updateDatas(boDys.toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
        return getTreeNodeItems();
    }

    /**
     * The list order is: the two group headers, the typed items, the pop-up items, the accumulator
     * group, the base-data item group, and finally the symbol test item.
     */
    private Optional<List<TreeNodeItem>> getTreeNodeItems() {
        // The expected size is only a hint; more nodes than this are added and the list grows as
        // needed.
        List<TreeNodeItem> nodes = Lists.newArrayListWithExpectedSize(DataTypeEnum.values().length + 1);

        nodes.add(new TreeNodeItem(UNIT_TEST, UNIT_TEST, "", MessageFormat.format(ResManager.loadKDString("测试项目_{0}","FormulaUnitTestEdit_0", "hrmp-hbp-formplugin", new Object[0]), UNIT_TEST)));

        nodes.add(new TreeNodeItem(CUSTOM_TEST, CUSTOM_TEST, "", MessageFormat.format(ResManager.loadKDString("自定义测试项目_{0}","FormulaUnitTestEdit_1", "hrmp-hbp-formplugin", new Object[0]), CUSTOM_TEST)));

        // Adds one assignable item per data type, and a type with code c gets both id and unique
        // code UNIT_TEST_c.
        for (DataTypeEnum type : DataTypeEnum.values()) {
            CalItem calItem = new CalItem(UNIT_TEST, UNIT_TEST + "_" + type.getCode(), UNIT_TEST,
                    MessageFormat.format(ResManager.loadKDString("测试_{0}","FormulaUnitTestEdit_2", "hrmp-hbp-formplugin", new Object[0]), type.getAlias()), UNIT_TEST + "_" + type.getCode(), type);
            nodes.add(calItem);
        }

        // These are the custom counterparts of the typed items: built with the extra true
        // argument, they are also marked as not assignable.
        for (DataTypeEnum type : DataTypeEnum.values()) {
            CalItem calItem = new CalItem(CUSTOM_TEST,  CUSTOM_TEST + "_" + type.getCode(), CUSTOM_TEST,
                    MessageFormat.format(ResManager.loadKDString("自定义测试_{0}","FormulaUnitTestEdit_3", "hrmp-hbp-formplugin", new Object[0]), type.getAlias()), CUSTOM_TEST + "_" + type.getCode(), type,true);
            calItem.setCanAssignment(false);
            nodes.add(calItem);
        }

        // A base-data pop-up item that reads field "name" of entity hbss_nationality and carries a
        // fixed QFilter.
        CalItem floatBase = new CalItem(UNIT_TEST,  "UNIT_TEST_FLOAT_BASE" ,UNIT_TEST,ResManager.loadKDString("测试_基础资料悬浮框选项","FormulaUnitTestEdit_4", "hrmp-hbp-formplugin", new Object[0]),"UNIT_TEST_FLOAT_BASE", DataTypeEnum.BASE);
        floatBase.setItemType(CalItemTypeEnum.BASE_DATA);
        floatBase.setEntityNumber("hbss_nationality");
        floatBase.setPropertyField("name");
        floatBase.setqFilters(new QFilter[]{new QFilter("sdsd11.sdsds.sdsd","=","11")});
        nodes.add(floatBase);

        CalItem floatBaseText= new CalItem(UNIT_TEST,  "UNIT_TEST_FLOAT_BASE_TEXT" ,UNIT_TEST,ResManager.loadKDString("测试_基础资料悬浮框文本选项","FormulaUnitTestEdit_5", "hrmp-hbp-formplugin", new Object[0]),"UNIT_TEST_FLOAT_BASE_TEXT", DataTypeEnum.TEXT);
        floatBaseText.setItemType(CalItemTypeEnum.BASE_DATA);
        floatBaseText.setEntityNumber("hbss_flok");
        floatBaseText.setPropertyField("name");
        nodes.add(floatBaseText);

        // An enum pop-up item that reads field initstatus of the same entity.
        CalItem floatEnum= new CalItem(UNIT_TEST,  "UNIT_TEST_FLOAT_ENUM" ,UNIT_TEST,ResManager.loadKDString("测试_枚举悬浮框选项","FormulaUnitTestEdit_6", "hrmp-hbp-formplugin", new Object[0]),"UNIT_TEST_FLOAT_ENUM", DataTypeEnum.TEXT);
        floatEnum.setItemType(CalItemTypeEnum.ENUM);
        floatEnum.setEntityNumber("hbss_nationality");
        floatEnum.setPropertyField("initstatus");
        nodes.add(floatEnum);


        // The custom pop-up items repeat the built-in ones but set the custom flag explicitly.
        CalItem CustFloatBase = new CalItem(CUSTOM_TEST,  "CUSTOM_TEST_FLOAT_BASE" ,CUSTOM_TEST,ResManager.loadKDString("自定义测试_基础资料悬浮框选项","FormulaUnitTestEdit_7", "hrmp-hbp-formplugin", new Object[0]),"CUSTOM_TEST_FLOAT_BASE", DataTypeEnum.BASE);
        CustFloatBase.setItemType(CalItemTypeEnum.BASE_DATA);
        CustFloatBase.setEntityNumber("hbss_nationality");
        CustFloatBase.setPropertyField("name");
        CustFloatBase.setCustomItem(true);
        nodes.add(CustFloatBase);

        CalItem CustFloatBaseText= new CalItem(CUSTOM_TEST,  "CUSTOM_TEST_FLOAT_BASE_SEX" ,CUSTOM_TEST,ResManager.loadKDString("自定义测试_基础资料悬浮框性别","FormulaUnitTestEdit_8", "hrmp-hbp-formplugin", new Object[0]),"CUSTOM_TEST_FLOAT_BASE_SEX", DataTypeEnum.BASE);
        CustFloatBaseText.setItemType(CalItemTypeEnum.BASE_DATA);
        CustFloatBaseText.setEntityNumber("hbss_sex");
        CustFloatBaseText.setPropertyField("name");
        CustFloatBaseText.setCustomItem(true);
        nodes.add(CustFloatBaseText);

        CalItem CustFloatEnum= new CalItem(CUSTOM_TEST,  "CUSTOM_TEST_FLOAT_ENUM" ,CUSTOM_TEST,ResManager.loadKDString("自定义测试_枚举悬浮框选项","FormulaUnitTestEdit_9", "hrmp-hbp-formplugin", new Object[0]),"CUSTOM_TEST_FLOAT_ENUM", DataTypeEnum.TEXT);
        CustFloatEnum.setItemType(CalItemTypeEnum.ENUM);
        CustFloatEnum.setEntityNumber("hbss_nationality");
        CustFloatEnum.setPropertyField("initstatus");
        CustFloatEnum.setCustomItem(true);
        nodes.add(CustFloatEnum);


        // The same entity type is queried again below for the "basedataitem" property.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DynamicProperty property = dataEntityType.getProperty("accumulator");
        // When the property is missing or is not base data, the whole accumulator group is left
        // out.
        if (property instanceof BasedataProp) {
            BasedataProp accumulatorProp = (BasedataProp) property;
            String metaNumber = accumulatorProp.getBaseEntityId();
            // 查询属性项目
            HRBaseServiceHelper  helper = new HRBaseServiceHelper(metaNumber);
            QFilter enableFilter = new QFilter("enable","=","1");
            QFilter statusFilter = new QFilter("status","=","C");
            DynamicObject[] data = helper.loadDynamicObjectArray(new QFilter[]{enableFilter,statusFilter});
            // The group header is added only when at least one enabled record with status C
            // exists, so no empty group appears in the tree.
            if (Objects.nonNull(data) && data.length > 0) {
                nodes.add(new TreeNodeItem(SUM_TEST, SUM_TEST, "", MessageFormat.format(ResManager.loadKDString("累加器测试_{0}","FormulaUnitTestEdit_10", "hrmp-hbp-formplugin", new Object[0]), SUM_TEST)));
               for (DynamicObject sum : data) {
                 // Built with setters instead of the constructor: the record number becomes the
                 // unique code, and every accumulator item is typed NUM under parent SUM_TEST.
                 CalItem sumItem=  new CalItem();
                  sumItem.setId(sum.getString("id"));
                  sumItem.setUniqueCode(sum.getString("number"));
                  sumItem.setName(sum.getString("name"));
                  sumItem.setItemCategory(SUM_TEST);
                  sumItem.setParentId(SUM_TEST);
                  sumItem.setDataType(DataTypeEnum.NUM);
                  nodes.add(sumItem);
               }
            }


        }


        // Created here but added only after the base-data items, so it is always the last node in
        // the list.
        CalItem calItem = new CalItem(UNIT_TEST, UNIT_TEST + "_ceshifuhao", UNIT_TEST,"ceshi()+-*/fuhao", CUSTOM_TEST + "_ceshifuhao", DataTypeEnum.NUM);

        DynamicProperty customItemProperty = dataEntityType.getProperty("basedataitem");
        if (customItemProperty instanceof BasedataProp) {
            BasedataProp customItemProp = (BasedataProp) customItemProperty;
            String metaNumber = customItemProp.getBaseEntityId();
            // 查询属性项目
            HRBaseServiceHelper helper = new HRBaseServiceHelper(metaNumber);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            DynamicObject[] data = helper.loadDynamicObjectArray(new QFilter[]{enableFilter, statusFilter});
            // As with the accumulator group, the header is added only when records were found.
            if (Objects.nonNull(data) && data.length > 0) {
                nodes.add(new TreeNodeItem(BASE_DATA_ITEM_TEST, BASE_DATA_ITEM_TEST, "", MessageFormat.format(ResManager.loadKDString("基础资料计算项目测试_{0}", "FormulaUnitTestEdit_11", "hrmp-hbp-formplugin", new Object[0]), BASE_DATA_ITEM_TEST)));
                for (DynamicObject sum : data) {
                    try {
                        // Id and unique code are "_" plus the record id, so record 123 gives
                        // "_123"; the data type comes from the record's datatype field.
                        CalItem baseDataItem = new CalItem(BASE_DATA_ITEM_TEST, "_" + sum.getString("id"), BASE_DATA_ITEM_TEST, sum.getString("name"), "_" + sum.getString("id"), DataTypeEnum.getDataType(sum.getString("datatype")));
                        nodes.add(baseDataItem);
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                }
            }
        }


        nodes.add(calItem);
        return Optional.of(nodes);
    }

    @Override
    protected Optional<List<ResultItem>> getResultItemList() {
        return getResultItems(false);
    }

    /**
     * Builds the result items, and isUpdateCache adds one extra item used only by the refresh
     * path.
     */
    private Optional<List<ResultItem>> getResultItems(boolean isUpdateCache) {
        List<ResultItem> nodes = Lists.newArrayListWithExpectedSize(DataTypeEnum.values().length);

        for (DataTypeEnum type : DataTypeEnum.values()) {
            ResultItem resultItem=new ResultItem();
            resultItem.setId(UNIT_TEST + "_" + type.getCode());
            resultItem.setItemCategory(UNIT_TEST);
            resultItem.setDataType(type);
            resultItem.setName(MessageFormat.format(ResManager.loadKDString("测试_{0}","FormulaUnitTestEdit_2", "hrmp-hbp-formplugin", new Object[0]), type.getAlias()));
            resultItem.setUniqueCode(UNIT_TEST + "_" + type.getCode());
            // Only NUM and MONEY results get scale 4; other types keep whatever scale ResultItem
            // has by default.
            if(DataTypeEnum.NUM == type || DataTypeEnum.MONEY == type){
                resultItem.setScale(4);
            }
            nodes.add(resultItem);
        }
        ResultItem numeratorItem=new ResultItem();
        numeratorItem.setId(UNIT_TEST + "_" + "NUMERATOR");
        numeratorItem.setItemCategory(UNIT_TEST);
        numeratorItem.setDataType(DataTypeEnum.NUM);
        numeratorItem.setName(MessageFormat.format(ResManager.loadKDString("测试_{0}","FormulaUnitTestEdit_2", "hrmp-hbp-formplugin", new Object[0]), "NUMERATOR"));
        numeratorItem.setUniqueCode(UNIT_TEST + "_" + "NUMERATOR");
        // The numerator and denominator are flagged as proportion items, both NUM with scale 2.
        numeratorItem.setCalProportionItem(true);
        numeratorItem.setScale(2);
        nodes.add(numeratorItem);
        ResultItem denominatorItem=new ResultItem();
        denominatorItem.setId(UNIT_TEST + "_" + "DENOMINATOR");
        denominatorItem.setItemCategory(UNIT_TEST);
        denominatorItem.setDataType(DataTypeEnum.NUM);
        denominatorItem.setName(MessageFormat.format(ResManager.loadKDString("测试_{0}","FormulaUnitTestEdit_2", "hrmp-hbp-formplugin", new Object[0]), "DENOMINATOR"));
        denominatorItem.setUniqueCode(UNIT_TEST + "_" + "DENOMINATOR");
        denominatorItem.setCalProportionItem(true);
        denominatorItem.setScale(2);
        nodes.add(denominatorItem);
        // This mirrors the UNIT_TEST_FLOAT_BASE calculation item, but its id is
        // UNIT_TEST_FLOAT_BASE as a result item.
        ResultItem floatBase=new ResultItem();
        floatBase.setId(UNIT_TEST + "_" + "FLOAT_BASE");
        floatBase.setItemCategory(UNIT_TEST);
        floatBase.setDataType(DataTypeEnum.BASE);
        floatBase.setName(ResManager.loadKDString("测试_基础资料悬浮框选项","FormulaUnitTestEdit_4", "hrmp-hbp-formplugin", new Object[0]));
        floatBase.setUniqueCode(UNIT_TEST + "_" + "FLOAT_BASE");
        floatBase.setScale(2);
        floatBase.setItemType(CalItemTypeEnum.BASE_DATA);
        floatBase.setEntityNumber("hbss_nationality");
        floatBase.setPropertyField("name");
        nodes.add(floatBase);

        // Only refreshcache passes true, and getResultItemList passes false, so formula parsing
        // never sees this item; its id TEST_NEW_CACHE_OBJ differs from its unique code
        // UNIT_TEST_CACHE_OBJ.
        if (isUpdateCache) {
            ResultItem cacheNew=new ResultItem();
            cacheNew.setId("TEST_NEW_CACHE_OBJ");
            cacheNew.setItemCategory(UNIT_TEST);
            cacheNew.setDataType(DataTypeEnum.NUM);
            cacheNew.setName(MessageFormat.format(ResManager.loadKDString("测试_{0}","FormulaUnitTestEdit_2", "hrmp-hbp-formplugin", new Object[0]), "CACHE_OBJ"));
            cacheNew.setUniqueCode(UNIT_TEST + "_" + "CACHE_OBJ");
            nodes.add(cacheNew);
        }


        return Optional.of(nodes);
    }

    @Override
    protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
        return getDataGradeNodeItems();
    }

    /**
     * Loads the current-version rows of hbp_datagrade_unittest and converts each row through
     * DataGradeItem.getDataGradeItem.
     */
    private Optional<List<TreeNodeItem>> getDataGradeNodeItems() {
        try {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_datagrade_unittest");
            DynamicObject[] dgs = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("iscurrentversion", "=", "1")});

            // A null array gives an empty Optional, while an empty array gives an Optional holding
            // an empty list.
            if (Objects.nonNull(dgs)) {

                List<TreeNodeItem> dgItems = new ArrayList<>(dgs.length);
                for (DynamicObject item : dgs) {
                    dgItems.add(DataGradeItem.getDataGradeItem(item));
                }
                return Optional.of(dgItems);
            }
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }

    }
}
