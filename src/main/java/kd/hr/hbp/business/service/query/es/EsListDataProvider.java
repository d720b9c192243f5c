/*
 * Stores the page id for a list data provider. The id is set once at construction, and all data
 * fetching is inherited from the platform list provider.
 */
package kd.hr.hbp.business.service.query.es;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 搜索引擎数据源的查询列表取数：按列表的查询条件、排序从索引分页取数
 */
public class EsListDataProvider extends ListDataProvider {

    private final String pageId;

    public EsListDataProvider(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
