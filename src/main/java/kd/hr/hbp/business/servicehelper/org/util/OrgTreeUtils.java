/*
 * Provides static helpers for an organization tree and for structure long numbers, where each
 * level's structure number is joined by "!". Node lookup searches at most MAX_DEPTH levels under
 * the root. expandParentNode reuses that lookup to climb from a node through its parent ids,
 * expanding each one in the search parameter's tree view. The structure-number methods split long
 * numbers on "!" to pick the segments below a given long number, or the segments shared by all of
 * them. The SQL helpers append date parameters and an IN clause, and the caller must bind exactly
 * as many values as placeholders were written.
 */
package kd.hr.hbp.business.servicehelper.org.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织树工具：树节点查找与展开、结构长编码（各级结构编码以“!”连接）的拆分与前缀、历史树SQL的参数
 */
public class OrgTreeUtils {

    /** 查找节点的最大层级 */
    private static final int MAX_DEPTH = 20;

    private OrgTreeUtils() {
    }

    /** 在根节点下按ID查找节点，找不到为null */
    public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
        // A null root or id gives null before any lookup, and the id is matched by its string
        // form.
        if (rootNode == null || nodeId == null) {
            return null;
        }
        return rootNode.getTreeNode(nodeId.toString(), MAX_DEPTH);
    }

    /** 节点是否已作为父节点的下级加载 */
    public static boolean isChildNode(TreeNode parentNode, TreeNode node) {
        // The match is by id equality, not by object identity, and the result is false when the
        // parent has no loaded children list.
        return parentNode != null && parentNode.getChildren() != null
                && parentNode.getChildren().stream().anyMatch(child -> child.getId().equals(node.getId()));
    }

    /**
     * 自节点向上收集并展开其上级节点（节点本身在前，根节点在后），loopController 防止循环
     */
    public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, Set<String> loopController,
                                        List<String> expendIds, int recursionCount) {
        TreeNode node = getNode(searchParam.getRootNode(), nodeId);
        // The climb stops when the id is not found under the root (this includes a null parent id
        // at the top), when more than MAX_DEPTH steps were taken, or when the id was already
        // visited. loopController.add returns false for a repeat, so a cycle in the parent ids
        // ends here.
        if (node == null || recursionCount > MAX_DEPTH || !loopController.add(nodeId)) {
            return;
        }
        // The node is recorded before recursing, so a chain C→B→A yields expendIds [C, B, A], with
        // the node first and the root last.
        expendIds.add(nodeId);
        searchParam.getTreeView().expand(nodeId);
        expandParentNode(searchParam, node.getParentid(), loopController, expendIds, recursionCount + 1);
    }

    /**
     * 按排序字段（逗号分隔，可带desc）就地排序，数值按大小、日期按时间、其余按文本，空值在前
     */
    public static void sortDynColsOrderBys(DynamicObjectCollection dynCol, String orderBys) {
        if (dynCol == null || orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        // Starts from a comparator that calls every pair equal, so each field can be chained with
        // thenComparing and later fields only break ties left by earlier ones.
        Comparator<DynamicObject> order = (left, right) -> 0;
        for (String orderBy : orderBys.split(",")) {
            // For example, "name desc" splits into ["name", "desc"]. A second word other than
            // "desc" (such as "asc") leaves the field ascending.
            String[] fieldAndDirection = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = (left, right) -> compare(left.get(fieldAndDirection[0]), right.get(fieldAndDirection[0]));
            boolean desc = fieldAndDirection.length > 1 && "desc".equalsIgnoreCase(fieldAndDirection[1]);
            // Reversing the whole field comparator also moves nulls to the end for a descending
            // field.
            order = order.thenComparing(desc ? byField.reversed() : byField);
        }
        dynCol.sort(order);
    }

    private static int compare(Object left, Object right) {
        // A null sorts before any non-null value, and two nulls are equal.
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            // Going through BigDecimal compares mixed numeric types by value, so Integer 2 against
            // Long 10 gives -1. A NaN or infinite double makes the BigDecimal constructor throw
            // NumberFormatException.
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        // Any other or mixed pair is compared as text, so "10" sorts before "9".
        return left.toString().compareTo(right.toString());
    }

    /** 查询结果（id、name、上级、structlongnumber、isleaf、boid）转为搜索到的树节点 */
    public static List<TreeNode> buildSearchTreeNodeList(DynamicObjectCollection dynCol, String parentProperty) {
        // Null input yields an empty list, never null.
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (dynCol == null) {
            return treeNodes;
        }
        for (DynamicObject dyn : dynCol) {
            // The parent id is read from the column named by parentProperty, and boid is stored as
            // the node's data.
            TreeNode treeNode = new TreeNode(dyn.getString(parentProperty), dyn.getString("id"), dyn.getString("name"));
            treeNode.setLongNumber(dyn.getString("structlongnumber"));
            treeNode.setLeaf(dyn.getBoolean("isleaf"));
            treeNode.setData(dyn.getString("boid"));
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * 当前长编码下 layerCount 级（为空时一级）以内的结构编码：取每个下级长编码在当前编码之后的各段
     */
    public static List<String> getMultiLayerSubStructNumber(String currentStructLongNumber, List<String> structLongNumbers,
                                                            boolean includeSelf, Integer layerCount) {
        // A null layerCount defaults to 1, meaning only the direct children's numbers.
        return getSubStructNumbers(currentStructLongNumber, structLongNumbers, includeSelf, layerCount == null ? 1 : layerCount);
    }

    /** 当前长编码下所有层级的结构编码 */
    public static List<String> getAllSubStructNumbers(String currentStructLongNumber, List<String> structLongNumbers,
                                                      boolean includeSelf) {
        // Integer.MAX_VALUE removes the depth limit, so every segment below the current number is
        // taken.
        return getSubStructNumbers(currentStructLongNumber, structLongNumbers, includeSelf, Integer.MAX_VALUE);
    }

    private static List<String> getSubStructNumbers(String currentStructLongNumber, List<String> structLongNumbers,
                                                    boolean includeSelf, int layerCount) {
        // The LinkedHashSet drops repeated numbers but keeps first-seen order, with the node's own
        // number first when it is included.
        Set<String> structNumbers = new LinkedHashSet<>();
        if (currentStructLongNumber == null || structLongNumbers == null) {
            // With null inputs the result is empty, even when includeSelf is true.
            return new ArrayList<>(structNumbers);
        }
        if (includeSelf) {
            // The node's own number is its last segment. A long number without "!" gives
            // lastIndexOf -1, so the whole string is used.
            structNumbers.add(currentStructLongNumber.substring(currentStructLongNumber.lastIndexOf('!') + 1));
        }
        // Matching on the "!" suffix keeps a sibling such as "A!BC" from counting as a child of
        // "A!B". The current long number itself never matches.
        String prefix = currentStructLongNumber + "!";
        for (String structLongNumber : structLongNumbers) {
            if (structLongNumber != null && structLongNumber.startsWith(prefix)) {
                String[] subNumbers = structLongNumber.substring(prefix.length()).split("!");
                // With current "A!B" and "A!B!C!D", the remainder splits into [C, D]. layerCount 1
                // adds only C, and 2 adds both C and D.
                for (int i = 0; i < subNumbers.length && i < layerCount; i++) {
                    structNumbers.add(subNumbers[i]);
                }
            }
        }
        return new ArrayList<>(structNumbers);
    }

    /** 历史日期下的下级结构编码：按权限（含下级）查出的长编码 */
    public static List<String> getMultiLayerSubStructNumberForHis(String currentStructLongNumber, AuthorizedOrgResultWithSub permissionModel,
                                                                  boolean includeSelf, Integer layerCount, String entityName, QFilter orgTreeFilter) {
        // Long numbers come from the permission query (including subordinates) and are then
        // filtered exactly as getMultiLayerSubStructNumber does.
        List<String> structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(permissionModel, entityName,
                orgTreeFilter, "adminorg.boid", null);
        return getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, includeSelf, layerCount);
    }

    /** 长编码的公共上级长编码（按段比较），没有公共上级时为空串 */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        // A null or empty list gives "".
        if (structLongNumbers == null || structLongNumbers.isEmpty()) {
            return "";
        }
        // The first long number is the starting candidate, and each number shrinks length to the
        // count of leading segments it shares with it. For example, "A!B!C" and "A!B!D" give
        // "A!B", while "A!B" and "X" give length 0 and thus "".
        String[] common = structLongNumbers.get(0).split("!");
        int length = common.length;
        for (String structLongNumber : structLongNumbers) {
            String[] numbers = structLongNumber.split("!");
            int same = 0;
            while (same < length && same < numbers.length && numbers[same].equals(common[same])) {
                same++;
            }
            length = same;
        }
        return String.join("!", java.util.Arrays.copyOf(common, length));
    }

    /** 历史树SQL的日期参数：查询日期（取当天）重复 queryDateCount 次 */
    public static void setParamQueryDate(Date queryDate, List<Object> paramList, int queryDateCount) {
        // The truncated date is wrapped as java.sql.Date so it can be bound as a JDBC parameter.
        java.sql.Date date = new java.sql.Date(HRDateTimeUtils.truncateDate(queryDate).getTime());
        // queryDateCount must equal the number of date placeholders in the SQL, and zero or a
        // negative count adds nothing.
        for (int i = 0; i < queryDateCount; i++) {
            paramList.add(date);
        }
    }

    /** 追加结构编码的IN条件，每个编码一个占位符；没有编码时不追加 */
    public static void assemblyStructNumberSql(StringBuilder sql, String column, int structNumberCount) {
        // Appending nothing for zero or a negative count avoids writing an empty "IN ()".
        if (structNumberCount <= 0) {
            return;
        }
        // A count of 3 and column "a.num" append " AND a.num IN (?,?,?) ". The column text is
        // inserted as given, and the caller binds the structure numbers in order.
        sql.append(" AND ").append(column).append(" IN (").append(String.join(",", java.util.Collections.nCopies(structNumberCount, "?"))).append(") ");
    }
}
