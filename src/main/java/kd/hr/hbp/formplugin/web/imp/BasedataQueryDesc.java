/*
 * Describes one basedata lookup for an import: the field property, the imported key and value, the
 * columns to load, equality conditions, and an optional use-org JSON. The container reads these
 * descriptors to build its loads. getQFiltrs and getHisQFiltrs turn the conditions into ORM
 * filters, and both read the base entity's metadata on every call.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class BasedataQueryDesc {
    /**
     * Set from either a BasedataProp or a MulBasedataProp constructor.
     */
    private IBasedataField prop;

    private String parentEntity;

    /**
     * Column name mapped to the value or values used with an "in" condition.
     */
    private Map<String, Object> whereMap;

    private String importKey;
    private String importValue;

    private Set<String> selectProp;

    /**
     * Holds "importprop", whose value names another key in this object that holds the use-org
     * value. The container also reads "useorgfieldkey" and "useorgentitynum" from it.
     */
    private JSONObject useOrg;

    /**
     * The default columns come from a mutable HashSet, so later additions to the select set work.
     */
    public BasedataQueryDesc(BasedataProp prop, String importKey) {
        this(prop, importKey, Sets.newHashSet("id,name,number,status,enable".split(",")));
    }

    /**
     * Without a use-org JSON, getUseOrg returns "".
     */
    public BasedataQueryDesc(BasedataProp prop, String importKey, Set<String> selectProp) {
        this.prop = prop;
        this.importKey = importKey;
        this.selectProp = selectProp;
        this.whereMap = Maps.newHashMap();
    }

    public BasedataQueryDesc(BasedataProp prop, String importKey, Set<String> selectProp, JSONObject useOrg) {
        this.prop = prop;
        this.importKey = importKey;
        this.selectProp = selectProp;
        this.whereMap = Maps.newHashMap();
        this.useOrg = useOrg;
    }

    public BasedataQueryDesc(MulBasedataProp prop, String importKey, Set<String> selectProp, JSONObject useOrg) {
        this.prop = prop;
        this.importKey = importKey;
        this.selectProp = selectProp;
        this.whereMap = Maps.newHashMap();
        this.useOrg = useOrg;
    }

    /**
     * Builds one filter per where entry, each ANDed with enable = 1 when the base entity has that
     * property. Example: {number: [A,B]} becomes number in [A,B] and enable = 1. An empty map
     * gives an empty array.
     */
    public QFilter[] getQFiltrs() {
        return whereMap.entrySet().stream().map(entry -> {
            QFilter qFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            // 查询是否有enable，有就加上过滤
            if (hasEnable()) {
                QFilter statusQFilter = new QFilter("enable", "=", "1");
                return qFilter.and(statusQFilter);
            } else {
                return qFilter;
            }
        }).toArray(QFilter[]::new);
    }


    /**
     * Builds one filter per where entry. The enable and current-version conditions are each added
     * once as separate array elements, not folded into each entry.
     */
    public QFilter[] getHisQFiltrs() {
        List<QFilter> qFilters = whereMap.entrySet().stream()
                .map(entry -> new QFilter(entry.getKey(), "in", entry.getValue())).collect(Collectors.toList());
        // 查询是否有enable，有就加上过滤
        if (hasEnable()) {
            qFilters.add(new QFilter("enable", "=", "1"));
        }
        if (hasHis()) {
            qFilters.add(new QFilter("iscurrentversion", "=", '1'));
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * True when the base entity inherits from the linear or non-linear time-sequence template.
     */
    private boolean hasHis() {
        String entityType = HisCommonService.getInstance().entityInhRelation(prop.getBaseEntityId());
        return EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)
                || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType);
    }

    /**
     * Loads the base entity type and checks for a property named "enable".
     */
    private boolean hasEnable() {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(prop.getBaseEntityId());
        return mainType.getProperties().stream().map(IMetadata::getName).anyMatch(pro->pro.equals("enable"));
    }

    /**
     * A second call with the same field replaces the earlier value.
     */
    public void putWhere(String queryField, Object value) {
        this.whereMap.put(queryField, value);
    }

    public IBasedataField getProp() {
        return prop;
    }

    public Map<String, Object> getWhereMap() {
        return whereMap;
    }

    public Set<String> getSelectProp() {
        return selectProp;
    }

    public String getImportKey() {
        return importKey;
    }

    public void setImportKey(String importKey) {
        this.importKey = importKey;
    }

    public String getImportValue() {
        return importValue;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public void setImportValue(String importValue) {
        this.importValue = importValue;
    }

    /**
     * Resolves the use-org value in two steps. Example: {"importprop":"org","org":"X"} returns
     * "X".
     */
    public String getUseOrg() {
        if (null == useOrg) {
            return "";
        }
        String importPropTemp = useOrg.getString("importprop");
        return useOrg.getString(importPropTemp);
    }

    public JSONObject getUseOrgJson() {
        return useOrg;
    }
}
