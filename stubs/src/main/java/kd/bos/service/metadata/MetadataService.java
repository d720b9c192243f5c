/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Entity metadata service: the sheet layout of an entity's import template. */
public class MetadataService {
    /**
     * The template's fields (template record bos_importtemplate with id, its "fields" as "a,b"; all the
     * entity's fields but id where it gives none), each with its display name, whether the template's field
     * entries (treeentryentity) mark it must-input, and input type (date, datetime,
     * decimal with its scale, basedata in number and name columns, a combo's "name#value" items; text has none),
     * as JSON of one format.
     */
    public String getExportWriter(String entityNumber, Long templateId, Object option, Object extra) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        DynamicObject template = templateId == null ? null : Store.current().get("bos_importtemplate", templateId);
        ExportWriterFormat format = new ExportWriterFormat();
        format.name = entityNumber;
        List<String> fields = new ArrayList<>();
        if (template != null && template.getString("fields") != null) {
            fields.addAll(Arrays.asList(template.getString("fields").split(",")));
        } else {
            type.getProperties().stream().map(IDataEntityProperty::getName).filter(name -> !"id".equals(name)).forEach(fields::add);
        }
        Object entries = template == null ? null : template.get("treeentryentity");
        List<String> mustInput = entries instanceof List ? ((List<DynamicObject>) entries).stream().filter(entry -> entry.getBoolean("ismustinput"))
                .map(entry -> entry.getString("entitynumber")).toList() : List.of();
        // a query entity's fields are its main entity's (and joined entities') fields
        Map<String, IDataEntityProperty> allFields = type.getAllFields();
        for (String field : fields) {
            format.fields.add(field);
            IDataEntityProperty property = allFields.containsKey(field) ? allFields.get(field) : type.getProperty(field);
            Map<String, Object> shown = new java.util.HashMap<>(Map.of("name", property.getDisplayName().getLocaleValue()));
            if (mustInput.contains(field)) {
                shown.put("MustInput", true);
            }
            if (property instanceof kd.bos.entity.property.ComboProp) {
                shown.put("InputType", ((kd.bos.entity.property.ComboProp) property).getComboItems().stream()
                        .map(item -> item.getName().getLocaleValue() + "#" + item.getValue()).toArray());
            } else if (property instanceof kd.bos.entity.property.DecimalProp) {
                shown.put("InputType", "decimal");
                shown.put("DecimalFormat", Map.of("scale", 2));
            } else if (property instanceof kd.bos.entity.property.BasedataProp) {
                shown.put("InputType", "basedata");
                format.flexColumn.put(field, List.of(field + ".number", field + ".name"));
            } else if (property instanceof kd.bos.entity.property.DateProp || property instanceof kd.bos.entity.property.DateTimeProp) {
                shown.put("InputType", property instanceof kd.bos.entity.property.DateProp ? "date" : "datetime");
            }
            format.properties.put(field, shown);
        }
        return JSON.toJSONString(List.of(format));
    }
}
