/*
 * Carries the data for renaming one field as a plain mutable bean. Each value is read and written
 * through its own getter and setter with no checks, so every field stays null until a caller sets
 * it.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 字段改名：原名称、新名称、字段编码、标题（名称 | 编码）与同对象的其他字段
 */
public class ModifyFieldNameBo {
    private LocaleString originalName;
    private LocaleString name;
    private String number;
    private String title;
    /**
     * The list is stored and returned by reference, so a caller that changes it after setting it
     * changes what this object holds.
     */
    private List<FieldTreeNode> fieldNodes;

    public LocaleString getOriginalName() {
        return originalName;
    }

    public void setOriginalName(LocaleString originalName) {
        this.originalName = originalName;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<FieldTreeNode> getFieldNodes() {
        return fieldNodes;
    }

    public void setFieldNodes(List<FieldTreeNode> fieldNodes) {
        this.fieldNodes = fieldNodes;
    }
}
