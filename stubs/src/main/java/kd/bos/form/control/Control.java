/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/** A control of a form, found by its key, with its visible and enabled state. */
public class Control {
    protected String key;
    protected IFormView view;
    protected IClientViewProxy clientViewProxy;
    private IDataModel model;
    private boolean visible = true;
    private boolean enable = true;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    /** The form's view; it also carries the calls to the client. */
    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view instanceof IClientViewProxy ? (IClientViewProxy) view : null;
    }

    /** The model the control edits; the view's unless one is given. */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IDataModel getModel() {
        return model != null ? model : view.getModel();
    }

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
