/*
 * Loads the flow setting and builds its chart outside instance mode, so nodes use job names and
 * every status is waiting.
 */
package kd.hr.hbp.business.flow.chart;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;

/**
 * 流程设置的流程图服务：按流程 id 读取流程设置，节点均为等待运行
 */
public class FlowSettingChartServiceImpl {
    public FlowChartVo getFlowChartVo(Object id, String metaNumber) {
        return FlowJobHelper.getFlowChartVo(BusinessDataServiceHelper.loadSingle(id, metaNumber), false);
    }
}
