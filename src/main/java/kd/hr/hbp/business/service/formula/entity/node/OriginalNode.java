/*
 * Holds one immutable segment of split formula text. A segment counts as an item exactly when it
 * has a category; its text is then the category plus the bracketed part, as in text CI[S001],
 * category CI, name S001.
 */
package kd.hr.hbp.business.service.formula.entity.node;

/**
 * 公式文本切分后的一段：公式项（分类[名称]）或其余文本
 */
public class OriginalNode {

    private final String text;

    private final String category;

    private final String name;

    public OriginalNode(String text, String category, String name) {
        this.text = text;
        this.category = category;
        this.name = name;
    }

    /** 原文 */
    public String getText() {
        return text;
    }

    /** 公式项的分类；非公式项为null */
    public String getCategory() {
        return category;
    }

    /** 公式项括号内的名称（或唯一编码） */
    public String getName() {
        return name;
    }

    public boolean isItem() {
        return category != null;
    }
}
