/*
 * Mutable bean filled by HRRelatePanelSetFactory from one related-page setting row, with one field
 * per queried column. Every field starts null, and each setter overwrites its field.
 */
package kd.hr.hbp.business.service.rp;

/**
 * 关联页面配置：编码、名称、页面（表单）编码、页面类型（1 单据/基础资料记录，2 列表，3 动态表单，4 卡片列表）、
 * 主实体属性（记录按它关联当前对象）与列表过滤条件
 */
public class RelatePageInfo {

    private String number;
    private String pageName;
    private String pageNumber;
    /**
     * Holds the setting's raw text rather than a number, so the page type codes are compared as
     * strings.
     */
    private String pageType;
    private String mainPropName;
    private String filterCondition;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getMainPropName() {
        return mainPropName;
    }

    public void setMainPropName(String mainPropName) {
        this.mainPropName = mainPropName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    @Override
    public String toString() {
        // Shows only the number, page number and page type. The name, main property and filter
        // condition are left out.
        return "RelatePageInfo{number=" + number + ", pageNumber=" + pageNumber + ", pageType=" + pageType + "}";
    }
}
