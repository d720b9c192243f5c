/*
 * Before a disable or delete click in a grouped base-data tree list, these handlers check whether
 * the selected rows have descendants by long number; if they do, the click is cancelled and the
 * user is asked to confirm. Tree node refreshes are also limited to current-version records.
 * beforeItemClick reads the tree model's group property to get the base-data entity, number field
 * and long-number delimiter. It queries the selected rows, builds a prefix filter from their long
 * numbers and tests it with an existence query. refreshNode lets the parent build the node, then
 * adds an iscurrentversion = 1 filter to the tree filter.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HisModelGroupCommonPlugin extends TemplateGroupBaseDataPlugin {

    /**
     * 删除校验，禁用校验
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Both the tree list view and the tree model come from the template group parent, and
        // without either of them no check is made.
        if (Objects.isNull(this.getTreeListView())) {
            return;
        }

        // 获取树模型
        if (Objects.isNull(this.getTreeModel())) {
            return;
        }

        GroupProp prop = getTreeModel().getGroupProp();

        // Only a parent-based group property supplies the long-number delimiter that the
        // descendant filter below depends on, so any other kind of group property skips the check.
        if (!((Object) prop instanceof ParentBasedataProp)) {
            return;
        }
        String propName = prop.getName();   // 树形基础资料属性
        String entityName = prop.getEntityType().getName(); // 基础资料元数据
        String numberName = prop.getNumberProp();           // 基础资料编码字段
        // The list caption is used twice in the confirmation text: as the noun for the selected
        // items and as the noun for their children.
        String listCaption = this.getView().getFormShowParameter().getCaption();

        // Only the disable and delete toolbar items are checked, and every other item passes
        // through unchanged.
        if (evt.getItemKey().equals("tbldisable") || evt.getItemKey().equals("tbldel")) {

            // 当前选择行
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();

            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                return;
            }

            ORM orm = ORM.create();
            // The query selects the name, the group reference's enable flag and number, and the
            // row's own long number and enable flag, but only longnumber and enable are read
            // below.
            String selectField = "id," + prop.getEntityType().getNameProperty() + "," + propName + ".enable," + propName + "." + numberName + ",longnumber,enable";
            Object[] ids = new Object[listSelectedRowCollection.size()];
            Object[] numbers = new Object[listSelectedRowCollection.size()];

            for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
                // numbers keeps the selection's display numbers in selection order for the
                // message, independent of the order in which the query returns rows.
                numbers[i] = listSelectedRowCollection.get(i).getNumber();
            }
            QFilter q = new QFilter("id", "in", ids);
            QFilter[] filters = {q};
            DynamicObjectCollection dynamicObjectCollection = orm.query(prop.getBaseEntityId(), selectField, filters);
            Object[] longNumbers = new Object[dynamicObjectCollection.size()];
            int needProcessData = 0;
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject doj = dynamicObjectCollection.get(i);
                // For disable, rows whose enable value is "0" are not counted and their slot in
                // longNumbers stays null, while delete counts every returned row.
                if ("0".equals(doj.get("enable")) && evt.getItemKey().equals("tbldisable")) {
                    continue;
                }
                needProcessData = needProcessData + 1;
                longNumbers[i] = doj.get("longnumber");
            }
            if (needProcessData > 0) {
                // A long number followed by the delimiter and % matches strict descendants only:
                // with "." a selected 01 gives "01.%", which matches 01.02 and 01.02.03 but
                // neither 01 nor 011.
                QFilter baseQfilter = new QFilter("longnumber", "like", longNumbers[0] + ((ParentBasedataProp) (Object) prop).getLongNumberDLM() + "%");
                for (int i = 1; i < longNumbers.length; i++) {
                    QFilter tempQfilter = new QFilter("longnumber", "like", longNumbers[i] + ((ParentBasedataProp) (Object) prop).getLongNumberDLM() + "%");
                    baseQfilter.or(tempQfilter);
                }
                if (orm.exists(entityName, new QFilter[]{baseQfilter})) {
                    // The click is cancelled as soon as any descendant exists, before the user
                    // answers, and the answer comes back to this plugin under the callback id
                    // disablebyall or delbyall.
                    evt.setCancel(true);
                    if (evt.getItemKey().equals("tbldisable")) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("禁用提示", "StandardTreeListPlugin_8", "bos-form-core", new Object[0]),
                                String.format(
                                        ResManager.loadKDString(
                                                "%1$s%2$s有下级%3$s，此次禁用将禁用基础资料所有下级基础资料,是否继续？",
                                                "StandardTreeListPlugin_9", "bos-form-core",
                                                new Object[0]), listCaption, Arrays.toString(numbers), listCaption),
                                MessageBoxOptions.YesNo, (ConfirmTypes) null,
                                new ConfirmCallBackListener("disablebyall", this));
                    } else if (evt.getItemKey().equals("tbldel")) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("删除提示", "StandardTreeListPlugin_10", "bos-form-core", new Object[0]),
                                String.format(
                                        ResManager.loadKDString(
                                                "%1$s%2$s有下级%3$s，此次删除将删除基础资料所有下级基础资料,是否继续？",
                                                "StandardTreeListPlugin_11", "bos-form-core",
                                                new Object[0]), listCaption, Arrays.toString(numbers), listCaption),
                                MessageBoxOptions.YesNo, (ConfirmTypes) null,
                                new ConfirmCallBackListener("delbyall", this));
                    }
                }
            }
        }

    }

    /**
     * 过滤掉非当前版本数据
     *
     * @param event
     */
    @Override
    public void refreshNode(RefreshNodeEvent event) {
        // The version filter is appended after the parent's refresh, to the tree filter of the
        // model that raised the event.
        super.refreshNode(event);
        // 判断是否启用多版本，不启用则不处理
        String entityNum = ((ListView) this.getView()).getBillFormId();
        // Without a field named group the filter is always added; with one, it is added only when
        // the group field's base-data entity declares iscurrentversion.
        if (!EntityMetadataCache.getDataEntityType(entityNum).getAllFields().containsKey("group")) {
            TreeListModel treeListModel = (TreeListModel) event.getSource();
            treeListModel.getTreeFilter().add(new QFilter("iscurrentversion", "=", "1"));
        }else {
            // 存在分组字段时，取得分组字段对应基础资料判断
            String groupEntityNum = ((GroupProp) EntityMetadataCache.getDataEntityType(entityNum).getAllFields().get("group")).getEntityType().getName();
            //判断是否启用多版本，不启用则不处理
            if (!EntityMetadataCache.getDataEntityType(groupEntityNum).getAllFields().containsKey("iscurrentversion")) {
                return;
            } else {
                TreeListModel treeListModel = (TreeListModel) event.getSource();
                treeListModel.getTreeFilter().add(new QFilter("iscurrentversion", "=", "1"));
            }
        }

    }

}
