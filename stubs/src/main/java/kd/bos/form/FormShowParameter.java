/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What a form is opened with. */
public class FormShowParameter {
    private String caption;
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private FormConfig formConfig;
    private CloseCallBack closeCallBack;
    private String appId;
    private String permissionItemId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private boolean hasRight;
    private boolean showTitle = true;
    private Map<String, Object> customParams = new HashMap<>();

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** The form's settings, as the form metadata gives them for the form id. */
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    /** The platform sends the parameters to the client as JSON: a set arrives as a list. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof java.util.Set ? new java.util.ArrayList<>((java.util.Set<?>) value) : value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Takes the given parameters in place of the ones it had. */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<>(customParams);
    }

    /** The number of the app the form is opened in. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    /** The form opens with rights already checked; the stand-in checks none. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** A parameter for the client side of the form. */
    public void setClientParam(String key, Object value) {
    }

    public void setShowFullScreen(boolean showFullScreen) {
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    /** The app whose services the form calls: the form's app. */
    public String getServiceAppId() {
        return getAppId();
    }

    /** The app whose rights are checked: the form's app. */
    public String getCheckRightAppId() {
        return getAppId();
    }

    public String getFormName() {
        return getCaption();
    }

    /** Whom to tell when the form closes. */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The page id of the top form in the chain of parents. */
    public String getRootPageId() {
        host.FormView parent = host.FormView.find(getParentPageId());
        return parent == null ? getPageId() : parent.getFormShowParameter().getRootPageId();
    }
}
