/*
 * Resolves a field alias of the form entityAlias.property[.subProperty] against entity metadata.
 * It finds the property the alias names and, for base data properties, the referenced base data
 * entity and the type of its id. Metadata comes from the MainEntityTypeUtil passed in by the
 * caller. The class also wraps ORM locale values as LocaleString.
 */
package kd.hr.hbp.business.service.labelandreport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;

/**
 * 分析对象工具：由字段别名（实体别名.属性[.子属性]）找实体的属性与基础资料
 */
public class AnalyseObjectUtil {

    private AnalyseObjectUtil() {
    }

    /** 别名所指的实体属性（去掉实体别名后的第一段），没有时为 null */
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias, MainEntityTypeUtil mainEntityTypeUtil) {
        // Only the second dot-separated segment is used; the entity alias before it and any sub
        // property after it are ignored. Example: "p.org.name" looks up property "org".
        String[] parts = fieldAlias.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        // Metadata is fetched only when the alias has at least two segments.
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        return entityType.getProperties().get(parts[1]);
    }

    /** 别名所指的基础资料属性的基础资料编码，不是基础资料时为 null */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil mainEntityTypeUtil) {
        IDataEntityProperty property = parseFieldAliasGetProperty(entityNumber, fieldAlias, mainEntityTypeUtil);
        // Any property that is not a BasedataProp, including null, gives null.
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    /** 基础资料编码（baseDataNum）与其主键类型（pkType：long 或 string） */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias,
            MainEntityTypeUtil mainEntityTypeUtil) {
        Map<String, String> result = new HashMap<>(2);
        String baseDataNum = parseFieldAliasGetBaseDataNum(entityNumber, fieldAlias, mainEntityTypeUtil);
        result.put("baseDataNum", baseDataNum);
        // pkType is added only for base data; for other aliases the map holds baseDataNum with a
        // null value and no pkType key.
        if (baseDataNum != null) {
            IDataEntityProperty pk = mainEntityTypeUtil.getMainEntityType(baseDataNum).getProperties().get("id");
            // An id that is missing or is a LongProp gives long, and any other id property type
            // gives string.
            result.put("pkType", pk == null || pk instanceof LongProp ? "long" : "string");
        }
        return result;
    }

    /** ORM 取出的多语言值转为多语言文本 */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        // A null value gives a LocaleString built from an empty string rather than null.
        return value == null ? new LocaleString("") : new LocaleString(value.getLocaleValue());
    }
}
