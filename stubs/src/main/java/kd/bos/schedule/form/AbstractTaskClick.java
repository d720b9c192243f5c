/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.event.ClickEventArgs;

/** The handler the host calls when the user clicks a background task of a page; it knows the task and the page. */
public abstract class AbstractTaskClick {
    private String taskId;
    private IFormView parentView;
    private IFormView mainView;

    public abstract void click(ClickEventArgs evt);

    public String getTaskId() {
        return taskId;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The host hands in the task and the views it was started from. */
    public void init(String taskId, IFormView parentView, IFormView mainView) {
        this.taskId = taskId;
        this.parentView = parentView;
        this.mainView = mainView;
    }
}
