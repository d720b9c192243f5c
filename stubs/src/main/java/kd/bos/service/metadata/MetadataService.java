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
     * entity's fields but id where it gives none), each with its display name, as JSON of one format.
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
        for (String field : fields) {
            format.fields.add(field);
            format.properties.put(field, Map.of("name", type.getProperty(field).getDisplayName().getLocaleValue()));
        }
        return JSON.toJSONString(List.of(format));
    }
}
