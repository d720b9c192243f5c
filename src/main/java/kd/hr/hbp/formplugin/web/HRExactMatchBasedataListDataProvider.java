/*
 * List data provider that can rank base data rows by how exactly they match a name or number
 * keyword search. getData first builds the query builder, then getSearchkey reads its filters and
 * order-by clause into a SearchKey and into the shared keyList and orderList. When exact matching
 * is switched on and a keyword search is found, up to limitSize rows are loaded and sorted through
 * DynamicObjectCandidate. The requested page is then cut from the sorted rows. Otherwise normal
 * paging is used.
 */
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.DynamicObjectCandidate;

/**
 * 基础资料关键字 精确匹配自定义dataprovider
 */
public class HRExactMatchBasedataListDataProvider extends ListDataProvider {

    /**
     * Rebuilt at the start of each getData call and read by getSearchkey, so getSearchkey must
     * only run after it is set.
     */
    private QueryBuilder thisQueryBuilder = null;
    /**
     * Upper bound on rows loaded for in-memory ranking.
     */
    private int limitSize = 10000;
    private ArrayList keyList = new ArrayList();
    private ArrayList orderList = new ArrayList();
    /**
     * False by default, which always gives plain paging; it must be set to true for the
     * exact-match path.
     */
    protected Boolean isExactMatchBasedata = false;

    @ExcludeFromJacocoGeneratedReport
    private SearchKey getSearchkey() {
        QFilter[] qFilters = thisQueryBuilder.getFilters();
        String orderBy = thisQueryBuilder.getOrderBys();
        this.keyList.clear();
        this.orderList.clear();
        // Example: "number asc,name" gives keyList [number, name] and orderList [asc, asc],
        // because a missing direction defaults to "asc".
        String[] orderByArr = orderBy.split(",");
        for(int i=0;i<orderByArr.length;i++){
            String[] orderByArrSub = orderByArr[i].split(" ");
            String orderByKey = orderByArrSub[0];
            keyList.add(orderByKey);
            if(orderByArrSub.length >= 2) {
                orderList.add(orderByArrSub[1]);
            } else {
                orderList.add("asc");
            }
        }

        for (int i = 0; i < qFilters.length; i++) {
            QFilter filter = qFilters[i];
            // Only the first ftlike filter on property "1" or "2" is used. Its value is split at
            // the first "#" into a comma-separated property list and the keyword values.
            if (filter != null && "ftlike".equals(filter.getCP()) && (filter.getProperty().equals("1") || filter.getProperty().equals("2"))) {

                String[] tempArr = String.valueOf(filter.getValue()).split("#", 2);
                String[] propertys = tempArr[0].split(",");
                String[] values = tempArr[1].split(new String(new char[] { 8 }));
                Boolean hasNumber = Arrays.asList(propertys).contains("number");
                Boolean hasName = Arrays.asList(propertys).contains("name");

                SearchKey searchKey = new SearchKey();
                searchKey.searchKey = values;
                searchKey.hasName = hasName;
                searchKey.hasNumber = hasNumber;
                return searchKey;

            }
        }
        // Null means there is no keyword search, which sends getData to normal paging.
        return null;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public DynamicObjectCollection getData(int start, int limit) {
        thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        SearchKey searchKey = getSearchkey();
        DynamicObjectCollection collection = null;
        // Exact matching also requires that the requested page ends within limitSize. Example:
        // start 20 and limit 10 end at 30, which is within 10000.
        if (isExactMatchBasedata && start + limit <= limitSize  && searchKey != null && (searchKey.hasName || searchKey.hasNumber)) {
            // 基础资料精确匹配逻辑
            collection = super.getData(0, limitSize);
            // A fetch that reaches limitSize may be cut short, so ranking is skipped and the
            // requested slice is returned in the query's own order.
            if (collection.size() >= limitSize) {
                // 超出，不做精确匹配，数据够用限制
                DynamicObjectCollection dyColl = new DynamicObjectCollection(thisQueryBuilder.getReturnEntityType(), null);
                for (int i = 0; i < collection.size(); i++) {
                    if (i < start) {
                        continue;
                    } else if (i >= start + limit) {
                        break;
                    } else {
                        dyColl.add(collection.get(i));
                    }
                }
                return dyColl;
            }

            ArrayList dynList = new ArrayList();
            for (int i=0;i < collection.size();i ++) {
                DynamicObjectCandidate dynCandidate = new DynamicObjectCandidate((DynamicObject)collection.get(i), searchKey.searchKey, searchKey.hasName, searchKey.hasNumber, this.keyList, this.orderList);
                dynList.add(dynCandidate);
            }
            // The order comes from DynamicObjectCandidate's natural ordering, built from the
            // keyword values, the name and number flags, and the order-by keys and directions.
            Collections.sort(dynList);
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(thisQueryBuilder.getReturnEntityType(), null);
            // Example: start 20 and limit 10 take items 20 through 29 of the ranked list.
            for (int i=0; i < dynList.size(); i ++) {
                if (i < start) {
                    continue;
                } else if (i >= start + limit) {
                    break;
                } else {
                    dynamicObjectCollection.add(((DynamicObjectCandidate) dynList.get(i)).getDynamicObject());
                }
            }
            return dynamicObjectCollection;

        } else {
            collection = super.getData(start, limit);
            return collection;
        }
    }

    /**
     * Holds the keyword values and whether the search covers name, number or both.
     */
    static class SearchKey {
        private String[] searchKey = null;
        private Boolean hasNumber = false;
        private Boolean hasName = false;
    }
}
