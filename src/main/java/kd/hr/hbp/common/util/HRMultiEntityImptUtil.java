package kd.hr.hbp.common.util;

/**
 * 多实体导入工具类
 */
public class HRMultiEntityImptUtil {

    private HRMultiEntityImptUtil() {
    }

    /**
     * 取模板表头编码（sheet名#实体编码#模板编码#多实体模板编码）中的第 index 段：0 sheet名，1 实体编码，2 模板编码，3 多实体模板编码；
     * 没有该段时为空串
     */
    public static String getEntityId(String headCode, int index) {
        String[] parts = headCode.split("#", -1);
        return index < parts.length ? parts[index].trim() : "";
    }
}
