/*
 * Reads the related-page settings of an entity type from hbss_relatepageset, sorted by sortno, and
 * maps each row to a RelatePageInfo. The lookup by number runs the same list query and scans its
 * result.
 */
package kd.hr.hbp.business.service.rp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 关联页面设置：某实体类型配置的关联页面，按排序号排列
 */
public class HRRelatePanelSetFactory {

    private static final String RELATE_PAGE_SET = "hbss_relatepageset";

    private HRRelatePanelSetFactory() {
    }

    /** 实体类型的关联页面列表，未配置时为空列表 */
    public static List<RelatePageInfo> getRelatePageInfoList(String entityTypeId) {
        // Each call issues its own query filtered on entitytype, and the list keeps the sortno
        // order.
        DynamicObject[] pageSets = new HRBaseServiceHelper(RELATE_PAGE_SET).queryOriginalArray(
                "number,name,pagenumber,pagetype,mainpropname,filtercondition",
                new QFilter[] {new QFilter("entitytype", "=", entityTypeId)}, "sortno");
        List<RelatePageInfo> pageInfoList = new ArrayList<>(pageSets.length);
        for (DynamicObject pageSet : pageSets) {
            RelatePageInfo pageInfo = new RelatePageInfo();
            pageInfo.setNumber(pageSet.getString("number"));
            pageInfo.setPageName(pageSet.getString("name"));
            pageInfo.setPageNumber(pageSet.getString("pagenumber"));
            pageInfo.setPageType(pageSet.getString("pagetype"));
            pageInfo.setMainPropName(pageSet.getString("mainpropname"));
            pageInfo.setFilterCondition(pageSet.getString("filtercondition"));
            pageInfoList.add(pageInfo);
        }
        return pageInfoList;
    }

    /** 实体类型下编码（大写）对应的关联页面，没有时为 null */
    public static RelatePageInfo getRelatePageInfo(String entityTypeId, String upperNumber) {
        for (RelatePageInfo pageInfo : getRelatePageInfoList(entityTypeId)) {
            // Only the stored number is uppercased, using the root locale, so the caller must pass
            // an already uppercase value. When numbers repeat, the first one in sortno order wins.
            if (pageInfo.getNumber().toUpperCase(Locale.ROOT).equals(upperNumber)) {
                return pageInfo;
            }
        }
        // null when nothing matches, including when the entity type has no settings at all.
        return null;
    }
}
