/*
 * Adapts a basedata tree list to versioned data: tree nodes are limited to the current version,
 * disabling or deleting a node that has current-version children first asks for confirmation, and
 * child rows for cascading operations are found by long-number prefix. beforeItemClick checks for
 * children by building like-filters from the selected rows' long numbers. A delete click writes an
 * "istbldel" flag into the page cache. getChildrenDynamicObject reads and removes that flag, so
 * the next child lookup after a delete click uses the parent class's query. Every other operation
 * uses the private current-version lookup.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisModelTreePlugin extends TemplateTreePlugin implements HRBaseConstants, HisFieldNameConstants {

    /**
     * 禁用或删除存在当前版本下级数据的节点时弹出确认提示
     *
     * @param evt 参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Without a tree list view or tree model there is nothing to inspect, so the click
        // proceeds unchanged.
        if (Objects.isNull(this.getTreeListView()) || Objects.isNull(this.getTreeModel())) {
            return;
        }
        // 删除交由父类处理，并标记为删除操作
        if (evt.getItemKey().equals("tbldel")) {
            // The flag stays in the page cache until getChildrenDynamicObject consumes it, so it
            // affects exactly one later child lookup.
            super.beforeItemClick(evt);
            IPageCache pageCache = this.getPageCache();
            pageCache.put("istbldel", "true");
            return;
        }

        GroupProp prop = this.getTreeModel().getGroupProp();
        // Only a parent-basedata group property supplies the long-number delimiter used below; any
        // other grouping leaves the click untouched.
        if (!((Object) prop instanceof ParentBasedataProp)) {
            return;
        }

        String propName = prop.getName();
        String entityName = prop.getEntityType().getName();
        String numberName = prop.getNumberProp();
        String listCaption = getView().getFormShowParameter().getCaption();

        if (evt.getItemKey().equals("tbldisable")
                || evt.getItemKey().equals("tbldel")) {
            // 获得选中的节点
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) this.getView()).getSelectedRows();
            // 没有选中树节点则不处理
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                return;
            }
            ORM orm = ORM.create();
            String selectField = "id," + prop.getEntityType().getNameProperty() + "," + propName + ".enable," + propName
                    + "." + numberName + ",longnumber,enable";
            // Primary keys drive the query, while the selected numbers are used only to name the
            // nodes in the confirmation text.
            Object[] ids = new Object[listSelectedRowCollection.size()];
            Object[] numbers = new Object[listSelectedRowCollection.size()];
            for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
                numbers[i] = listSelectedRowCollection.get(i).getNumber();
            }
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter[] filters = {idFilter};
            DynamicObjectCollection dynamicObjectCollection = orm.query(prop.getBaseEntityId(), selectField, filters);
            Object[] longNumbers = new Object[dynamicObjectCollection.size()];
            // 禁用时排除已停用的选中项
            int needProcessData = 0;
            // Slots in longNumbers follow the query result order, not the selection order. For
            // example, disabling three rows where one has enable "0" gives needProcessData = 2 and
            // leaves that row's slot unset.
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                if ("0".equals(dynamicObject.get("enable"))
                        && evt.getItemKey().equals("tbldisable")) {
                    // 排除已停用的选中项
                } else {
                    needProcessData++;
                    longNumbers[i] = dynamicObject.get("longnumber");
                }
            }

            // 没需要处理的数据，禁用和删除正常流转
            if (needProcessData <= 0) {
                return;
            }

            // 校验是否有当前版本的下级数据
            QFilter baseQfilter = new QFilter("longnumber", "like",
                    longNumbers[0] + ((ParentBasedataProp) (Object) prop).getLongNumberDLM() + '%');
            QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
            // Index 0 already seeded the filter, so the loop ORs in one prefix clause for each
            // remaining long number.
            for (int i = 1; i < longNumbers.length; i++) {
                QFilter tempQfilter = new QFilter("longnumber", "like",
                        longNumbers[i] + ((ParentBasedataProp) (Object) prop).getLongNumberDLM() + '%');
                baseQfilter = baseQfilter.or(tempQfilter);
            }
            // Children only count when they are also the current version; if none exist, the
            // operation runs without a prompt.
            if (!orm.exists(entityName, new QFilter[]{baseQfilter, versionFilter})) {
                // 不存在下级，直接删除，禁用
            } else {
                // Cancelling stops the toolbar operation; the user's answer comes back to this
                // plugin under the callback id "disablebyall" or "delbyall".
                evt.setCancel(true);
                // 确认界面
                if (evt.getItemKey().equals("tbldisable")) {
                    // The message repeats the list caption and shows the selected numbers as a
                    // bracketed list, for example [01, 02].
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("禁用提示", "StandardTreeListPlugin_8", "bos-form-core",
                                            new Object[0]),
                                    String.format(ResManager.loadKDString("%1$s%2$s有下级%3$s，此次禁用将禁用基础资料所有下级基础资料,是否继续？",
                                            "StandardTreeListPlugin_9", "bos-form-core", new Object[0]), listCaption,
                                            Arrays.toString(numbers), listCaption),
                                    MessageBoxOptions.YesNo, null,
                                    new ConfirmCallBackListener("disablebyall",
                                            this));
                } else if (evt.getItemKey().equals("tbldel")) {
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("删除提示", "StandardTreeListPlugin_10", "bos-form-core",
                                            new Object[0]),
                                    String.format(ResManager.loadKDString("%1$s%2$s有下级%3$s，此次删除将删除基础资料所有下级基础资料,是否继续？",
                                            "StandardTreeListPlugin_11", "bos-form-core", new Object[0]), listCaption,
                                            Arrays.toString(numbers), listCaption),
                                    MessageBoxOptions.YesNo, null,
                                    new ConfirmCallBackListener("delbyall",
                                            this));
                }
                // 终止处理
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 树节点只显示当前版本的数据
     */
    @Override
    public void refreshNode(RefreshNodeEvent event) {
        // The parent builds the tree filter first, and the current-version condition is appended
        // to it afterwards.
        super.refreshNode(event);
        String entityNum = ((ListView) this.getView()).getBillFormId();
        // If the entity's group field points to a group entity without "iscurrentversion", the
        // method returns so no filter on that field is added. Entities with no "group" field
        // always receive the filter.
        if (EntityMetadataCache.getDataEntityType(entityNum).getAllFields().containsKey(
                "group")) {
            String groupEntityNum = ((GroupProp) EntityMetadataCache.getDataEntityType(entityNum).getAllFields().get(
                    "group")).getEntityType().getName();

            if (!EntityMetadataCache.getDataEntityType(groupEntityNum).getAllFields().containsKey(
                    "iscurrentversion")) {
                return;
            }
        }

        TreeListModel treeListModel = (TreeListModel) event.getSource();
        treeListModel.getTreeFilter().add(new QFilter("iscurrentversion", "=", "1"));
    }


    @Override
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args,
                                                            BasedataEntityType entityType) {

        // The flag set by a delete click routes this one lookup to the parent implementation and
        // is removed at the same time.
        IPageCache pageCache = getPageCache();
        if (HRStringUtils.equals(pageCache.get("istbldel"), "true")) {
            pageCache.remove("istbldel");
            return super.getChildrenDynamicObject(args, entityType);
        }

        // Any other operation passes the selected rows' primary keys to the private lookup, which
        // limits children to the current version.
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        Object[] ids = new Object[listSelectedRowCollection.size()];
        for (int i = 0; i < listSelectedRowCollection.size(); i++) {
            ids[i] = listSelectedRowCollection.get(i).getPrimaryKeyValue();
        }
        return getChildrenDynamicObject(ids, entityType);
    }

    /**
     * 返回指定行的 下级集合
     */
    private DynamicObjectCollection getChildrenDynamicObject(Object[] ids,
                                                             BasedataEntityType entityType) {
        // The method converts the ids, loads the selected rows, collects their non-blank long
        // numbers, and then queries rows that are either selected or descendants by long-number
        // prefix. Both queries sort by longnumber descending.
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        // 实体没有长编码属性时不处理
        if (entityType.getProperty("longnumber") == null) {
            // An entity without a longnumber property returns null rather than an empty
            // collection.
            return null;
        }
        String entityName = entityType.getName();
        String selectFields = "id,longnumber,parent.longnumber," + number + ",enable";
        String orderBy = "longnumber desc";
        int dbType = entityType.getPrimaryKey().getDbType();
        for (int i = 0; i < ids.length; i++) {
            // Each id is converted to the primary key's database type so the in-filter values
            // match the key column.
            ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
        }
        QFilter[] filters;
        filters = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObjectCollection collection =
                orm.query(entityName, selectFields, filters, orderBy);
        List<String> list = new ArrayList<>();
        for (DynamicObject object : collection) {
            if (object.getString("longnumber") == null
                    || object.getString("longnumber").trim().equals("")) {
                continue;
            }
            list.add(object.getString("longnumber"));
        }

        selectFields = "id,longnumber,parent.longnumber," + number + ",enable";

        ParentBasedataProp pp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        // The delimiter comes from the first parent-basedata property that sits directly on the
        // main entity; if there is none, "." is used.
        for (IDataEntityProperty p : props) {
            if (p.getParent() instanceof MainEntityType) {
                if (p instanceof ParentBasedataProp) {
                    pp = (ParentBasedataProp) p;
                    break;
                }
            }
        }
        String longNumberDLM = ".";
        if (pp != null) {
            longNumberDLM = pp.getLongNumberDLM();
        }
        QFilter baseQfilter = new QFilter("id", "in", ids);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        // With more than 1000 selected ids, only the selected rows come back, with no descendants
        // and no version filter.
        if (ids.length > 1000) {
            return collection;
        } else {
            for (String s : list) {
                baseQfilter = baseQfilter.or(new QFilter("longnumber", "like", s + longNumberDLM
                        + '%'));
            }
        }

        // If no selected row has a long number, the plain selection is returned. Otherwise the
        // version filter applies to selected rows too, so a selected row that is not the current
        // version is left out.
        return list.isEmpty() ? collection : orm.query(entityName, selectFields,
                new QFilter[]{baseQfilter, versionFilter}, orderBy);

    }

    /**
     * 判断实体是否带有 bsed 属性
     *
     * @return true 为带有 bsed 属性
     */
    private boolean isHisLine() {
        // The method reports whether the list's bill entity declares a "bsed" property.
        String formId = ((IListView) this.getView()).getBillFormId();
        return EntityMetadataCache.getDataEntityType(formId).getProperties().containsKey("bsed");
    }

}
