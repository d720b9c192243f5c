/*
 * Builds the tree node for one data grade from its stored record. Identity and name come from the
 * record's columns, and the condition and result headers of the JSON in datagradeparam become the
 * call's parameters and the result column names.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.common.datagrade.DataGradeTableVO;
import kd.hr.hbp.common.datagrade.EntryVO;

/**
 * 数据分级项：按参数查分级表，取其结果列；公式中写作 DG[名称](参数..., 结果列)
 */
public class DataGradeItem extends TreeNodeItem {

    /**
     * Condition parameters in header order, each with a null data type.
     */
    private List<ParamItem> dataGradeParams = new ArrayList<>();

    private List<String> resultNames = new ArrayList<>();

    public List<ParamItem> getDataGradeParams() {
        return dataGradeParams;
    }

    public void setDataGradeParams(List<ParamItem> dataGradeParams) {
        this.dataGradeParams = dataGradeParams;
    }

    public List<String> getResultNames() {
        return resultNames;
    }

    public void setResultNames(List<String> resultNames) {
        this.resultNames = resultNames;
    }

    /** 由数据分级数据（编码、名称，DataGradeEdit 存的决策表 datagradeparam 表头的条件与结果参数）生成，挂在数据分级根节点下 */
    public static DataGradeItem getDataGradeItem(DynamicObject dataGrade) {
        DataGradeItem item = new DataGradeItem();
        item.setId(dataGrade.getString("id"));
        item.setUniqueCode(dataGrade.getString("number"));
        item.setName(dataGrade.getString("name"));
        item.setItemCategory(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY);
        item.setParentId(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY);
        DataGradeTableVO table = JSON.parseObject(dataGrade.getString("datagradeparam"), DataGradeTableVO.class);
        // A null table or a table without a head leaves both lists empty.
        if (table != null && table.getHead() != null) {
            for (EntryVO condition : table.getHead().getCondition()) {
                item.dataGradeParams.add(new ParamItem(condition.getName(), null));
            }
            for (EntryVO result : table.getHead().getResult()) {
                item.resultNames.add(result.getName());
            }
        }
        // Result columns become child nodes (see DataGradeResultItem), so a grade with no result
        // column is a leaf.
        item.setHasChild(!item.resultNames.isEmpty());
        return item;
    }
}
