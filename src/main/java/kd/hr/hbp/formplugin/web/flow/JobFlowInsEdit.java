/*
 * Shows a saved flow instance read-only and opens its flow chart on request. For an existing
 * record, beforeBindData rebuilds each row's frontnodename from the predecessor ids stored in
 * frontnodeentryids, resolving them against the rows' entryboid values. It then clears the dirty
 * flag and switches to view status. After a successful showflowchart operation, openFlowChart
 * opens a full-screen modal chart form and passes it the record id, this form's id and a chart
 * service class as custom parameters.
 */
package kd.hr.hbp.formplugin.web.flow;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * description: 异动流程图展示
 *
 */
public class JobFlowInsEdit extends HRDataBaseEdit {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillShowParameter baseShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		// 新建的单据不需要做处理
		if (Objects.nonNull(baseShowParameter.getPkId())) {
			// 获取所有流程节点
			DynamicObjectCollection flowDetail = this.getModel().getEntryEntity("hrflowentry");

			// Predecessor ids refer to entryboid, not the row id; Collectors.toMap throws if two
			// rows share an entryboid.
			Map<String, DynamicObject> entryMap = flowDetail.stream().collect(Collectors.toMap(dy -> dy.getString("entryboid"), dy -> dy));

			for (DynamicObject detail : flowDetail) {
				// 当前选中节点的前序节点信息，拼接list节点名称
				String idsStr = detail.getString("frontnodeentryids");
				// 校验上级是否存在数据
				String frontNodeName = this.getNewFrontNodeName(entryMap, idsStr);
				detail.set("frontnodename", frontNodeName);
			}
			// The rebuilt names are derived values, so the model is marked unchanged to keep them
			// from counting as user edits.
			this.getModel().setDataChanged(false);
			this.getView().setStatus(OperationStatus.VIEW);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
			if ("showflowchart".equalsIgnoreCase(operate.getOperateKey())) {
				this.openFlowChart();
			}
		}
	}

	private void openFlowChart() {
		BillShowParameter baseShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		// 自定义参数获取异动流程数据
		Object boId = baseShowParameter.getCustomParam("boid");

		FormShowParameter formShowParameter = new FormShowParameter();
		// 流程图
		formShowParameter.setFormId("hbp_flow_chart");
		// 对话框展示
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 当前页面唯一标识
		formShowParameter.setClientParam("billId", "hbp_flow_chart");
		// 展示页面标题
		formShowParameter.setShowTitle(true);
		// 全屏展示
		formShowParameter.setShowFullScreen(true);

		// The primary key takes precedence; the boid custom parameter is used only when there is
		// no key, and with neither no chart is opened.
		Object id = null;
		if (Objects.nonNull(baseShowParameter.getPkId())) {
			id = baseShowParameter.getPkId();
		} else {
			if (Objects.nonNull(boId)) {
				id = boId;
			}
		}

		if (Objects.nonNull(id)) {
			formShowParameter.setCustomParam("customIsServiceGetVo", Boolean.TRUE);
			formShowParameter.setCustomParam("customFlowChartDyId", id);
			formShowParameter.setCustomParam("customFlowChartDyMetaNumber", baseShowParameter.getFormId());
			// 业务自定义实现类
			formShowParameter.setCustomParam("customFlowServicePath", "kd.hr.hbp.business.flow.chart.FlowInsChartServiceImpl");
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 获取流程节点名称
	 * 有前序节点时候，若前序节点已被删除，则不作显示
	 *
	 * @param entryBoIdToDy 数据实体
	 * @param newFrontIds   前序节点ids
	 * @return 流程节点名称
	 */
	private String getNewFrontNodeName(Map<String, DynamicObject> entryBoIdToDy, String newFrontIds) {
		StringBuilder name = new StringBuilder();
		if (HRStringUtils.isNotEmpty(newFrontIds)) {
			// 有前序节点
			String[] entryBoIds = newFrontIds.split(";");
			for (String id : entryBoIds) {
				DynamicObject entryDy = entryBoIdToDy.get(id);
				if (Objects.nonNull(entryDy)) {
					String flowEntryEntityName = FlowJobHelper.getFlowEntryEntityName(entryDy, true);
					if (HRStringUtils.isNotEmpty(flowEntryEntityName)) {
						name.append(flowEntryEntityName).append(';');
					}
				}
			}
		}
		return name.toString();
	}
}
