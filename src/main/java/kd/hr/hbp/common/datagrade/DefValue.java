/*
 * Wraps the decision table's default results in a list that starts empty and can be replaced
 * through the setter.
 */
package kd.hr.hbp.common.datagrade;

import java.util.ArrayList;
import java.util.List;

/**
 * 决策表的默认结果
 */
public class DefValue {
    private List<DefaultResult> defaultValue = new ArrayList<>();

    public List<DefaultResult> getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(List<DefaultResult> defaultValue) {
        this.defaultValue = defaultValue;
    }
}
