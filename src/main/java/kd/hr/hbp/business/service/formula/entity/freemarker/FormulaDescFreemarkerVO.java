/*
 * Holds the immutable data passed to the formula description template, built either from a
 * function or from one result column of a data grade. The two constructors differ in how the call
 * syntax is composed, and the data grade one leaves description and return type null.
 */
package kd.hr.hbp.business.service.formula.entity.freemarker;

import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;

/**
 * 公式编辑器说明模板（FormulaEditDesc）的数据：名称、写法、说明、参数、返回
 */
public class FormulaDescFreemarkerVO {

    private final String name;

    private final String fullName;

    private final String description;

    private final List<ParamItem> params;

    private final String returnType;

    public FormulaDescFreemarkerVO(FunctionItem function) {
        this.name = function.getName();
        // The call syntax is the category, the bracketed name, then getFuncFullName from its first
        // '(' on. A function with two params therefore gives category[name]( , ).
        this.fullName = function.getItemCategory() + "[" + function.getName() + "]" + function.getFuncFullName()
            .substring(function.getFuncFullName().indexOf('('));
        this.description = function.getFuncDescription();
        this.params = function.getParams();
        this.returnType = function.getReturnType();
    }

    public FormulaDescFreemarkerVO(DataGradeResultItem dataGradeResultItem) {
        this.name = dataGradeResultItem.getParentItem().getName() + " - " + dataGradeResultItem.getName();
        StringBuilder call = new StringBuilder(dataGradeResultItem.getItemCategory()).append('[')
            .append(dataGradeResultItem.getParentItem().getName()).append("](");
        // Each condition parameter of the parent data grade is written by name followed by ", ",
        // and the result column name closes the call. Conditions Grade and Level with result
        // Amount give category[parent](Grade, Level, Amount).
        for (ParamItem param : dataGradeResultItem.getParentItem().getDataGradeParams()) {
            call.append(param.getName()).append(", ");
        }
        this.fullName = call.append(dataGradeResultItem.getName()).append(')').toString();
        this.description = null;
        this.params = dataGradeResultItem.getParentItem().getDataGradeParams();
        this.returnType = null;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDescription() {
        return description;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public String getReturnType() {
        return returnType;
    }
}
