package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 历史模型生效日期的公共服务
 */
public class HisEffDateCommonService {

    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** 永久有效的失效日期 2999-12-31（零点），与所给日期无关 */
    public Date getDate2999(Date date) {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
