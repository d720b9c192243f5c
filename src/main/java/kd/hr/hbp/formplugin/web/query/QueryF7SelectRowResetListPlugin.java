/*
 * Fills in the name and number of selected rows in a list built on a query entity. Row clicks and
 * data binding both pass the current selection to one routine. That routine first reuses values
 * from a per-page cache, then queries only the primary keys still missing and writes the results
 * back. The cache is kept in the page cache under one key and maps the string form of each primary
 * key to a small map holding "name" and "number". Lists whose entity type is not a query entity
 * are left alone.
 */
package kd.hr.hbp.formplugin.web.query;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryF7SelectRowResetListPlugin extends AbstractListPlugin implements ListRowClickListener {
    private static final Log LOGGER = LogFactory.getLog(QueryF7SelectRowResetListPlugin.class);
    /**
     * Page cache key for the map from primary key text to its name/number map, kept between
     * events.
     */
    private static final String LIST_NAME_NUMBER_CACHE = "listnamenumberkey";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The form must hold a BillList under key "billlistap" for row clicks to reach
        // listRowClick.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        EntityType entityType = ((BillList) evt.getSource()).getEntityType();
        if (!(entityType instanceof QueryEntityType)) {
            return;
        }

        reloadSelectedRowsNameNumber((QueryEntityType) entityType, (ListSelectedRowCollection) evt.getListSelectedRowCollection());
    }

    /**
     * 从页面缓存或数据库中补全选中行的名称和编号, 并将查询结果写回页面缓存
     */
    private void reloadSelectedRowsNameNumber(QueryEntityType queryEntityType, ListSelectedRowCollection selectedRows) {
        // Every selected key starts out as needing a load; keys are removed as their values turn
        // up on the row or in the cache.
        Set<Object> needLoadNameNumberPkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        HRPageCache pageCache = new HRPageCache(this.getView());
        Map<Object, Map<String, Object>> listNameNumberCache = pageCache.get(LIST_NAME_NUMBER_CACHE, Map.class);
        // With no cache yet, no row is checked, so every selected key is queried, including rows
        // that already have both values.
        if (listNameNumberCache == null) {
            listNameNumberCache = Maps.newHashMapWithExpectedSize(16);
        } else {
            for (ListSelectedRow selectedRow : selectedRows) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                // A row counts as complete only when both name and number are non-empty; if either
                // is missing, both are overwritten from the cache entry.
                if (HRStringUtils.isNotEmpty(selectedRow.getName()) && HRStringUtils.isNotEmpty(selectedRow.getNumber())) {
                    needLoadNameNumberPkSet.remove(primaryKeyValue);
                } else {
                    // Cache keys are the String.valueOf form of the primary key, so key 1001L is
                    // looked up as "1001".
                    Map<String, Object> nameNumberMap = listNameNumberCache.get(String.valueOf(primaryKeyValue));
                    if (nameNumberMap == null) {
                        continue;
                    }
                    selectedRow.setNumber((String) nameNumberMap.get("number"));
                    selectedRow.setName((String) nameNumberMap.get("name"));
                    needLoadNameNumberPkSet.remove(primaryKeyValue);
                }
            }
        }

        // When nothing is left to load, no query runs and the cache is not rewritten.
        if (needLoadNameNumberPkSet.isEmpty()) {
            return;
        }

        // The "nameKey" and "numberKey" custom params override the entity's own name and number
        // properties, and they may be dotted paths into a base data field.
        String nameKey = (String) this.getView().getFormShowParameter().getCustomParam("nameKey");
        String name = StringUtils.isEmpty(nameKey) ? queryEntityType.getNameProperty() : nameKey;
        String numberKey = (String) this.getView().getFormShowParameter().getCustomParam("numberKey");
        String number = StringUtils.isEmpty(numberKey) ? queryEntityType.getNumberProperty() : numberKey;
        LOGGER.error("nameKey:{}", nameKey);
        LOGGER.error("numberKey:{}", numberKey);
        // For name "ab.name" and number "ab.number", this builds the select list
        // "id,ab.name,ab.number", filtered to the keys still missing.
        String queryField = String.format("id,%s,%s", name, number);
        QFilter queryQFilter = new QFilter("id", "in", needLoadNameNumberPkSet);
        DynamicProperty nameProp = queryEntityType.getMainEntityType().getProperty(name);
        DynamicProperty numberProp = queryEntityType.getMainEntityType().getProperty(number);
        // With name "ab.name", nameArr is ["ab","name"] with length 2. If number also contains a
        // dot, property "ab" of the main entity is taken as the base data property.
        String[] nameArr = name.split("\\.");
        BasedataProp baProp = null;

        // 若ab.name和ab.number, 则arr[0]为ab, 若为非法输入, 则为ab.name.xx
        if (name.contains(".") && number.contains(".") && nameArr.length == 2) {
            baProp = (BasedataProp) queryEntityType.getMainEntityType().getProperty(nameArr[0]);
        }

        DynamicObject[] selRowNameNumberDyos = null;
        // The edit entity is queried directly when the name resolves on the main entity but the
        // number does not, or when a base data path was found. Otherwise the query entity helper
        // runs the same fields and filter over the query entity.
        if ((nameProp != null && numberProp == null) || baProp != null) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(queryEntityType.getEditEntityName());
            selRowNameNumberDyos = serviceHelper.query(queryField, new QFilter[]{queryQFilter});
        } else {
            DynamicObjectCollection dyoColl = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, queryField, new QFilter[]{queryQFilter}, "");
            selRowNameNumberDyos = dyoColl.toArray(new DynamicObject[dyoColl.size()]);
        }

        // Maps each returned id to a fresh name/number map, read with the same field paths used in
        // the select; when two results share an id, the first is kept.
        Map<Object, Map<String, Object>> listNameNumberDbData = Arrays.stream(selRowNameNumberDyos).collect(Collectors.toMap(dyo -> dyo.get("id"), dyo -> {
            Map<String, Object> nameNumberMap = Maps.newHashMapWithExpectedSize(2);
            nameNumberMap.put("name", dyo.getString(name));
            nameNumberMap.put("number", dyo.getString(number));
            return nameNumberMap;
        }, (k1, k2) -> k1));

        // Only rows whose key came back from the query are updated and cached; the others keep
        // their values and are queried again on the next call.
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            Map<String, Object> nameNumberDbMap = listNameNumberDbData.get(primaryKeyValue);
            if (nameNumberDbMap == null) {
                continue;
            }
            selectedRow.setNumber((String) nameNumberDbMap.get("number"));
            selectedRow.setName((String) nameNumberDbMap.get("name"));
            listNameNumberCache.put(String.valueOf(primaryKeyValue), nameNumberDbMap);
        }
        // The whole map is written back, so entries from earlier calls stay alongside the new
        // ones.
        pageCache.put(LIST_NAME_NUMBER_CACHE, listNameNumberCache);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Only list controls are handled, and a non-query entity leaves the selection as it is.
        if (evt.getSource() instanceof BillList) {
            BillList billList = ((BillList) evt.getSource());
            EntityType entityType = billList.getEntityType();
            if (!(entityType instanceof QueryEntityType)) {
                return;
            }

            // Rows still selected when data is bound again get their name and number filled the
            // same way as on a click.
            reloadSelectedRowsNameNumber((QueryEntityType) entityType, billList.getSelectedRows());
        }
    }
}
