/*
 * Holds only the multilingual display name of a node in the selected field tree.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 分析对象已选字段树的节点（字段的显示名称）
 */
public class FieldTreeNode {
    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
