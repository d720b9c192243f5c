/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** An open form as its plug-ins see it. */
public interface IFormView {
    IDataModel getModel();

    /** The control of that key, typed as the caller expects. */
    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or locks fields of an entry row (the stand-in: the fields' controls). */
    default void setEnable(Boolean enable, int rowIndex, String... keys) {
        setEnable(enable, keys);
    }

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);
    FormShowParameter getFormShowParameter();

    String getPageId();

    IPageCache getPageCache();

    /** The open view of that page id, without running its plug-ins; null where no such page is open. */
    IFormView getViewNoPlugin(String pageId);

    /** Changes the layout metadata of a control (keys and values as the client reads them). */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Opens another form (a dialog, a tab, or inside a container of this one). */
    void showForm(FormShowParameter parameter);

    /** Runs an operation: the plug-ins' beforeDoOperation, the operation, then their afterDoOperation. */
    OperationResult invokeOperation(String operateKey);

    /** Runs the operation with these options. */
    OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    /** The open form of the page. */
    IFormView getView(String pageId);

    String getEntityId();

    /** Puts these controls (and those inside them) in place of the ones with the same keys. */
    void createControlIndex(java.util.List<Control> controls);

    /** Sends the control's data to the client again. */
    void updateView(String key);

    /** Sends a field of an entry row to the client again. */
    default void updateView(String key, int rowIndex) {
        updateView(key);
    }

    void download(String url);

    /** A service of the view: the client proxy (IClientViewProxy) or the page cache (IPageCache). */
    <T> T getService(Class<T> type);

    void setStatus(OperationStatus status);
    /** Keeps the show parameter as it is now, for the later requests of the page. */
    void cacheFormShowParameter();

    /** The main (desktop) view the form is shown in. */
    IFormView getMainView();

    IFormView getParentView();

    /** The root container of the form's controls. */
    Control getRootControl();

    void setFormTitle(LocaleString title);

    /** Sends the pending changes of another view's controls to the client. */
    void sendFormAction(IFormView view);

    void showMessage(String message);

    /** An error message with its detail (e.g. a stack trace). */
    default void showErrMessage(String detail, String message) {
        showMessage(message);
    }

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void returnDataToParent(Object returnData);

    /** Closes the form; the plug-ins' beforeClosed may stop it. */
    void close();

    /** Sends the whole form to the client again; nothing to do in memory. */
    default void updateView() {
    }

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        showConfirm(msg, "", options, confirmTypes, listener);
    }

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener);

    void showMessage(String message, String detail, MessageTypes type);
}
