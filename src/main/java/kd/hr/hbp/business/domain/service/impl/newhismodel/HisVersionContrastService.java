/*
 * Builds the difference between two stored versions as a JSON string inside a
 * HisVersionDifferenceBo. contrast loads both rows by id. difference then walks the entity type's
 * properties, skips SYSTEM_FIELDS, turns ordinary fields into name/old/new maps through text, and
 * hands entry properties to entryDifference. entryDifference pairs rows by primary key and calls
 * difference again for each row, so nested entries are handled the same way. Attachments are added
 * only when the caller asks for them.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.model.hismodel.HisVersionDifferenceBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 两个版本的差异。
 *
 * <p>差异内容是 JSON：字段键对应 {"c":字段名,"o":旧值,"n":新值}；分录键对应分录行的数组，
 * 每行 {"c":"分录名.行id","f":"+"（只在新版本）或"-"（只在旧版本）, 行内字段及子分录同上}，行按 id 对应。
 */
public class HisVersionContrastService {

    /**
     * These are the short keys of the JSON maps: caption, row flag, old value and new value.
     */
    private static final String NAME = "c";

    private static final String FLAG = "f";

    private static final String OLD_VALUE = "o";

    private static final String NEW_VALUE = "n";

    /** 不参与比较的系统字段 */
    private static final Set<String> SYSTEM_FIELDS = new HashSet<>(Arrays.asList("id", "boid", "sourcevid",
            "hisversion", "datastatus", "iscurrentversion", "createtime", "modifytime", "creator", "modifier", "seq"));

    private static final HisVersionContrastService INSTANCE = new HisVersionContrastService();

    public static HisVersionContrastService getInstance() {
        return INSTANCE;
    }

    /** 旧版本 oldId 与新版本 newId 的差异；有附件查看权时带上两边的附件。任一版本不存在时不成功 */
    public HisVersionDifferenceBo contrast(String entityNumber, long newId, long oldId, boolean hasAttachSearchPerm) {
        HisVersionDifferenceBo differenceBo = new HisVersionDifferenceBo();
        differenceBo.setEntityNumber(entityNumber);
        differenceBo.setEntityName(EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName());
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(oldId, entityNumber);
        DynamicObject newData = BusinessDataServiceHelper.loadSingle(newId, entityNumber);
        // If either version is missing, the result carries the entity number and name but no
        // difference, and success is never set to true.
        if (oldData == null || newData == null) {
            return differenceBo;
        }
        // The old row's type drives the walk, so both versions are read with the same property
        // list.
        differenceBo.setDifferenceInfo(JSON.toJSONString(difference(oldData.getDynamicObjectType(), oldData, newData)));
        if (hasAttachSearchPerm) {
            differenceBo.setOldAttachments(AttachmentServiceHelper.getAttachmentsByExport(entityNumber, oldId));
            differenceBo.setNewAttachments(AttachmentServiceHelper.getAttachmentsByExport(entityNumber, newId));
        }
        differenceBo.setSuccess(true);
        return differenceBo;
    }

    /** 一行（表头或分录行）的各字段；一边为 null 时该边的值为空 */
    private Map<String, Object> difference(DynamicObjectType type, DynamicObject oldRow, DynamicObject newRow) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            // Unchanged fields are included as well: every non-system field appears with both of
            // its values, and the consumer decides what differs.
            if (SYSTEM_FIELDS.contains(key)) {
                continue;
            }
            if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = entryDifference((EntryProp) property, oldRow, newRow);
                // An entry is left out only when neither version has any rows in it.
                if (!rows.isEmpty()) {
                    result.put(key, rows);
                }
                continue;
            }
            Map<String, Object> field = new LinkedHashMap<>();
            field.put(NAME, property.getDisplayName().getLocaleValue());
            field.put(OLD_VALUE, text(oldRow == null ? null : oldRow.get(key)));
            field.put(NEW_VALUE, text(newRow == null ? null : newRow.get(key)));
            result.put(key, field);
        }
        return result;
    }

    /** 新版本的行在前（按 id 对应旧行，旧版本没有的标 "+"），其后是只在旧版本的行（标 "-"） */
    private List<Map<String, Object>> entryDifference(EntryProp entry, DynamicObject oldRow, DynamicObject newRow) {
        List<DynamicObject> oldRows = rows(entry, oldRow);
        List<DynamicObject> newRows = rows(entry, newRow);
        DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
        String caption = entry.getDisplayName().getLocaleValue();
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : newRows) {
            // Primary keys are compared as strings, so key objects of different types with the
            // same text still match.
            DynamicObject old = oldRows.stream().filter(item -> String.valueOf(item.getPkValue())
                    .equals(String.valueOf(row.getPkValue()))).findFirst().orElse(null);
            // Example: old rows 1 and 2 with new rows 2 and 3 give row 2 with no flag, row 3
            // flagged "+", and then row 1 flagged "-".
            result.add(entryRow(caption, row, old == null ? "+" : null, itemType, old, row));
            // Matched old rows are removed so that the second loop sees only rows missing from the
            // new version.
            oldRows.remove(old);
        }
        for (DynamicObject row : oldRows) {
            result.add(entryRow(caption, row, "-", itemType, row, null));
        }
        return result;
    }

    private Map<String, Object> entryRow(String caption, DynamicObject row, String flag, DynamicObjectType itemType,
                                         DynamicObject oldRow, DynamicObject newRow) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(NAME, caption + "." + row.getPkValue());
        if (flag != null) {
            result.put(FLAG, flag);
        }
        // Row fields follow the caption and flag. A null side yields empty strings for that side's
        // values, and sub-entries recurse the same way.
        result.putAll(difference(itemType, oldRow, newRow));
        return result;
    }

    private static List<DynamicObject> rows(EntryProp entry, DynamicObject row) {
        // A missing side or an unset entry gives an empty mutable list, which entryDifference
        // needs because it removes items from the old list.
        return row == null || row.get(entry.getName()) == null ? new ArrayList<>()
                : new ArrayList<>(row.getDynamicObjectCollection(entry.getName()));
    }

    /** 基础资料取名称（无名称取 id），多语言取当前语言，日期取 yyyy-MM-dd，空为 "" */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            // Basedata shows its name when its type has a name property with a value. The name
            // goes through text again, so a multilingual name takes the current language;
            // otherwise the primary key is shown as text.
            return data.getDataEntityType().getProperties().containsKey("name") && data.get("name") != null
                    ? text(data.get("name")) : String.valueOf(data.getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return HRDateTimeUtils.formatDate((Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }
}
