/*
 * Checks, before a tree-structured history record is saved or a change to it is confirmed, whether
 * any ancestor in its branch is disabled during the period the record will be enabled. The caller
 * passes the parent's long number, which is split into ancestor numbers using the entity's own
 * delimiter. Matching disabled ancestor versions are then queried, and their id, name and level
 * are returned sorted by level, while an explanatory message is appended to the caller's builder.
 * A null result means either that nothing blocks the operation or that the check could not run.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 新历史库模型树形模板工具类
 */
public class HisTreeTplTool {
    private static final Log LOGGER = LogFactory.getLog(HisTreeTplTool.class);

    /**
     * 树形模板保存&变更确认校验方法
     * <p>1.树形模板保存或变更确认后，如果数据是“可用”状态，其上级数据必须同样为“可用”状态<p><br>
     *
     * @param entityId       实体标识
     * @param opNum          "save"：保存操作，其他：变更确认操作
     * @param effStartDate   生效开始日期
     * @param effEndDate     生效结束日期
     * @param parenttLongNum 父节点NUMBER集合（.分隔）
     * @param tips           提示语
     * @return 生效周期内处于禁用状态的上级数据（按层级排序），没有时返回null
     */
    public static List<Map<String, Object>> validateTreeSaveOrConfirmChange(String entityId, String opNum,
                                                                            Date effStartDate, Date effEndDate, String parenttLongNum,
                                                                            StringBuilder tips) {
        // Used only to parse the far-future default end date below, so the pattern must match that
        // literal.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

        // Without a start date no period can be checked, so the check is skipped and the caller
        // gets the same null as for "no conflict".
        if (effStartDate == null) {
            return null;
        }
        // An open-ended period is treated as running to a far-future date, so the overlap filter
        // below still has an upper bound.
        if (effEndDate == null) {
            try {
                effEndDate = sf.parse("2999-12-31");
            } catch (ParseException ex) {
                LOGGER.error(ex);
                return null;
            }
        }
        // A null long number means there are no ancestors to check.
        if (parenttLongNum == null) {
            return null;
        }
        // Default delimiter, kept when the entity's "parent" property is not a ParentBasedataProp
        // that declares its own.
        String longNumberDLM = ".";
        IDataEntityProperty prop =
                EntityMetadataCache.getDataEntityType(entityId).getProperties().get("parent");
        if (prop instanceof ParentBasedataProp) {
            ParentBasedataProp parentBasedataProp = (ParentBasedataProp) prop;
            longNumberDLM = parentBasedataProp.getLongNumberDLM();
        }
        String[] parentNumbers;
        if (parenttLongNum.contains(longNumberDLM)) {
            // String.split takes a regular expression, where a bare dot matches every character
            // and would leave an empty array, so the default dot is escaped first.
            if (HRStringUtils.equals(longNumberDLM, ".")) {
                // 说明:转义
                longNumberDLM = "\\.";
            }
            // For example, "01.0102" split on the escaped dot gives ["01", "0102"], and both
            // become candidate ancestor numbers.
            parentNumbers = parenttLongNum.split(longNumberDLM);
        } else {
            // Without the delimiter, the whole long number is taken as the only ancestor number.
            parentNumbers = new String[]{parenttLongNum};
        }
        List<Map<String, Object>> tips_info = Lists.newArrayListWithExpectedSize(parentNumbers.length);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
        // 说明:存在上级NUMBER条件
        QFilter parentNumberFilter = new QFilter("number", "in", parentNumbers);
        // 说明:数据状态条件:待生效、生效中、已失效
        QFilter datastatusFilter = new QFilter("datastatus", "in",
                Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // 是否当前版本条件
        QFilter currentversionFilter = new QFilter("iscurrentversion", "=", '0');
        // 禁用状态条件
        QFilter enableFilter = new QFilter("enable", "=", "0");

        // 说明:生效周期条件
        QFilter effectPeriodFilter = new QFilter("bsled", ">=", effStartDate);
        // Together with the previous bound, this keeps versions whose period overlaps the record's
        // period. For example, a version covering day 60 to day 300 matches a window of day 1 to
        // day 180, because 300 >= 1 and 60 <= 180.
        effectPeriodFilter.and(new QFilter("bsed", "<=", effEndDate));

        // Only id, name and level are fetched, since those are all the caller needs to show the
        // blocking ancestors.
        DataSet tipsData =
                serviceHelper.queryDataSet(HisTreeTplTool.class.getName() + ".validateTreeSaveOrConfirmChange",
                        // 说明:提示语字段
                        "id, name, level",
                        // 说明:过滤条件
                        new QFilter[]{parentNumberFilter, datastatusFilter, currentversionFilter, enableFilter,
                                effectPeriodFilter});
        // The dataset is closed in finally, so it is released even if reading a row throws.
        try {
            for (Row row : tipsData) {
                Map<String, Object> tip_info = Maps.newHashMapWithExpectedSize(2);
                tip_info.put("id", row.get("id"));
                tip_info.put("name", row.get("name"));
                tip_info.put("level", row.get("level"));
                tips_info.add(tip_info);
            }
        } finally {
            if (tipsData != null) {
                tipsData.close();
            }
        }
        // No disabled ancestor overlaps the period, so null tells the caller the operation may
        // proceed, and no message is appended.
        if (tips_info.isEmpty()) {
            return null;
        }
        // 说明:组装提示语信息
        if (tips != null) {
            // The message is built only when a builder is supplied: a general rule line, a line
            // break, then an operation-specific sentence with both dates in the user's date
            // format. An opNum of "save" selects the save wording; any other value selects the
            // change-confirmation wording.
            tips.append(ResManager
                    .loadKDString("若数据是“可用”状态，其上级数据必须同样为“可用”状态。", "HisLineTimeTreeTplFormEdit_0",
                            "hrmp-hbp-formplugin", new Object[0]));
            tips.append("\r\n");// 换行
            String startDate = HRDateTimeUtils.getUserSettingFormat().format(effStartDate);
            String endDate = HRDateTimeUtils.getUserSettingFormat().format(effEndDate);
            if (HRStringUtils.equals(opNum, "save")) {
                tips.append(String.format(
                        ResManager.loadKDString(
                                "保存后，数据将在%1$s~%2$s被置为“可用”状态，检测到树形分支中，上级数据在此时段为“禁用”状态，如下图所示。请先将其启用。",
                                "HisLineTimeTreeTplFormEdit_1", "hrmp-hbp-formplugin", new Object[0]),
                        startDate, endDate));
            } else {
                tips.append(String.format(
                        ResManager.loadKDString(
                                "确认变更后，数据将在%1$s~%2$s被置为“可用”状态。检测到树形分支中，上级数据在此时段为“禁用”状态，如下图所示。请先将其启用。",
                                "HisLineTimeTreeTplFormEdit_2", "hrmp-hbp-formplugin", new Object[0]),
                        startDate, endDate));
            }
        }
        // Sorted ascending by the level value, which the cast requires to be Comparable.
        return (List<Map<String, Object>>) tips_info.stream().sorted(Comparator.comparing((e) -> (Comparable) e.get("level")))
                .collect(Collectors.toList());
    }
}
