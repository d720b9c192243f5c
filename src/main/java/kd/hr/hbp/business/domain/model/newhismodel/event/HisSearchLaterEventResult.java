/*
 * Wraps the later events found, ordered by start date. A successful search always sets an array,
 * which is empty when none exist.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;

/**
 * 查询后续事件的结果
 */
public class HisSearchLaterEventResult {

    private LaterEventBo[] laterEventBoList;

    public LaterEventBo[] getLaterEventBoList() {
        return laterEventBoList;
    }

    public void setLaterEventBoList(LaterEventBo[] laterEventBoList) {
        this.laterEventBoList = laterEventBoList;
    }
}
