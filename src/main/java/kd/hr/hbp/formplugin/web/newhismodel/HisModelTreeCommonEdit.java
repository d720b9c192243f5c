/*
 * For one tree base-data record, getChildrenDynamicObject finds the record and all its
 * descendants, limited to current-version rows and sorted by long number descending. It first
 * reads the record's long number by primary key, converting the id with safeConvert. It then
 * queries every row whose long number equals that value or starts with it plus the parent
 * delimiter.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.plugin.TemplateTreeBaseDataPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class HisModelTreeCommonEdit extends TemplateTreeBaseDataPlugin {
    /**
     * Returns null when the entity has no longnumber property; returns the plain id lookup when
     * the record has no non-blank long number; otherwise returns the current-version subtree.
     */
    public DynamicObjectCollection getChildrenDynamicObject(Object id, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        if (entityType.getProperty("longnumber") == null) {
            return null;
        }
        String entityName = entityType.getName();
        // 初始化查询参数
        String selectFields = "id,longnumber";
        String orderBy = "longnumber desc";
        // The id is converted to the primary key's database type before it is used in the equality
        // filter.
        QFilter[] filters = { new QFilter("id", "=", safeConvert(entityType, id)) };
        DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            // Null or blank long numbers are skipped, so no prefix filter is ever built from them.
            if (dynamicObject.getString("longnumber") != null
                    && !"".equals(dynamicObject.getString("longnumber").trim())) {
                list.add(dynamicObject.getString("longnumber"));
            }
        }
        // The second query adds the parent's long number, the entity's number field and the enable
        // flag to the id and long number.
        selectFields = new StringBuilder().append("id,longnumber,parent.longnumber,").append(number).append(",enable")
                .toString();
        QFilter baseQfilter = null;
        if (list.size() > 0) {
            // The node itself matches exactly and descendants match through the delimiter, so
            // "01" matches "01" and "01.02" but not "011".
            IDataEntityProperty parent = entityType.getProperty("parent");
            // The delimiter comes from the parent property when it is a parent-based property, and
            // falls back to "." otherwise.
            String dlm = parent instanceof ParentBasedataProp ? ((ParentBasedataProp) parent).getLongNumberDLM() : ".";
            baseQfilter = new QFilter("longnumber", "=", list.get(0));
            baseQfilter.or(new QFilter("longnumber", "like", list.get(0) + dlm + "%"));
            for (int i = 1; i < list.size(); i++) {
                QFilter tempQfilter = new QFilter("longnumber", "=", list.get(i));
                baseQfilter.or(tempQfilter);
                baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + dlm + "%"));
            }
        }
        // With no usable long number, the id lookup is returned as it is: at most the record
        // itself, without the version filter.
        if (baseQfilter == null) {
            return collection;
        }
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObjectCollection deleteCol = orm.query(entityName, selectFields, new QFilter[] {baseQfilter, versionFilter }, orderBy);
        return deleteCol;
    }

    /**
     * Returns value unchanged when the type, the value or the primary key is missing; otherwise it
     * converts value by the key's database type code.
     */
    private Object safeConvert(DynamicObjectType type, Object value) {
        if (null == type || null == value){
            return value;
        }
        ISimpleProperty primaryKey = type.getPrimaryKey();
        if (null == primaryKey){
            return value;
        }
        int dbType = primaryKey.getDbType();
        return DbTypeConverter.safeConvert(dbType, value);
    }
}
