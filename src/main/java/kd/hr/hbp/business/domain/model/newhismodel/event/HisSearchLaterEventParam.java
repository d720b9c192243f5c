/*
 * Names the event to check and the entity that holds versions of the registered event group. The
 * event id is unboxed when it is compared with version rows, so it must be set. Revocation reuses
 * both fields through its subclass.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

/**
 * 查询后续事件的参数
 */
public class HisSearchLaterEventParam {

    private Long eventId;

    private String resisterEventGroupEntityNumber;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getResisterEventGroupEntityNumber() {
        return resisterEventGroupEntityNumber;
    }

    public void setResisterEventGroupEntityNumber(String resisterEventGroupEntityNumber) {
        this.resisterEventGroupEntityNumber = resisterEventGroupEntityNumber;
    }
}
