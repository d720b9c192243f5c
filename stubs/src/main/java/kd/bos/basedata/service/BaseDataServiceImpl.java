/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.basedata.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Base data control: a base data record is usable by the org that created it ("createorg"). */
public class BaseDataServiceImpl {
    /** The filter of the entity's base data usable by the orgs. */
    public QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds);
    }
}
