/*
 * Builds QFilter lists for F7 selection lists over historical-model data, from the list's custom
 * params and the calling form's model. The business F7 keeps current versions that are effecting
 * or to be effective, capped by first effective date. The version F7 keeps non-current versions,
 * invalidated ones included, and optionally filters by boid. It then adds a date filter: either a
 * single effective date or a date range, resolved from changeDateMap, then the view model, then
 * custom params, and written back into the model. addBdQFilter reads the static handler field, so
 * getInstance must have run before it.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description F7列表过滤条件处理
 */
public class HisLineF7FilterHandler implements HisLineTimeTplConstants, HisFieldNameConstants {
    private static final Log LOGGER = LogFactory.getLog(HisLineF7FilterHandler.class);

    private HisLineF7FilterHandler() {

    }

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile HisLineF7FilterHandler handler = null;

    public static HisLineF7FilterHandler getInstance() {
        if (handler == null) {
            synchronized (HisLineF7FilterHandler.class) {
                // Checked again inside the lock because two threads can both pass the first null
                // check; only the first one constructs.
                if (null == handler) {
                    handler = new HisLineF7FilterHandler();
                }
            }
        }
        return handler;
    }

    public void addBusinessF7QFilters(ListShowParameter listParameter, List<QFilter> qFilters) {
        // The flag is compared with the char '1', where the version F7 uses '0' for non-current
        // rows.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '1');
        qFilters.add(currentVersionFilter);
        // 数据状态：生效中或待生效
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                Stream.of(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue())
                        .collect(Collectors.toSet()));
        qFilters.add(dataStatusFilter);
        // 一开始传入的生效日期，过滤掉在其之后的，firstbsed <= effectdate
        Date effDate = transDate(listParameter.getCustomParam("effectdate"));
        // transDate returns null when the param is absent or unparseable, and in that case no
        // first-effective-date limit is added.
        if (effDate != null) {
            QFilter effDateFilter = new QFilter("firstbsed", "<=", effDate);
            qFilters.add(effDateFilter);
        }
    }

    /**
     * 添加查询版本的F7过滤条件
     */
    public void addVersionF7QFilters(ListShowParameter listParameter, List<QFilter> qFilters, IFormView view,
                                     Map<String, Date> changeDateMap) {
        // 过滤非当前版本
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        qFilters.add(currentVersionFilter);
        // Unlike the business F7, invalidated versions are also listed here.
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                Stream.of(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())
                        .collect(Collectors.toSet()));
        qFilters.add(dataStatusFilter);
        // 根据业务ID过滤
        Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(listParameter.getCustomParams(), "boid");
        // A boid of 0 is treated like a missing one, so all business objects stay in the list.
        if (boId != null && boId != 0) {
            QFilter boIdQFilter = new QFilter("boid", "=", boId);
            qFilters.add(boIdQFilter);
        }
        QFilter effDateQFilter = this.getEffDateQFilter(listParameter, view, changeDateMap);
        if (effDateQFilter != null) {
            qFilters.add(effDateQFilter);
        }
    }

    /**
     * 获取生效日期or版本日期对应字段的过滤条件
     */
    private QFilter getEffDateQFilter(ListShowParameter listParameter, IFormView view, Map<String, Date> changeDateMap) {
        // 是否默认代入时间维度过滤
        Object useDefaultDate = listParameter.getCustomParam("useDefaultDate");
        // An absent useDefaultDate counts as true; if present it must be a Boolean or the cast
        // fails.
        boolean isUseDefaultDate = Optional.ofNullable(useDefaultDate).map(e -> (boolean) e).orElse(true);

        String dateFieldType = (String) listParameter.getCustomParam("effDateFieldType");
        QFilter effDateQFilter;
        // Only the exact value "effDate" picks single-date mode; null or any other value falls to
        // range mode.
        if (HRStringUtils.equals(dateFieldType, "effDate")) {
            Date modelEffectDate = (Date) view.getModel().getValue("effectdate");
            // Priority is changeDate from the map, then the model field, then the effectdate
            // custom param.
            modelEffectDate = Optional.ofNullable(changeDateMap.get("changeDate")).orElse(modelEffectDate);
            if (modelEffectDate == null) {
                modelEffectDate = transDate(listParameter.getCustomParam("effectdate"));
            }
            // Returning null means the caller adds no date filter at all.
            if (modelEffectDate == null && !isUseDefaultDate) {
                return null;
            }
            // With defaulting on and no date found, the current moment is used and then truncated
            // to midnight below.
            modelEffectDate = Optional.ofNullable(modelEffectDate).orElseGet(Date::new);
            // 转换成当天零点
            Calendar cal = Calendar.getInstance();
            cal.setTime(modelEffectDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            modelEffectDate = cal.getTime();
            // Writes the resolved date back so the form's field shows the date actually used for
            // filtering.
            view.getModel().setValue("effectdate", modelEffectDate);
            // Selects versions whose validity span contains the date: bsed <= date and bsled >=
            // date.
            effDateQFilter = new QFilter("bsed", "<=", modelEffectDate);
            effDateQFilter.and(new QFilter("bsled", ">=", modelEffectDate));
        } else {
            Date effDateStart = (Date) view.getModel().getValue("effdatestart");
            Date effDateEnd = (Date) view.getModel().getValue("effdateend");
            effDateStart = Optional.ofNullable(changeDateMap.get("changeDateStart")).orElse(effDateStart);
            effDateEnd = Optional.ofNullable(changeDateMap.get("changeDateEnd")).orElse(effDateEnd);
            // If either bound is still missing, both bounds are re-read from custom params,
            // discarding any one bound that was found.
            if (effDateStart == null || effDateEnd == null) {
                effDateStart = transDate(listParameter.getCustomParam("effdatestart"));
                effDateEnd = transDate(listParameter.getCustomParam("effdateend"));
            }
            effDateQFilter = this.getVersionDateRangeQFilter(effDateStart, effDateEnd, isUseDefaultDate, view);
        }
        return effDateQFilter;
    }

    /**
     * 版本日期过滤
     */
    private QFilter getVersionDateRangeQFilter(Date effDateStart, Date effDateEnd, boolean isUseDefaultDate,
                                               IFormView view) {
        // Null, meaning no date filter, only when both bounds are missing and defaulting is off.
        if (effDateStart == null && effDateEnd == null && !isUseDefaultDate) {
            return null;
        }
        if (effDateStart == null) {
            long current = System.currentTimeMillis();
            // Local midnight as epoch millis: adding the raw offset gives local time, mod
            // 86,400,000 gives ms since local midnight, which is subtracted. At 10:00 local that
            // remainder is 36,000,000. The raw offset ignores daylight saving.
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
            effDateStart = new Date(dayTime);
        }
        if (effDateEnd == null) {
            // A missing end bound becomes the far-end date that HisEffDateCommonService returns,
            // leaving the range open-ended.
            effDateEnd = HisEffDateCommonService.getInstance().getDate2999(null);
        }
        // With a null view the range is still built but not written back to any model.
        if (view != null) {
            view.getModel().setValue("effdatestart", effDateStart);
            view.getModel().setValue("effdateend", effDateEnd);
        }
        // Overlap test: a version [bsed, bsled] matches when it ends on or after the start and
        // begins on or before the end.
        QFilter effDateQFilter = new QFilter("bsled", ">=", effDateStart);
        effDateQFilter.and(new QFilter("bsed", "<=", effDateEnd));
        return effDateQFilter;
    }

    /**
     * description: 数据转换
     *
     * @param transDate 传入数据，可能是日期也可能是字符串
     * @return java.util.Date
     */
    public Date transDate(Object transDate) {
        // A Date is returned as is, and any other non-null value is cast to String. A parse
        // failure is logged and yields null rather than throwing.
        if (transDate == null) {
            return null;
        }
        if (transDate instanceof Date) {
            return (Date) transDate;
        }
        Date date = null;
        try {
            date = HRDateTimeUtils.parseDate((String) transDate);
        } catch (ParseException ex) {
            LOGGER.error(ex);
        }
        return date;
    }

    public boolean isBusinessF7(IFormView view) {
        ListShowParameter listParameter = (ListShowParameter) view.getFormShowParameter();
        Object isBdObj = listParameter.getCustomParam("selData");
        // A missing selData param means the list is treated as a business F7.
        if (Objects.isNull(isBdObj)) {
            return true;
        }

        return (boolean) isBdObj;
    }

    /**
     * 在基础资料查询界面增加主数据或首次生效日期的过滤条件
     */
    public void addBdQFilter(String formId, FormShowParameter parameter, List<QFilter> qFilters) {

        // Falls back to today at local midnight when no effectdate param is given or it cannot be
        // parsed.
        Date customEffDate = handler.transDate(parameter.getCustomParam("effectdate"));
        if (customEffDate == null) {
            customEffDate = getToday();
        }

        // Adds nothing unless the list's filters already carry a base-data control filter for this
        // form, as detected by HisModelListCommonTool.hasBdQFilter.
        if (!HisModelListCommonTool.hasBdQFilter(formId, qFilters)) {
            return;
        }

        // Keeps rows where id matches masterid, or whose first effective date is on or before the
        // chosen date.
        qFilters.add(new QFilter("id", "=", "masterid", true)
                .or(new QFilter("firstbsed", "<=", customEffDate)));
    }

    private Date getToday() {
        long current = System.currentTimeMillis();
        // Same midnight arithmetic as in getVersionDateRangeQFilter.
        long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (24 * 60 * 60 * 1000);
        return new Date(dayTime);
    }
}
