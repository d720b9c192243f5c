/*
 * Holds a confirmation title and three version lists, each a list of field maps. The lists start
 * empty and have only getters, so callers add entries to the returned lists instead of replacing
 * them.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 历史版本计算后需要用户二次确认的提示：提示语，以及将新增、变更（生效区间改变）和删除的版本 */
public class HisVersionCalcTipsVo {

    private String title;

    private List<Map<String, Object>> newVersions = new ArrayList<>();

    private List<Map<String, Object>> updateVersions = new ArrayList<>();

    private List<Map<String, Object>> deleteVersions = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Map<String, Object>> getNewVersions() {
        return newVersions;
    }

    public List<Map<String, Object>> getUpdateVersions() {
        return updateVersions;
    }

    public List<Map<String, Object>> getDeleteVersions() {
        return deleteVersions;
    }
}
