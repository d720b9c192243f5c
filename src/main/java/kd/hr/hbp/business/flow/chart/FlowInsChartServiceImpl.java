/*
 * Loads the flow instance and builds its chart in instance mode, so job nodes show their job
 * instances' names and statuses.
 */
package kd.hr.hbp.business.flow.chart;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;

/**
 * 流程实例的流程图服务：按实例 id 读取流程实例，作业节点带其作业实例的运行状态
 */
public class FlowInsChartServiceImpl {
    public FlowChartVo getFlowChartVo(Object id, String metaNumber) {
        return FlowJobHelper.getFlowChartVo(BusinessDataServiceHelper.loadSingle(id, metaNumber), true);
    }
}
