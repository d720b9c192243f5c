/*
 * Steps through the tree nodes whose text contains a search string, one match per call. The tree
 * is read as JSON from the page cache under the view's key. The search text, the JSON list of
 * matching ids and the next index are cached under keys prefixed by treeFlag. A new text rebuilds
 * the list by a depth-first walk; repeating the same text moves to the next match.
 */
package kd.hr.hbp.formplugin.web.util;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 树搜索工具类
 */
public class TreeViewSearchTool {

    private TreeViewSearchTool() {
    }

    /**
     * Appending these to treeFlag keeps search state separate for each flag in one page cache.
     */
    private static final String KEY_PARAM_SEARCH_TEXT =  "searchText";
    private static final String KEY_PARAM_SEARCH_NODE =  "searchNode";
    private static final String KEY_PARAM_SEARCH_NODE_INDEX =  "searchNodeIndex";

    /**
     * 树形视图 按文本搜索节点（使用默认搜索key）
     * @param searchText 搜索文本
     * @param tv 树形视图
     * @param pageCache 页面缓存
     */
    public static void search(String searchText, TreeView tv, IPageCache pageCache) {
        search(searchText, tv, pageCache,tv.getKey());
    }

    /**
     * 树形视图 按文本搜索节点
     * @param searchText 搜索文本
     * @param tv 树形视图
     * @param pageCache 页面缓存
     */
    public static void search(String searchText, TreeView tv, IPageCache pageCache, String treeFlag) {
        TreeNode rootNode = SerializationUtils.fromJsonString(pageCache.get(tv.getKey()), TreeNode.class);
        // Emptying the list and dropping the index makes the walk start a new list and the cycle
        // start at the first match.
        if(!StringUtils.equals(searchText,pageCache.get(treeFlag+KEY_PARAM_SEARCH_TEXT))){
            pageCache.put(treeFlag+KEY_PARAM_SEARCH_TEXT,searchText);
            pageCache.put(treeFlag+KEY_PARAM_SEARCH_NODE,"");
            pageCache.remove(treeFlag+KEY_PARAM_SEARCH_NODE_INDEX);
            searchParamByText(searchText, rootNode, pageCache, treeFlag);
        }

        String paramSearchNodes = pageCache.get(treeFlag+KEY_PARAM_SEARCH_NODE);
        // No cached matches, as after a new search that found nothing, means nothing is shown or
        // focused.
        if(HRStringUtils.isEmpty(paramSearchNodes)){
            return;
        }
        List<String> searchNodeList = SerializationUtils.fromJsonString(paramSearchNodes, List.class);
        String index = pageCache.get(treeFlag+KEY_PARAM_SEARCH_NODE_INDEX);
        int nodeIndex = HRStringUtils.isEmpty(index) ? 0:Integer.parseInt(index);
        String currentSearchNodeId = searchNodeList.get(nodeIndex);
        TreeNode currentSearchNode = rootNode.getTreeNode(currentSearchNodeId);
        tv.showNode(currentSearchNodeId);
        tv.focusNode(currentSearchNode);
        // With three matches, successive calls show matches 0, 1 and 2, then 0 again.
        nodeIndex = nodeIndex + 1 >= searchNodeList.size() ? 0 : nodeIndex+1;
        pageCache.put(treeFlag+KEY_PARAM_SEARCH_NODE_INDEX,String.valueOf(nodeIndex));
    }

    private static void searchParamByText(String text,TreeNode node,IPageCache pageCache,String treeFlag){
        // Pre-order walk: each matching node is recorded before its children by reading, extending
        // and rewriting the cached list. An empty text matches every node.
        if(node.getText().contains(text)){
            String paramSearchNodes = pageCache.get(treeFlag+KEY_PARAM_SEARCH_NODE);
            List<String> searchNodeList;
            if(HRStringUtils.isEmpty(paramSearchNodes)){
                searchNodeList = Lists.newArrayListWithCapacity(16);
            }else{
                searchNodeList = SerializationUtils.fromJsonString(paramSearchNodes, List.class);
            }
            searchNodeList.add(node.getId());
            pageCache.put(treeFlag+KEY_PARAM_SEARCH_NODE,SerializationUtils.toJsonString(searchNodeList));
        }
        List<TreeNode> children = node.getChildren();
        if(children == null){
            return;
        }
        for (TreeNode child : children) {
            searchParamByText(text,child,pageCache,treeFlag);
        }
    }
}
