package kd.hr.hbp.business.service.formula.entity.item;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据分级项：按参数查分级表，取其结果列；公式中写作 DG[名称](参数..., 结果列)
 */
public class DataGradeItem extends TreeNodeItem {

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

    /** 由数据分级数据（编码、名称、逗号分隔的参数 params 和结果列 results）生成，挂在数据分级根节点下 */
    public static DataGradeItem getDataGradeItem(DynamicObject dataGrade) {
        DataGradeItem item = new DataGradeItem();
        item.setId(dataGrade.getString("id"));
        item.setUniqueCode(dataGrade.getString("number"));
        item.setName(dataGrade.getString("name"));
        item.setItemCategory(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY);
        item.setParentId(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY);
        for (String param : split(dataGrade.getString("params"))) {
            item.dataGradeParams.add(new ParamItem(param, null));
        }
        item.resultNames.addAll(split(dataGrade.getString("results")));
        item.setHasChild(!item.resultNames.isEmpty());
        return item;
    }

    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(text)) {
            for (String part : text.split(",")) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
