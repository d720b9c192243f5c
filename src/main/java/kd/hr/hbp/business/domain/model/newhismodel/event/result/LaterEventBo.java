/*
 * One later event, set only through the constructor: the event id, the business object it changed,
 * and the day its version takes effect, which the search uses for ordering.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event.result;

import java.util.Date;

/**
 * 一个后续事件：事件、业务数据和生效日期
 */
public class LaterEventBo {

    private Long eventId;

    private Long boId;

    private Date bsed;

    public LaterEventBo(Long eventId, Long boId, Date bsed) {
        this.eventId = eventId;
        this.boId = boId;
        this.bsed = bsed;
    }

    public Long getEventId() {
        return eventId;
    }

    public Long getBoId() {
        return boId;
    }

    public Date getBsed() {
        return bsed;
    }
}
