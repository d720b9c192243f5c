/*
 * Base class for the formula items, holding id, unique code, display name and category as plain
 * mutable properties. Subclasses add tree, type and parameter data.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * 公式项：id、唯一编码、名称和分类；公式中写作 分类[名称]
 */
public class Item {

    private String id;

    /**
     * Used as the lookup key when FormulaReplaceHelper maps unique codes to display spellings.
     */
    private String uniqueCode;

    private String name;

    private String itemCategory;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }
}
