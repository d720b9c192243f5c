/*
 * A singleton whose methods are called from list form events; they share state only through the
 * page cache. Opening the list and initializing the filter panel seed defaults. A search click
 * overwrites the recorded source. The F7 hook attaches parameters and may restrict choices to
 * current versions, and setFilter later rewrites matching id filters. Missing cache entries behave
 * like the business-data case, so setFilter still works if the seeding hooks did not run.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice;

import java.util.List;
import java.util.ListIterator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史模型列表的过滤服务：过滤面板和过滤方案里引用历史模型基础资料的字段（历史字段），
 * 按页面缓存里该字段的 F7 过滤方式（"1" 业务数据，"2" 版本数据）选择业务数据或版本数据，列表过滤随之而变。
 *
 * <p>缓存键为 字段名 + "_fromFilterGridView"（过滤面板）或 字段名 + "_fromSchemeFilterView"（过滤方案），
 * 由历史字段的 F7 在切换"版本数据"时写入；"hisFilterFrom" 记着最近一次查询来自哪里。
 */
public class HisCommonFilterService {

    public static final String FROM_FILTER_GRID_VIEW = "fromFilterGridView";

    public static final String FROM_SCHEME_FILTER_VIEW = "fromSchemeFilterView";

    private static final String FILTER_FROM = "hisFilterFrom";

    /** 业务数据 */
    private static final String STYLE_BUSINESS = "1";

    private static final HisCommonFilterService INSTANCE = new HisCommonFilterService();

    public static HisCommonFilterService getInstance() {
        return INSTANCE;
    }

    /** 打开列表时，查询默认来自过滤面板 */
    public void initialize(IFormView view, IPageCache pageCache) {
        // Only an absent entry is set, so a source recorded earlier on the same page is kept.
        if (pageCache.get(FILTER_FROM) == null) {
            pageCache.put(FILTER_FROM, FROM_FILTER_GRID_VIEW);
        }
    }

    /** 过滤面板里的历史字段默认按业务数据过滤 */
    public void filterContainerInit(FilterContainerInitArgs args, IFormView view) {
        // Only the common filter columns are scanned. fieldOf strips any suffix, so
        // "position.name" and "position" both seed entries for "position".
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            String fieldName = fieldOf(column.getFieldName());
            if (isHisField(view, fieldName)) {
                // Both sources are seeded because setFilter reads the entry for whichever source
                // the last search came from. An existing value is left alone, so a version-data
                // choice survives.
                for (String from : new String[]{FROM_FILTER_GRID_VIEW, FROM_SCHEME_FILTER_VIEW}) {
                    if (view.getPageCache().get(fieldName + "_" + from) == null) {
                        view.getPageCache().put(fieldName + "_" + from, STYLE_BUSINESS);
                    }
                }
            }
        }
    }

    /** 记下查询来自过滤面板还是过滤方案 */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args, IFormView view) {
        // Any filter view other than "schemefilterview", including null, counts as the filter
        // panel.
        view.getPageCache().put(FILTER_FROM, HRStringUtils.equals(args.getFilterView(), "schemefilterview")
                ? FROM_SCHEME_FILTER_VIEW : FROM_FILTER_GRID_VIEW);
    }

    /**
     * 历史字段的 F7 带上字段名、来源和历史字段标记，供 F7 读写过滤方式；按业务数据过滤时 F7 只列当前版本。
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt, IPageCache pageCache) {
        String fieldName = fieldOf(evt.getFieldName());
        // The check uses the entity the F7 refers to, not the list's field metadata, so any F7 on
        // a history-model base entity gets these parameters.
        if (!isHisEntity(evt.getRefEntityId())) {
            return;
        }
        evt.getCustomParams().put("fieldName", fieldName);
        // The source parameter is always the filter-panel constant. The style check below also
        // reads only the panel entry, even when the scheme entry differs.
        evt.getCustomParams().put(FROM_FILTER_GRID_VIEW, true);
        evt.getCustomParams().put("isFromCommonFilterColumn", true);
        evt.getCustomParams().put("isHisVersionField", true);
        // Any value other than "2", including a missing entry, adds the current-version filter.
        if (!"2".equals(pageCache.get(fieldName + "_" + FROM_FILTER_GRID_VIEW))) {
            evt.addCustomQFilter(new QFilter("iscurrentversion", "=", "1"));
        }
    }

    /**
     * 按业务数据过滤的历史字段的 id 过滤改按 boid 过滤，选中的业务数据的所有版本都算；按版本数据过滤的保持按版本 id，
     * 编码、名称等其他属性的过滤不变。
     */
    public void setFilter(SetFilterEvent e, IFormView view, IPageCache pageCache) {
        // A missing source falls back to the filter panel, the same value initialize seeds.
        String from = pageCache.get(FILTER_FROM) == null ? FROM_FILTER_GRID_VIEW : pageCache.get(FILTER_FROM);
        ListIterator<QFilter> filters = e.getQFilters().listIterator();
        while (filters.hasNext()) {
            QFilter filter = filters.next();
            if (filter == null) {
                continue;
            }
            String fieldName = fieldOf(filter.getProperty());
            // Only filters on the field itself or on its id qualify; for "position", a filter on
            // "position.number" fails this test and is left as is.
            boolean idFilter = filter.getProperty().equals(fieldName) || filter.getProperty().equals(fieldName + ".id");
            if (idFilter && isHisField(view, fieldName) && !"2".equals(pageCache.get(fieldName + "_" + from))) {
                // The comparison operator and value are reused, so a filter of "position.id" = 5
                // becomes "position.boid" = 5, and set replaces it in place.
                filters.set(new QFilter(fieldName + ".boid", filter.getCP(), filter.getValue()));
            }
        }
    }

    /** "position.id"、"position.number" 取 "position" */
    private static String fieldOf(String filterField) {
        return filterField.contains(".") ? filterField.substring(0, filterField.indexOf('.')) : filterField;
    }

    private static boolean isHisField(IFormView view, String fieldName) {
        // The view must be an IListView, or the cast throws. A field missing from the list's
        // entity gives null, which fails the instanceof test.
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(((IListView) view).getBillFormId())
                .getAllFields().get(fieldName);
        return property instanceof BasedataProp && isHisEntity(((BasedataProp) property).getBaseEntityId());
    }

    /** 有 boid 和 iscurrentversion 字段的基础资料是历史模型的 */
    private static boolean isHisEntity(String entityNumber) {
        List<String> fields = List.copyOf(EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().keySet());
        return fields.contains("boid") && fields.contains("iscurrentversion");
    }
}
