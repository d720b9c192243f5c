/*
 * Reads a multi-entity import template from hrcs_multientityimptmpl by number. It returns either
 * the unique-value fields each entity uses to replace existing data, or the fields to select when
 * existing data of one entity is read. Both methods load the template again, look at its main
 * entity template and at each associated entity entry, and return an empty result when no template
 * has that number.
 */
package kd.hr.hbp.business.multimpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多实体导入模板配置：各实体（主实体及关联实体）的数据替换唯一值字段
 */
public class MultiConfigService {

    private static final String MULTI_TEMPLATE = "hrcs_multientityimptmpl";

    private MultiConfigService() {
    }

    /**
     * 按多实体模板编码查询各实体的唯一值字段（模板中以逗号分隔的字段标识）
     *
     * @param tempCode 多实体模板编码
     * @return 实体标识 - 唯一值字段集合；模板不存在时为空
     */
    public static Map<String, Set<String>> queryMultiConfig(String tempCode) {
        // Insertion order puts the main entity first, followed by the entries in stored order. An
        // entry for an entity already present replaces the earlier field set.
        Map<String, Set<String>> fieldSetMap = new LinkedHashMap<>();
        DynamicObject template = new HRBaseServiceHelper(MULTI_TEMPLATE).loadDynamicObject(new QFilter("number", "=", tempCode));
        if (template == null) {
            return fieldSetMap;
        }
        fieldSetMap.put(template.getString("mainentitytmpl.bizobject.number"), toFields(template.getString("mainentityuniqueval")));
        for (DynamicObject entry : template.getDynamicObjectCollection("assocentitytmplentry")) {
            fieldSetMap.put(entry.getString("assocentitytmpl.bizobject.number"), toFields(entry.getString("entityuniqueval")));
        }
        return fieldSetMap;
    }

    /**
     * 查询已有数据时需要的字段：该实体引入模板的引入字段（覆盖时按这些字段更新已有数据）
     *
     * @param tempCode 多实体模板编码
     * @param entityNumber 实体标识
     * @return 逗号分隔的字段标识；模板中无该实体时为空
     */
    public static String getSelectFieldsByTemplateCode(String tempCode, String entityNumber) {
        DynamicObject template = new HRBaseServiceHelper(MULTI_TEMPLATE).loadDynamicObject(new QFilter("number", "=", tempCode));
        if (template == null) {
            return "";
        }
        // Main and associated import templates are gathered into one list, so a single filter
        // finds the entity whichever role it has. If several templates match, all their fields are
        // joined; for example, fields dept and name give "dept,name".
        List<DynamicObject> importTemplates = new ArrayList<>();
        importTemplates.add(template.getDynamicObject("mainentitytmpl"));
        template.getDynamicObjectCollection("assocentitytmplentry").forEach(entry -> importTemplates.add(entry.getDynamicObject("assocentitytmpl")));
        return importTemplates.stream().filter(importTemplate -> entityNumber.equals(importTemplate.getString("bizobject.number")))
                .flatMap(importTemplate -> importTemplate.getDynamicObjectCollection("treeentryentity").stream())
                .map(field -> field.getString("entitynumber")).collect(Collectors.joining(","));
    }

    /**
     * Splits on commas, trims each part and drops empty parts, keeping the first occurrence of
     * each. For example, "number, name,,number" gives [number, name], and null or empty text gives
     * an empty set.
     */
    private static Set<String> toFields(String uniqueVal) {
        Set<String> fields = new LinkedHashSet<>();
        if (HRStringUtils.isNotEmpty(uniqueVal)) {
            Arrays.stream(uniqueVal.split(",")).map(String::trim).filter(HRStringUtils::isNotEmpty).forEach(fields::add);
        }
        return fields;
    }
}
