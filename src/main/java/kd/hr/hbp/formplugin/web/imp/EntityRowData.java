/*
 * Holds one parsed import row: its field values, the original Excel line, the start and end
 * indexes of the rows it spans, and the DynamicObjects and base-data elements resolved for it.
 * Every getter returns the stored object itself, so a caller that changes a returned map or list
 * changes this row. clear frees the resolved objects but keeps field values, indexes and settings.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据行类
 */
public class EntityRowData implements Serializable {
    private static final long serialVersionUID = -7380269509025693917L;
    /**
     * Parsed field values of this row; serialized with the row.
     */
    private Map<String, Object> entityJson = Maps.newHashMap();
    /**
     * Resolved data objects for this row, keyed by string; emptied by clear.
     */
    private Map<String, DynamicObject> rowDynamicObject = new HashMap<>();
    private ImportEntity importEntity;
    /**
     * Base-data elements of this row, exposed through getBasedataList and setBasedataList and
     * emptied by clear.
     */
    private List<BaseDataElement> rowBasedataList = Lists.newArrayList();
    /**
     * 原始行号
     */
    private Integer excelLineIndex;
    private String fkProperty;
    private boolean needRelation;

    /**
     * 当前行中基础资料字段映射key
     */
    private String basedataMapKey;
    private int startIndex;
    private int endIndex;
    /**
     * Field keys set by callers; setKeyfields stores the given list itself, not a copy.
     */
    private List<String> keyfields = Lists.newArrayList();
    /**
     * 导入解析方案
     */
    private String optionCode;


    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public List<String> getKeyfields() {
        return keyfields;
    }

    public void setKeyfields(List<String> keyfields) {
        this.keyfields = keyfields;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public Map<String, Object> getEntityJson() {
        return entityJson;
    }

    public void setEntityJson(Map<String, Object> entityJson) {
        this.entityJson = entityJson;
    }

    /**
     * Stores the row's line and the start and end indexes; the other constructor leaves both
     * indexes at 0.
     */
    public EntityRowData(Integer excelLineIndex, int startIndex, int endIndex) {
        this.excelLineIndex = excelLineIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public EntityRowData(Integer excelLineIndex) {
        this.excelLineIndex = excelLineIndex;
    }

    public Integer getExcelLineIndex() {
        return excelLineIndex;
    }

    public void setExcelLineIndex(Integer excelLineIndex) {
        this.excelLineIndex = excelLineIndex;
    }

    /**
     * Empties the base-data list and the DynamicObject map in place, so lists or maps handed to
     * the setters are emptied too; field values, indexes, keyfields and other settings stay.
     */
    public void clear() {
        rowBasedataList.clear();
        rowDynamicObject.clear();
    }

    public Map<String, DynamicObject> getRowDynamicObject() {
        return rowDynamicObject;
    }

    public void setRowDynamicObject(Map<String, DynamicObject> rowDynamicObject) {
        this.rowDynamicObject = rowDynamicObject;
    }

    public String getFkProperty() {
        return fkProperty;
    }

    public void setFkProperty(String fkProperty) {
        this.fkProperty = fkProperty;
    }

    public boolean isNeedRelation() {
        return needRelation;
    }

    public void setNeedRelation(boolean needRelation) {
        this.needRelation = needRelation;
    }

    public List<BaseDataElement> getBasedataList() {
        return rowBasedataList;
    }

    public void setBasedataList(List<BaseDataElement> basedataList) {
        this.rowBasedataList = basedataList;
    }

    public String getBasedataMapKey() {
        return basedataMapKey;
    }

    public void setBasedataMapKey(String basedataMapKey) {
        this.basedataMapKey = basedataMapKey;
    }

    public ImportEntity getImportEntity() {
        return importEntity;
    }

    public void setImportEntity(ImportEntity importEntity) {
        this.importEntity = importEntity;
    }

}
