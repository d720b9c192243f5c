/*
 * This list plugin adapts the standard tree base-data list's delete, disable, new and copy
 * handling to multi-version data. For delete and disable, beforeDoOperation replaces the selected
 * rows with the result of deleteOperation or disableOperation, and a delete is first marked in the
 * page cache under istbldel. The getChildrenDynamicObject override reads and clears that mark.
 * When the mark is present it defers to the parent's child lookup; otherwise it uses a local
 * lookup limited to current-version rows of the same creating organizations. New and copy are
 * vetoed by hisCheckAddDatas when the selected node is disabled, breaks the creating-organization
 * rule for strategies 5 and 6, or has personalized records in other organizations. refreshNode
 * limits the tree to current-version records.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.bdctrl.BaseDataTreeListPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 新版多版本基础资料树形单据列表插件
 */
public class HisModelTreeCommonPlugin extends BaseDataTreeListPlugin {
    /**
     * 删除禁用校验
     *
     * @param args
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation is recognised by its class name, and the istbldel mark is set before
        // deleteOperation runs so that any child lookup made during it can tell a delete from a
        // disable.
        if (HRStringUtils.equals("kd.bos.entity.operate.Delete", args.getSource().getClass().getName())) {
            IPageCache pageCache = this.getPageCache();
            pageCache.put("istbldel", "true");
            args.setListSelectedData(this.deleteOperation(args));
        } else if (HRStringUtils.equals("kd.bos.entity.operate.StatusConvert", args.getSource().getClass().getName())) {
            // Only the disable type of status conversion is intercepted, and other status
            // conversions pass through.
            String type = ((AbstractOperate) args.getSource()).getType();
            if ("disable".equals(type)) {
                args.setListSelectedData(this.disableOperation(args));
            }
        }

        // 新增的校验
        FormOperate operate = (FormOperate) args.getSource();
        // For new, the list selection is cleared and the list refreshed before the parent-node
        // checks below.
        if ("new".equalsIgnoreCase(operate.getType())) {
            BillList billList = (BillList) this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }

        // 如果树不显示，直接跳过
        if (Objects.isNull(this.getTreeListView())) {
            // When the tree is not shown there is no current node to check, so new and copy are
            // not validated.
            return;
        }

        // 获取树模型
        GroupProp prop = this.getTreeModel().getGroupProp();
        String entityId = prop.getBaseEntityId();

        // 获取树模型
        ITreeModel treeModel = this.getTreeModel();

        // 获取当前的树型节点id
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // A node id that is null or not numeric falls back to 0, and hisCheckAddDatas treats 0 as
        // no node selected.
        Long parentId = 0L;
        try {
            parentId = Long.valueOf(currentNodeId);
        } catch (Exception e) {
            parentId = 0L;
        }

        // 判断新增
        if ("new".equalsIgnoreCase(operate.getType())
                || "copy".equalsIgnoreCase(operate.getType())) {
            // Cancelling here stops the new or copy operation, and hisCheckAddDatas has already
            // shown its own message.
            if (!hisCheckAddDatas(parentId, entityId)) {
                // 不能添加下级资料
                args.setCancel(true);
            }
        }

    }

    /**
     * 新增校验，校验是否存在下级资料或者个性化数据
     *
     * @param parentId
     * @param entityNumber
     * @return
     */
    private boolean hisCheckAddDatas(Long parentId, String entityNumber) {
        // 未选中具体节点时不校验
        if (parentId == 0) {
            return true;
        }
        // The checks below run in order and stop at the first failure: enable flag, creating
        // organization for strategies 5 and 6, then personalized data.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entityNumber);
        String number = obj.getString("number");

        if (!obj.getBoolean("enable")) {
            String ctrlstrategy = String.format(
                    ResManager.loadKDString("上级%1$s：该数据被禁用，请先启用再新增下级明细。", "BaseDataImportValidator_0",
                            "bos-bd-formplugin", new Object[0]),
                    number);
            getView().showTipNotification(ctrlstrategy);
            return false;
        }

        String ctrlstrategy = obj.getString("ctrlstrategy");
        // For control strategy codes 5 and 6, every level must share the creating organization
        // chosen on the page.
        if (StringUtils.isNotBlank(ctrlstrategy) && ("5".equals(ctrlstrategy) || "6".equals(ctrlstrategy))) {
            boolean isCurrentOrg = this.hisCheckCreateOrgIsCurrentOrg(parentId);
            if (!isCurrentOrg) {
                String errorMsg = String.format(
                        ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "BaseDataTreeListPlugin_1",
                                "bos-bd-formplugin", new Object[0]));
                getView().showTipNotification(errorMsg);
                return false;
            }
        }

