/*
 * Supplies rows for the calculation result item list by splitting the list's query filters into
 * two groups and passing both, with the paging window and the form view, to FormulaCacheUtils,
 * which returns the matching items. The items are put into a new collection typed by the
 * hbp_calresultitem entity, which stays empty when nothing matches.
 */
package kd.hr.hbp.formplugin.web.formula.dataprovider;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;

public class FormulaCalItemDataProvider extends ListDataProvider {

    private final IFormView formView;

    public FormulaCalItemDataProvider(IFormView formView) {
        this.formView = formView;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> totalFilter = getQFilters();
        // Filters whose property is exactly "1" go to the parameter group and every other filter
        // goes to the base group, so each filter lands in exactly one list.
        List<QFilter> paramFilters = totalFilter.stream().filter(filter -> "1".equals(filter.getProperty())).collect(Collectors.toList());
        List<QFilter> baseFilters = totalFilter.stream().filter(filter -> !"1".equals(filter.getProperty())).collect(Collectors.toList());
        MainEntityType dyObjType = EntityMetadataCache.getDataEntityType("hbp_calresultitem");
        DynamicObjectCollection collection = new DynamicObjectCollection(dyObjType, null);
        List<DynamicObject> resultItemBySearch = FormulaCacheUtils.getResultItemBySearch(formView, start, limit, paramFilters, true, true, dyObjType, baseFilters);
        if (!CollectionUtils.isEmpty(resultItemBySearch)) {
            collection.addAll(resultItemBySearch);
        }
        return collection;
    }
}
