/*
 * Runs a picker dialog where the user chooses predecessor nodes for a flow node, and sends the
 * chosen rows back to the calling form. The caller passes three custom parameters: the candidate
 * rows, the ids already chosen and the full node list. beforeBindData copies the candidates into
 * the hrflowentry grid, and afterBindData ticks the rows already chosen. OK stores the selected
 * rows in returnData, returns them and closes, which triggers beforeClosed. That method checks the
 * selection against the full node list; a failure cancels the close and withdraws the returned
 * data, so the user can pick again.
 */
package kd.hr.hbp.formplugin.web.flow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * description: 前序节点选择
 *
 */
public class JobFlowFrontNodeEdit extends HRDataBaseEdit {

	public static final String META_NUMBER = "hbp_jobflowfrontnode";

	/** ---  自定义参数  --- **/
	public static final String CUSTOM_FRONT_FLOW_ENTRY = "frontFlowEntry";
	/**
	 * JSONArray of every node in the flow, each with an id and a semicolon-separated
	 * frontnodeentryids list, which beforeClosed walks to find ancestors.
	 */
	public static final String CUSTOM_ALL_ENTRY_DATA_CACHE = "allEntryDataCache";
	/**
	 * Semicolon-separated ids of the rows to preselect, read as a String.
	 */
	public static final String CUSTOM_SELECT_ENTRY_ID = "selectEntryId";

	/** ---  按钮标识  --- **/
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";