        BaseDataAssignService service = new BaseDataAssignService(entityNumber);
        // The page cache must hold the chosen creating organization id under createOrg, because
        // parseLong throws when that value is null or not numeric.
        Long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));
        List<Long> personaliedList = service.getOrgPersonaliedList(obj, useOrgId);
        // An empty list means no organization blocks adding children, so the add is allowed.
        if (CollectionUtils.isEmpty(personaliedList)) {
            return true;
        }

        // personaliedList 不为空
        Map<String, String> orgMap = service.getOrgNameByOrgId(personaliedList);
        // A single blocking organization gets a tip, while several get one message box with one
        // line per organization, joined with no separator because each line ends in CRLF.
        if (personaliedList.size() == 1) {
            String errorMsg = String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。",
                    "BaseDataTreeListPlugin_2", "bos-bd-formplugin", new Object[0]), number,
                    orgMap.get(String.valueOf(personaliedList.get(0))));
            getView().showTipNotification(errorMsg);
        } else { // personaliedList.size() > 1
            StringJoiner joiner = new StringJoiner("");
            for (Long orgId : personaliedList) {
                String msg = String.format(
                        ResManager.loadKDString("%1$s在组织：“%2$s”存在个性化数据，不允许添加下级资料。\r\n",
                                "BaseDataTreeListPlugin_2", "bos-bd-formplugin", new Object[0]),
                        number, orgMap.get(String.valueOf(orgId)));
                joiner.add(msg);
            }
            getView().showMessage(
                    ResManager.loadKDString("新增失败", "BaseDataTreeListPlugin_3", "bos-bd-formplugin", new Object[0]),
                    joiner.toString(), MessageTypes.Default);
        }

        return false;
    }

    /**
     * 判断创建组织是否为当前组织
     *
     * @param id
     * @return
     */
    private boolean hisCheckCreateOrgIsCurrentOrg(Long id) {
        // The master id property name is resolved for the list's entity, and it is only selected,
        // never read.
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(this.getHisEntityNumber());
        String selectFields = "id, createOrg," + masteridPropName + ",number";
        QFilter[] qfArr = { new QFilter("id", "in", id) };
        // The records are loaded from the list's entity type, not from the group property's base
        // entity.
        DynamicObject[] dyCol = BusinessDataServiceHelper.load(this.getHisEntityNumber(), selectFields, qfArr);

        // 当前组织，即在界面上选择的创建组织
        long useOrgId = Long.parseLong(this.getPageCache().get("createOrg"));

        for (int i = 0; i < dyCol.length; i++) {
            Long createorg = 0L;
            // createorg may come back either as a referenced object or as a raw Long id, and the
            // type of the first record decides which form is read for every record.
            if (dyCol[0].get("createorg") instanceof DynamicObject) {
                createorg = (Long) dyCol[i].getDynamicObject("createorg").getPkValue();
            } else if (dyCol[0].get("createorg") instanceof Long) {
                createorg = (Long) dyCol[i].get("createorg");
            }

            // Comparing the Long with a long unboxes it, so ids compare by value; any mismatch
            // returns false, and an empty result returns true.
            if (createorg != useOrgId) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取实体type
     *
     * @return
     */
    private String getHisEntityNumber() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        // The list's form id is mapped to its entity type id through the form metadata.
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }

    /**
     * 过滤掉非当前版本数据
     *
     * @param event
     */
    @Override
    public void refreshNode(RefreshNodeEvent event) {
        // As in the group plugin, the version filter is appended after the parent's refresh, and
        // it is skipped only when the group field's entity lacks iscurrentversion.
        super.refreshNode(event);
        // 判断是否启用多版本，不启用则不处理
        String entityNum = ((ListView) this.getView()).getBillFormId();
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

    /**
     * 删除校验，禁用校验
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // The parent's delete and disable checks run only when both the tree view and the tree
        // model exist.
        if (Objects.isNull(this.getTreeListView()) || Objects.isNull(this.getTreeModel())) {
            return;
        }
        super.beforeItemClick(evt);
    }

    /**
     * 获取待处理的下级资料
     *
     * @param args
     * @param entityType
     * @return
     */
    @Override
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args,
                                                            BasedataEntityType entityType) {
        IPageCache pageCache = this.getPageCache();
        // 删除的校验，禁用的校验忽略，复用底层提示
        if (HRStringUtils.equals(pageCache.get("istbldel"), "true")) {
            // The mark is removed on first read, so a later disable on the same page does not take
            // the delete path.
            pageCache.remove("istbldel");
            return super.getChildrenDynamicObject(args, entityType);
        }

        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        Long[] ids = new Long[listSelectedRowCollection.size()];

        for (int i = 0; i < listSelectedRowCollection.size(); i++) {
            // Primary keys are cast to Long, so this path expects entities with Long keys.
            ids[i] = (Long) listSelectedRowCollection.get(i).getPrimaryKeyValue();
        }

        // 修改禁用的校验
        return this.getChildrenDynamicObject(ids, entityType);
    }

    /**
     * @param ids
     * @param entityType
     * @return
     */
    private DynamicObjectCollection getChildrenDynamicObject(Long[] ids, BasedataEntityType entityType) {
        ORM orm = ORM.create();
        String number = entityType.getNumberProperty();
        if (entityType.getProperty("longnumber") == null) {
            // Returns null when the entity has no longnumber property.
            return null;
        }

        String entityName = entityType.getName();
        // 初始化查询参数
        String selectFields = "id,longnumber,parent.longnumber," + number + ",enable,createorg.id";
        String orderBy = "longnumber desc";
        QFilter[] filters = { new QFilter("id", "in", ids) };
        DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
        List<String> list = new ArrayList<>();
        Set<Long> createOrgIds = new HashSet<>();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            if (dynamicObject.getString("longnumber") != null
                    && !"".equals(dynamicObject.getString("longnumber").trim())) {
                list.add(dynamicObject.getString("longnumber"));
                // 记录创建组织
                createOrgIds.add(dynamicObject.getLong("createorg.id"));
            }
        }

        // The delimiter is fixed to "." here, instead of being taken from the parent property as
        // it is in the tree edit plugin.
        String longNumberDLM = ".";
        selectFields = new StringBuilder().append("id,longnumber,parent.longnumber,").append(number).append(",enable")
                .toString();
        QFilter baseQfilter = null;
        QFilter idRangeFilter = null;
        if (createOrgIds.size() > 0) {
            // idRangeFilter limits the results to rows created by the same organizations as the
            // selected rows.
            idRangeFilter = new QFilter("createorg", "in", createOrgIds);
        }
        if (list.size() > 0) {
            // Each long number becomes a strict-descendant prefix, so 01 gives "01.%".
            baseQfilter = new QFilter("longnumber", "like", list.get(0) + longNumberDLM + "%");
        }
        if (baseQfilter != null) {
            for (int i = 1; i < list.size(); i++) {
                QFilter tempQfilter = new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%");
                baseQfilter.or(tempQfilter);
            }
        }

        // Each selected id is ORed in so the selected rows come back with their descendants: ids 7
        // and 9 with long numbers 01 and 02 give like 01.% or like 02.% or id = 7 or id = 9.
        for (Long id : ids) {
            if (baseQfilter == null) {
                baseQfilter = new QFilter("id", "=", id);
            } else {
                baseQfilter.or(new QFilter("id", "=", id));
            }
        }
        // baseQfilter is null only when ids is empty, and in that case the empty first query
        // result is returned.
        if (baseQfilter == null) {
            return collection;
        }
        // 只查询当前版本数据
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        // The three filters are combined with AND: subtree or selected ids, same creating
        // organization, and current version.
        DynamicObjectCollection deleteCol = orm.query(entityName, selectFields, new QFilter[] { baseQfilter,
                idRangeFilter,versionFilter }, orderBy);
        return deleteCol;

    }
}
