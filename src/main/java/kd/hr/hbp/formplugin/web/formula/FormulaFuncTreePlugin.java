/*
 * Backs the function tree beside a formula editor. A single click on a leaf that has a parent
 * renders its description through the FormulaEditDesc Freemarker template into the deschtml
 * control. A double click inserts call text into the formulaeditor custom control unless the view
 * is in view status. Search filters the function and data-grade node lists held in the page cache
 * and rebuilds each subtree under its own root. Node ids are resolved first as functions and then
 * as data-grade items, both through FormulaCacheUtils against the current view.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.freemarker.FormulaDescFreemarkerVO;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.util.FreemarkerUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式功能树页面插件
 */
public class FormulaFuncTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final Log LOG = LogFactory.getLog(FormulaFuncTreePlugin.class);
    private static final String FUNCTREE = "functree";
    private static final String SEARCHFUNC = "searchfunc";
    private static final String DESCHTML = "deschtml";
    private static final String TEMPLATE_NAME = "FormulaEditDesc";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(FUNCTREE);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHFUNC);
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String parentNodeId = (String) evt.getParentNodeId();
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }
        Html html = this.getView().getControl(DESCHTML);
        // desc starts empty, so a node with children, an unknown id or a template failure clears
        // the panel instead of keeping the previous description.
        String desc = "";
        FunctionItem funcData = FormulaCacheUtils.findFuncById(String.valueOf(evt.getNodeId()), this.getView());
        try {
            if (Objects.nonNull(funcData)) {
                // 如果树上的一级节点，就不展示描述；有子节点的也不展示
                if (!funcData.isHasChild()) {
                    desc = new FreemarkerUtil(FormulaFuncTreePlugin.class, "/formula/template")
                        .process(new FormulaDescFreemarkerVO(funcData), TEMPLATE_NAME);
                }
            } else {
                // A data-grade item gets a description only when it is a leaf with a parent item.
                DataGradeResultItem dataGradeItem = FormulaCacheUtils.findDataGradeById(String.valueOf(evt.getNodeId()), this.getView());
                if (Objects.nonNull(dataGradeItem) && !dataGradeItem.isHasChild() && Objects.nonNull(dataGradeItem.getParentItem())) {
                    desc = new FreemarkerUtil(FormulaFuncTreePlugin.class, "/formula/template")
                        .process(new FormulaDescFreemarkerVO(dataGradeItem), TEMPLATE_NAME);
                }
            }
        } catch (Exception exception) {
            // Template errors are shown as a notification; the method still goes on to set the
            // empty content and show the panel.
            this.getView().showErrorNotification("freemarker_analysis_error:" + exception.getMessage());
        }
        html.setConent(desc);
        this.getView().setVisible(Boolean.TRUE, DESCHTML);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String parentNodeId = (String) evt.getParentNodeId();
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }
        // In view status a double click inserts nothing.
        if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
            return;
        }
        StringBuilder value = new StringBuilder();
        FunctionItem funcData = FormulaCacheUtils.findFuncById(String.valueOf(evt.getNodeId()), this.getView());
        if (Objects.nonNull(funcData)) {
            if (funcData.isHasChild()) {
                return;
            }
            // The text takes the form category[name](...); e.g. category "F", name "MAX" and two
            // params give "F[MAX]( , )".
            String prefix = funcData.getItemCategory() + "[%s]";
            value.append(String.format(prefix, funcData.getName()));
            List<ParamItem> paramList = funcData.getParams();
            appendParams(value, paramList);
            value.append(')');
        } else {
            // Ids not found as functions are tried as data-grade items; unknown ids and items with
            // children are ignored.
            DataGradeResultItem dataGradeResultItem = FormulaCacheUtils.findDataGradeById(String.valueOf(evt.getNodeId()), this.getView());
            if (Objects.isNull(dataGradeResultItem) || dataGradeResultItem.isHasChild()) {
                return;
            }
            String prefix = dataGradeResultItem.getItemCategory() + "[%s]";
            // Data-grade text uses the parent item's name and data-grade params, then the item's
            // own name as the last argument: category "C", parent "P", one param and item "L" give
            // "C[P]( , L)".
            value.append(String.format(prefix, dataGradeResultItem.getParentItem().getName()));
            List<ParamItem> paramList = dataGradeResultItem.getParentItem().getDataGradeParams();
            appendParams(value, paramList);
            value.append(", ").append(dataGradeResultItem.getName());
            value.append(')');
        }
        CustomControl formulaEditor = this.getView().getControl("formulaeditor");
        Map<String, String> data = new HashMap<>();
        data.put("method", "insertValue");
        data.put("value", value.toString());
        // The timestamp makes each payload distinct, even when the same text is inserted twice in
        // a row.
        data.put("date", String.valueOf(new Date().getTime()));
        formulaEditor.setData(data);
    }

    /**
     * Appends "(" and then one slot per parameter: a space before the first and ", " before each
     * later one; no parameter names are written. A null or empty list yields just "(", and callers
     * add the closing parenthesis.
     */
    private void appendParams(StringBuilder value, List<ParamItem> paramList) {
        value.append('(');
        if (paramList != null && paramList.size() > 0) {
            for (int i = 0, size = paramList.size(); i < size; i++) {
                if (i != 0) {
                    value.append(',').append(' ');
                } else {
                    value.append(' ');
                }
            }
        }
    }

    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        // Both lists are read from the page cache under fixed keys; data-grade items are converted
        // into tree items before searching.
        List<TreeNodeItem> functionNodeItem = FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(), "formula_fuc_tree_node_cache_key", TreeNodeItem.class);
        List<DataGradeResultItem> dataGradeNodeItem = FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(), "formula_data_grade_tree_node_cache_key", DataGradeResultItem.class);
        List<TreeNodeItem> dataGradeTreeItemList = FormulaUtils.getDataGradeTreeItemList(dataGradeNodeItem);
        // Each subtree is searched and re-rendered separately, so both are rebuilt on every
        // search; the tip appears only when neither finds a match. An empty search text counts as
        // found and restores the full lists.
        boolean isFunctionFind = searchByCache(functionNodeItem, searchText, FormulaTreeNodeUtils.getFunctionRootItem());
        boolean isDataGradeFind = searchByCache(dataGradeTreeItemList, searchText, FormulaTreeNodeUtils.getDataGradeRootItem());
        if (!isFunctionFind && !isDataGradeFind) {
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                "FormulaFuncTreePlugin_0", "hrmp-hbp-formplugin", new Object[0]));
        }
    }

    /**
     * 从前端页面缓存获取数据
     * @param treeNodeItems
     * @param searchText
     * @return
     */
    private boolean searchByCache(List<TreeNodeItem> treeNodeItems, String searchText, TreeNodeItem rootNode) {
        List<TreeNodeItem> findNodeItems;
        // Matching is a plain substring check on the name, so it is case-sensitive, and items with
        // empty names never match.
        if (HRStringUtils.isNotEmpty(searchText)) {
            // 如果含关键字
            findNodeItems = treeNodeItems.stream()
                    .filter(treeNodeItem -> HRStringUtils.isNotEmpty(treeNodeItem.getName()) && treeNodeItem.getName().contains(searchText))
                    .collect(Collectors.toList());
            // With no match the subtree is still re-rendered with the empty list, so results of an
            // earlier search do not linger.
            if (CollectionUtils.isEmpty(findNodeItems)) {
                // 清除树老节点
                renderTree(rootNode, findNodeItems);
                return false;
            }
            // 如果找到的是子节点则添加父节点，一直遍历到根节点
            List<TreeNodeItem> parentNodeItem = FormulaTreeNodeUtils.getAllParentTreeNodeItem(findNodeItems, treeNodeItems);
            // 添加它下面的子树
            List<TreeNodeItem> childNodeItem = FormulaTreeNodeUtils.getAllChildTreeNodeItem(findNodeItems, treeNodeItems);
            // E.g. a match two levels down brings in its parent and grandparent, and a matching
            // node brings in all of its children.
            findNodeItems.addAll(parentNodeItem);
            findNodeItems.addAll(childNodeItem);
        } else {
            findNodeItems = treeNodeItems;
        }
        // The root is appended only to a non-empty list, so every non-empty render includes it.
        if (findNodeItems != null && !findNodeItems.isEmpty()) {
            findNodeItems.add(rootNode);
        }
        renderTree(rootNode, findNodeItems);
        return true;
    }

    /**
     * Deletes the node with the root's id, expands that id, then adds the nodes built from the
     * list. Deleting first keeps nodes from an earlier search from mixing with the new ones, and
     * nodes are added only when the helper returns a value.
     */
    private void renderTree(TreeNodeItem rootNode, List<TreeNodeItem> findNodeItems) {
        TreeView treeView = this.getView().getControl(FUNCTREE);
        // 先删除老的节点
        treeView.deleteNode(rootNode.getId());
        // 手动展开数据根目录定节点
        treeView.expand(rootNode.getId());

        // 再添加
        FormulaTreeNodeUtils.loadTreeNodeItemList(findNodeItems).ifPresent(treeView::addNodes);
    }
}
