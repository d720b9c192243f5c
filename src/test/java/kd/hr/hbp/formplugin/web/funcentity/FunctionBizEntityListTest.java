/*
 * Loads stub data from a script and opens the business entity tree list with
 * FunctionBizEntityList. It then clicks cloud and app nodes, runs searches, pages and tree
 * searches. Every step prints its filter, visible rows, selection and total count, and the
 * assertions match that accumulated text.
 */
package kd.hr.hbp.formplugin.web.funcentity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptHost;

class FunctionBizEntityListTest {

    @Test
    void theCloudAppTreeSearchFiltersAndPagesSelectTheEntities() throws Exception {
        ScriptHost host = new ScriptHost("stubs/funcentity.script");
        // The app node is clicked before the cloud node, so the printed filters appear as app_id
        // first, then cloud_id.
        String opened = host.run("treelist hbp_funcbizentity - " + FunctionBizEntityList.class.getName(), "click 11_APP_NODE_SUFFIX",
            "click 1_CLOUD_NODE_SUFFIX");
        assertTrue(opened.contains("HR云 (1_CLOUD_NODE_SUFFIX)\n      核心人力 (11_APP_NODE_SUFFIX)"), opened);
        // Before any click the list is unfiltered and shows all four entities.
        assertTrue(opened.contains("rows: 行政组织, 人员, 薪资档案, 凭证  selected: []  count: 4"), opened);
        assertTrue(opened.contains("filter: [app_id = 11]  rows: 行政组织, 人员  selected: []  count: 2"), opened);
        assertTrue(opened.contains("filter: [cloud_id = 1]  rows: 行政组织, 人员, 薪资档案  selected: []  count: 3"), opened);
        // Clicking the root drops the node filter. A two-term search matches either term, an
        // unknown term empties the list, and an empty search restores every row. Page 2 with size
        // 2 then shows rows three and four while the count stays 4.
        String searched = host.run("click ROOT_NODE_ID", "search number,name PERSON Voucher", "search number,name 不存在", "search number,name",
            "page 2 2", "page 0 20", "filtersearch filtergridview number hrpi_person", "treesearch 薪", "treesearch 不存在");
        assertTrue(searched.contains("rows: 人员, 凭证  selected: []  count: 2"), searched);
        assertTrue(searched.contains("rows:   selected: []  count: 0"), searched);
        assertTrue(searched.contains("rows: 薪资档案, 凭证  selected: []  count: 4"), searched);
        assertTrue(searched.contains("filter: [entity_number in [hrpi_person]]  rows: 人员  selected: []  count: 1"), searched);
        // A tree search focuses the first matching app node. A term with no match prints a
        // finished-with-no-result tip instead.
        assertTrue(searched.contains("focused: 薪酬 (12_APP_NODE_SUFFIX)") && searched.contains("tip: 已完成搜索，没有找到搜索项。"), searched);
    }

    @Test
    void aSearchFieldWithoutARowFieldLeavesTheLaterFieldsSearched() throws Exception {
        ScriptHost host = new ScriptHost("stubs/funcentity.script");
        // bizcloud.number has no matching row field, yet the following name field must still be
        // searched, so 人员 is found.
        String searched = host.run("treelist hbp_funcbizentity - " + FunctionBizEntityList.class.getName(), "search bizcloud.number,name 人员");
        assertTrue(searched.contains("rows: 人员  selected: []  count: 1"), searched);
    }
}
