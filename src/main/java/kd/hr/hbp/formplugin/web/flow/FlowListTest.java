/*
 * On the run operation, executes each selected flow setting in the background: it creates a flow
 * instance, builds its job tree, then runs the jobs one after another. Entity names for flow
 * instances and job instances are derived from the list's own form id. The caller's RequestContext
 * is captured on the request thread and handed to every job handler. jobRun walks the job graph
 * depth-first and moves from a job to its successors only after that job's execute action reports
 * success.
 */
package kd.hr.hbp.formplugin.web.flow;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.flow.JobNode;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;
import kd.hr.hbp.business.flow.job.HRFlowJobHandler;
import kd.hr.hbp.business.flow.job.HRFlowJobRequest;
import kd.hr.hbp.business.flow.job.HRFlowJobResponse;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 流程列表运行测试
 */
public class FlowListTest extends HRDataBaseList {
	private static final Log LOGGER = LogFactory.getLog(FlowListTest.class);
	/**
	 * Static, so runs started from every instance of this plugin share the same pool.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("flowListTest-run-Thread", 3, 10);
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();

        if ("run".equals(operationKey)) {
        	// String.replace swaps every occurrence of flow, so the instance entities must be
        	// named like the list entity with flow changed to flowins and to jobins.
        	String entityId = ((ListView)getView()).getBillFormId();
        	MainEntityType runningEntityType = EntityMetadataCache.getDataEntityType(entityId.replace("flow","flowins"));
        	HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        	HRBaseServiceHelper flowInsHelper = new HRBaseServiceHelper(runningEntityType.getName());
        	HRBaseServiceHelper jobInsHelper = new HRBaseServiceHelper(entityId.replace("flow","jobins"));
        	// Captured here because the tasks run on pool threads; it is passed on to each job
        	// handler.
        	RequestContext requestContext = RequestContext.get();
        	// Each selected row becomes its own task. Failures are only logged, and the success
        	// notice below is shown once the tasks are submitted, not when they finish.
        	for (ListSelectedRow row : selectedRows) {
				EXECUTOR_SERVICE.execute(() ->{
					try {
						LOGGER.info("run_flow_start_"+row.getName());
						DynamicObject settingDy = helper.loadSingle(row.getPrimaryKeyValue());
						long flowInstanceId = FlowJobHelper.createFlowInstance(settingDy, runningEntityType);
						LOGGER.info("flow_instance_create_success" + row.getName());
						DynamicObject runningDy = flowInsHelper.loadSingle(flowInstanceId);
						JobNode rootInsNode = FlowJobHelper.buildTreeModel(runningDy);
						// The first call passes 0L as the predecessor id; later calls pass the id
						// of the job that has just succeeded.
						jobRun(jobInsHelper, requestContext, rootInsNode, 0L);
					} catch (Exception e) {
						LOGGER.error("run_flow_error_" + ExceptionUtils.getStackTrace(e));
					}
				});
			}

            getView().showSuccessNotification(ResManager.loadKDString("运行成功","FlowListTest_0",
                    "hrmp-hbp-formplugin")) ;
        }
    }

	/**
	 * Fetches the jobs that follow jobNodeId and, for each one, runs the first action whose type
	 * is execute, recursing into that job's successors only when the response status is success.
	 * An id of -1 stops the rest of the list. A job whose execute fails, or that has no execute
	 * action, ends its branch.
	 */
	private void jobRun(HRBaseServiceHelper jobInsHelper, RequestContext requestContext, JobNode rootInsNode, long jobNodeId) {
		List<Object> entryJobNodeIdList = FlowJobHelper.getEntryNextList(rootInsNode.getId(), jobNodeId);
		if (Objects.isNull(entryJobNodeIdList) || entryJobNodeIdList.isEmpty()) {return;}
		for (Object jobId : entryJobNodeIdList) {
			if ("-1".equals(String.valueOf(jobId))) {break;}//结束
			DynamicObject jobInsDy = jobInsHelper.loadSingle(Long.valueOf(String.valueOf(jobId)));
			HRFlowJobHandler jobHandler = new HRFlowJobHandler(jobInsDy,requestContext);
			DynamicObjectCollection actionArray = jobInsDy.getDynamicObjectCollection("jobaction");
			for (DynamicObject action : actionArray) {
				if ("execute".equals(action.getString("actiontype"))) {
					HRFlowJobRequest request = new HRFlowJobRequest();
					request.setJobActionType("execute");
					// Each input parameter maps its name to its run value. bizObject values become
					// a Long when they parse and otherwise their string form, so a null there
					// becomes the text null. Collectors.toMap throws on a repeated name or a null
					// value.
					Map<String,Object> params = action.getDynamicObjectCollection("inparam").stream().collect(Collectors.toMap(
							dy -> dy.getString("inparamname"), dy -> {
								Object value = dy.get("runvalue");
								if ("bizObject".equals(dy.get("inparamtype"))) {
									try {
										value = Long.valueOf(String.valueOf(value));
									} catch (Exception e) {
										value = String.valueOf(value);
									}
								}
								return value;
							}));
					request.setRequestData(params);
					HRFlowJobResponse response = jobHandler.execute(request);
					if (FlowJobStatusEnum.STATUS_RUN_SUCCESS == response.getJobStatus()) {
						jobRun(jobInsHelper, requestContext, rootInsNode, Long.parseLong(String.valueOf(jobId)));
					}
					// Only the first execute action of a job is run.
					break;
				}
			}
		}
	}
}
