/*
 * Describes a node in the function tree: either a group whose children list holds functions, or a
 * function carrying its key, class name, return type, description and parameters.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.ArrayList;
import java.util.List;

/**
 * 函数：分组节点带子函数；函数节点带参数、说明、实现类与方法
 */
public class FunctionItem extends TreeNodeItem {

    private String funkey;

    private String className;

    private String returnType;

    private String funcDescription;

    private List<ParamItem> params = new ArrayList<>();

    /**
     * FormulaDataServiceHelper.getFuncList moves these children into its flat list and resets this
     * list to empty.
     */
    private List<FunctionItem> children = new ArrayList<>();

    public String getFunkey() {
        return funkey;
    }

    public void setFunkey(String funkey) {
        this.funkey = funkey;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getFuncDescription() {
        return funcDescription;
    }

    public void setFuncDescription(String funcDescription) {
        this.funcDescription = funcDescription;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }

    public List<FunctionItem> getChildren() {
        return children;
    }

    public void setChildren(List<FunctionItem> children) {
        this.children = children;
    }

    /** 函数的完整写法，如 ROUND( , )：编码加每个参数一个空位 */
    public String getFuncFullName() {
        // The first parameter gets a single space and each later one gets ", ". Zero params give
        // CODE(), one gives CODE( ) and three give CODE( , , ).
        StringBuilder fullName = new StringBuilder(getUniqueCode()).append('(');
        for (int i = 0; i < params.size(); i++) {
            fullName.append(i == 0 ? " " : ", ");
        }
        return fullName.append(')').toString();
    }
}
