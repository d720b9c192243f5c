/*
 * Works with the effective date field bsed. getNowMaskDate formats the current time with the mask
 * configured on bsed in the entity's runtime form metadata, then parses the text back, which drops
 * whatever the mask leaves out. getDate2999 returns the system maximum date.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/** 生效日期的公共服务 */
public class HisEffDateCommonService {
    private static final HisEffDateCommonService SERVICE = new HisEffDateCommonService();
    private static final String DEFAULT_MASK = "yyyy-MM-dd";

    private HisEffDateCommonService() {
    }

    public static HisEffDateCommonService getInstance() {
        return SERVICE;
    }

    /** 今天按实体生效日期（bsed）的掩码取整：掩码 yyyy-MM 为本月一日，默认 yyyy-MM-dd 为今天零时 */
    public Date getNowMaskDate(String entityNumber) {
        SimpleDateFormat format = new SimpleDateFormat(getBsedMask(entityNumber));
        try {
            // Formatting and parsing with the same pattern is what truncates the time. Fields
            // absent from the mask come back at their default values, so a mask that includes
            // hours would keep the hour.
            return format.parse(format.format(new Date()));
        } catch (ParseException e) {
            // A parse failure means the mask cannot read its own output, so the exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private String getBsedMask(String entityNumber) {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        if (formMeta != null) {
            for (ControlAp<?> control : formMeta.getItems()) {
                if (control instanceof FieldAp && "bsed".equals(control.getKey())
                    && HRStringUtils.isNotEmpty(((FieldAp) control).getMask())) {
                    return ((FieldAp) control).getMask();
                }
            }
        }
        // Falls back to yyyy-MM-dd when the form metadata is missing, when no bsed field is found,
        // or when its mask is empty. The first matching bsed control wins.
        return DEFAULT_MASK;
    }

    /** 永久有效的失效日期 2999-12-31（零点），与所给日期无关 */
    public Date getDate2999(Date date) {
        return HRDateTimeUtils.getSysMaxDate();
    }
}