	/** 返回数据 **/
	private DynamicObjectCollection returnData = null;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{ BTN_OK, BTN_CANCEL });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {

			EntryGrid frontFlowEntryGrid = this.getView().getControl("hrflowentry");
			// With no row selected the dialog closes without returning anything, and returnData
			// stays null, so beforeClosed skips its checks.
			int[] selectRows = frontFlowEntryGrid.getSelectRows();

			// 选择数据并返回
			if (Objects.nonNull(selectRows) && selectRows.length > 0) {
				DynamicObjectCollection frontFlowEntry = this.getModel().getEntryEntity("hrflowentry");

				DynamicObjectCollection result = new DynamicObjectCollection();
				for (int row : selectRows) {
					DynamicObject dy = frontFlowEntry.get(row);
					result.add(dy);
				}
				this.returnData = result;
				// Data is returned before closing; if beforeClosed rejects the selection, it sends
				// null to the parent in its place.
				this.getView().returnDataToParent(this.returnData);
			}

			this.getView().close();
		} else if (BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		FormShowParameter view = this.getView().getFormShowParameter();
		// 获取所有的其他流程节点，可供选择的前序节点（还未选择的前序节点的节点）
		JSONArray dys = (JSONArray) view.getCustomParam(CUSTOM_FRONT_FLOW_ENTRY);

		DynamicObjectCollection flowDetailEntry = this.getModel().getEntryEntity("hrflowentry");
		if (Objects.nonNull(dys)) {
			// Rows are added in the order the caller sent them; a missing parameter leaves the
			// grid empty.
			for (int index = 0; index < dys.size(); index++) {
				JSONObject dy = dys.getJSONObject(index);
				DynamicObject newDy = flowDetailEntry.addNew();
				newDy.set("id", dy.get("id"));
				newDy.set("seq", dy.get("seq"));
				newDy.set("type", dy.get("type"));
				newDy.set("frontnodename", dy.get("frontnodename"));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 默认选中当前已选择的数据行
		FormShowParameter view = this.getView().getFormShowParameter();
		// A missing parameter becomes an empty string, which skips preselection.
		String selectEntryId = Objects.nonNull(view.getCustomParam(CUSTOM_SELECT_ENTRY_ID)) ? (String) view.getCustomParam(CUSTOM_SELECT_ENTRY_ID) : "";
		if (HRStringUtils.isNotEmpty(selectEntryId)) {
			DynamicObjectCollection flowDetailEntry = this.getModel().getEntryEntity("hrflowentry");

			EntryGrid grid = this.getView().getControl("hrflowentry");

			List<Integer> indexList = Lists.newArrayListWithExpectedSize(flowDetailEntry.size());
			for (int index = 0; index < flowDetailEntry.size(); index++) {
				DynamicObject entry = flowDetailEntry.get(index);
				String id = entry.getString("id");
				// A row is preselected when its id is one of the semicolon-separated ids passed. The
				// first match becomes the focused row.
				if (Sets.newHashSet(selectEntryId.split(";")).contains(id)) {
					indexList.add(index);
				}
			}

			if (!indexList.isEmpty()) {
				// All matched rows are selected and the first of them gets focus.
				grid.selectRows(indexList.stream().mapToInt(Integer::intValue).toArray(), indexList.get(0));
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		// 用户选择前序节点生效校验
		if (Objects.nonNull(this.returnData)) {
			boolean isCancel = false;
			// Keyed by id so each selected node can be tested against every other selection;
			// Collectors.toMap throws if two selected rows share an id.
			Map<String, DynamicObject> idToDyMap = this.returnData.stream().collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy));

			// 获取全部数据
			FormShowParameter view = this.getView().getFormShowParameter();
			JSONArray allEntryDataCache = (JSONArray) view.getCustomParam(CUSTOM_ALL_ENTRY_DATA_CACHE);

			// 校验二：多选时候，开始节点不能作为其他节点前序节点
			boolean isMultiSelect = this.returnData.size() > 1;
			// 校验三：若选择节点有前序节点，且不能有依赖关系的节点
			for (DynamicObject dy : this.returnData) {
				// The type is read through its ComboProp so the same property can turn the stored
				// value into display text for the message.
				ComboProp typeProp = (ComboProp) dy.getDataEntityType().getProperties().get("type");
				String type = dy.getString(typeProp);
				// A start node may only be chosen alone; each start node in a multi-row selection
				// raises its own notification.
				if (isMultiSelect && "start".equals(type)) {
					String typeDisplayName = typeProp.getItemByName(type);
					this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("选择[{0}]节点后,不能再多选其他节点作为前序节点", "JobFlowFrontNodeEdit_0", "hrmp-hbp-formplugin", new Object[0]), typeDisplayName));
					isCancel = true;
				}

				// 获取当前选中树上父节点
				Set<String> parentNodeIds = this.getParentNodeIds(Sets.newHashSet(dy.getString("id")), allEntryDataCache);
				for (Map.Entry<String, DynamicObject> entry : idToDyMap.entrySet()) {
					if (parentNodeIds.contains(entry.getKey())) {
						isCancel = true;
						String parentNodeName = this.getNodeName(entry.getValue());
						this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("节点[{0}]与节点[{1}]存在前后节点依赖关系,不能同时作为其他节点的前序节点,请修改", "JobFlowFrontNodeEdit_1", "hrmp-hbp-formplugin", new Object[0]), parentNodeName, this.getNodeName(dy)));
					}
				}
			}
			// Cancelling keeps the dialog open and clears returnData, so a later close by the
			// cancel button passes without these checks.
			e.setCancel(isCancel);
			if (isCancel) {
				this.returnData = null;
				this.getView().returnDataToParent(null);
			}
		}
	}

	/**
	 * Returns frontnodename, except that start and end nodes get the display text of their type
	 * option when the type property is a ComboProp.
	 */
	private String getNodeName(DynamicObject node) {
		String nodeName = node.getString("frontnodename");
		String type = node.getString("type");
		if ("start".equals(type) || "end".equals(type)) {
			IDataEntityProperty property = node.getDataEntityType().getProperties().get("type");
			if (property instanceof ComboProp) {
				ComboProp comboProp = (ComboProp) property;
				nodeName = comboProp.getItemByName(type);
			}
		}
		return nodeName;
	}

	/**
	 * Gathers the direct predecessors of childIds from frontnodeentryids, skipping blank pieces,
	 * then recurses on that set until a level adds none. Example: from {C} it finds {B}, the
	 * recursion from {B} adds {A}, and {A} yields nothing, so {B, A} is returned.
	 */
	private Set<String> getParentNodeIds(Set<String> childIds, JSONArray entries) {
		Set<String> parentIds = Sets.newHashSetWithExpectedSize(entries.size());
		for (int index = 0; index < entries.size(); index++) {
			JSONObject entry = entries.getJSONObject(index);
			String id = entry.getString("id");
			if (childIds.contains(id)) {
				String[] parentIdArray = entry.getString("frontnodeentryids").split(";");
				for (String parentId : parentIdArray) {
					if (HRStringUtils.isNotEmpty(parentId)) {
						parentIds.add(parentId);
					}
				}
			}
		}

		if (parentIds.isEmpty()) {
			return parentIds;
		}
		parentIds.addAll(this.getParentNodeIds(parentIds, entries));
		return parentIds;
	}
}
