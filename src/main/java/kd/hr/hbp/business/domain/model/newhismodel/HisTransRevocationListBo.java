/*
 * Extends the later-event search parameters, so the same object first drives the later-event check
 * and then carries, per entity, the data to revoke. A null list means the check still runs but
 * nothing is changed.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;

/**
 * 撤销事件的参数：事件、注册事件组的实体（同查询后续事件）和各实体要撤销的数据
 */
public class HisTransRevocationListBo extends HisSearchLaterEventParam {

    private List<HisTransRevocationBo> listHisTransRevocationBo;

    public List<HisTransRevocationBo> getListHisTransRevocationBo() {
        return listHisTransRevocationBo;
    }

    public void setListHisTransRevocationBo(List<HisTransRevocationBo> listHisTransRevocationBo) {
        this.listHisTransRevocationBo = listHisTransRevocationBo;
    }
}
