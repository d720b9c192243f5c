/*
 * Handles clicks for a background task. Each click queries the task and routes to one of three
 * hooks that subclasses override: ended, timed out, or still running. release confirms the end of
 * a finished task. Task info, timeout and progress page id are always fetched through the
 * HRBackgroundTaskHelper singleton by this handler's task id, so nothing is cached between calls.
 */
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

import org.apache.commons.lang.StringUtils;

public class AbstractBizTaskClick
  extends AbstractTaskClick
{
  public void click(ClickEventArgs evt)
  {
    TaskInfo taskInfo = queryTask();
    
    IFormView parentView = getBizParentView();
    
    // An ended task is confirmed with its own final status and cleared before the end hook runs.
    if (taskInfo.isTaskEnd()) {
      HRBackgroundTaskHelper helper = HRBackgroundTaskHelper.getInstance();
      helper.confirmEndTask(
        getTaskId(), taskInfo.getStatus(), false); 
      evt.setClearTask(true);
      excuteOnEndTask(parentView);
    } else {
      
      // The timeout is in seconds and is converted to milliseconds. For example, 60 gives 60000,
      // so a task whose run time plus 60000 is before now is confirmed as TIMEOUT and cleared.
      long timeout_MS = getJobFormInfo().getTimeout() * 1000;
      if (taskInfo.getRunTime() + timeout_MS < System.currentTimeMillis()) {
        HRBackgroundTaskHelper helper = HRBackgroundTaskHelper.getInstance();
        helper.confirmEndTask(
          getTaskId(), "TIMEOUT", false);
        evt.setClearTask(true);
        excuteOnOvertimeTask(parentView);
      }
      else
      {
        excuteOnRunningTask(parentView);
      }
    } 
  }
  
  /**
   * Falls back to this handler's main view unless a parent view exists whose main view has the
   * same page id.
   */
  public IFormView getBizParentView() {
    IFormView parentView = getParentView();
    
    if (parentView == null || parentView
      .getMainView() == null || 
      !StringUtils.equals(parentView
        .getMainView().getPageId(), 
        getMainView().getPageId())) {
      return getMainView();
    }
    return parentView;
  }


  
  protected void excuteOnEndTask(IFormView parentView) {}
  
  protected void excuteOnOvertimeTask(IFormView parentView) {}
  
  protected void excuteOnRunningTask(IFormView parentView) {}

  
  public boolean release()
  {
    TaskInfo taskInfo = queryTask();
    // Returns true only after confirming the final status of an ended task; a running task is left
    // alone.
    if (taskInfo.isTaskEnd()) {
      HRBackgroundTaskHelper.getInstance().confirmEndTask(getTaskId(), taskInfo.getStatus());
      return true;
    } 
    return false;
  }
  
  public TaskInfo queryTask() {
    return HRBackgroundTaskHelper.getInstance().getTaskInfo(getTaskId());
  }
  
  public JobFormInfo getJobFormInfo() {
    return HRBackgroundTaskHelper.getInstance().getJobFormInfoByTaskId(getTaskId());
  }

  
  /**
   * True only when a progress page id is stored for this task and the main view still resolves it
   * to a view.
   */
  public boolean isExistProgressForm() {
    String progressPageId = HRBackgroundTaskHelper.getInstance().getProgressPageId(getMainView(), getTaskId());
    if (!StringUtils.isEmpty(progressPageId)) {
      IFormView progressView = getMainView().getViewNoPlugin(progressPageId);
      if (progressView != null) {
        return true;
      }
    } 
    return false;
  }
  
  public void setProgressPageId(String progressPageId) {
    HRBackgroundTaskHelper.getInstance().setProgressPageId(getMainView(), 
        getTaskId(), progressPageId);
  }
  
  public void clearProgressPageId() {
    HRBackgroundTaskHelper.getInstance().removeProgressPageId(getMainView(), 
        getTaskId());
  }
}
