/* Stand-in of the host platform: an open form with its plug-ins, controls and data model, in memory. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IBillView {
    private static int pages;
    private final DataModel model;
    private final Store store;
    private final FormShowParameter showParameter;
    private final FormView parent;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    /** What the user is shown (messages, confirms, forms opened, titles, closing), in order; shared with child forms. */
    private final List<String> shown;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private BillOperationStatus billStatus;
    private String title;

    /** A new record of the entity, with an edit control for each of its fields. */
    public FormView(DynamicObjectType type, Store store) {
        this(type, store, new BillShowParameter(), null);
    }

    /** A form opened with that show parameter; a child form's parent is the form that showed it. */
    public FormView(DynamicObjectType type, Store store, FormShowParameter showParameter, FormView parent) {
        model = new DataModel(new DynamicObject(type), store, this);
        this.store = store;
        this.showParameter = showParameter;
        this.parent = parent;
        this.shown = parent == null ? new ArrayList<>() : parent.shown;
        if (showParameter.getFormId() == null) {
            showParameter.setFormId(type.getName());
        }
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(showParameter.getFormId() + "#" + ++pages);
        }
        if (showParameter instanceof BillShowParameter) {
            billStatus = ((BillShowParameter) showParameter).getBillStatus();
        }
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            controls.put(key, property instanceof BasedataProp ? new BasedataEdit(key) : new Control(key));
        }
    }

    /**
     * Creates the plug-ins by class name and gives them this view; preOpenForm may refuse the open. Then the
     * opening events: the record of the show parameter's key is loaded (else a new one made) and bound.
     */
    public void open(List<String> pluginClasses) throws ReflectiveOperationException {
        for (String className : pluginClasses) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, showParameter);
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            closed = true;
            shown.add("open refused: " + preOpen.getCancelMessage());
            return;
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.beforeCheckDataPermission(new BeforeDoCheckDataPermissionArgs(this)));
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject stored = pkId == null ? null : store.get(getEntityId(), pkId);
        if (stored != null) {
            model.load(stored);
            plugins.forEach(plugin -> plugin.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        bindData();
    }

    private void bindData() {
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    void propertyChanged(IDataEntityProperty property) {
        plugins.forEach(plugin -> plugin.propertyChanged(new PropertyChangedArgs(model, property)));
    }

    /** The user opens the F7 of a base data field: the plug-ins set up the selection list. */
    public ListShowParameter showF7(String key) {
        IDataEntityProperty property = model.getDataEntity().getDynamicObjectType().getProperty(key);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCaption(property.getDisplayName().getLocaleValue());
        BasedataEdit edit = getControl(key);
        edit.fireBeforeF7Select(new BeforeF7SelectEvent(edit, property, showParameter));
        return showParameter;
    }

    /**
     * The user runs an operation: beforeDoOperation may cancel it; the generic keys act on the record and the
     * store (save, submit, unsubmit, audit, unaudit, delete, new); then afterDoOperation with the result.
     */
    public void invokeOperation(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        String status = ((BillEntityType) model.getDataEntityType()).getBillStatus();
        String newStatus = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A").get(key);
        if (newStatus != null && status != null) {
            model.getDataEntity().set(status, newStatus);
        }
        if ("save".equals(key) || newStatus != null) {
            model.save();
        } else if ("delete".equals(key)) {
            store.remove(getEntityId(), model.getValue("id"));
            List<DynamicObject> rest = store.query(getEntityId(), null);
            if (rest.isEmpty()) {
                model.createNewData();
            } else {
                model.load(rest.get(0));
            }
        } else if ("new".equals(key)) {
            model.createNewData();
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        shown.add("operation " + key + " done");
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, new OperationResult());
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        if ("delete".equals(key) || "new".equals(key)) {
            bindData();
        }
    }

    /** The user answers the open confirm with that button. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        ((AbstractFormPlugin) listener.getPlugin())
                .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public List<String> getShown() {
        return shown;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormView getParent() {
        return parent;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control of that key; a key the form does not hold gets a plain control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, Control::new);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controls.computeIfAbsent(key, Control::new).setVisible(visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            controls.computeIfAbsent(key, Control::new).setEnable(enable);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /** The stand-in keeps the one show parameter object, so it is always current. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    /** The top form of the chain of parents. */
    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot("root");
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title.getLocaleValue();
        shown.add("title: " + this.title);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        shown.add("control " + key + " metadata: " + metadata);
    }

    @Override
    public void sendFormAction(IFormView view) {
        for (Control control : ((FormView) view).controls.values()) {
            if (control instanceof Tab) {
                ((Tab) control).getTabNames().forEach((pageId, name) -> shown.add("tab " + pageId + ": " + name));
            }
        }
    }

    @Override
    public void showMessage(String message) {
        shown.add("message: " + message);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirm = listener;
        shown.add("confirm: " + msg.replace(System.lineSeparator(), " ") + " | " + detail.replaceAll("\\R", " / ")
                + " | buttons " + btnNameMaps.values());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        shown.add("form shown: " + parameter.getFormId() + " '" + (parameter.getCaption() == null ? "" : parameter.getCaption())
                + "' " + parameter.getOpenStyle().getShowType() + " status " + parameter.getStatus()
                + (parameter instanceof BillShowParameter ? " pk " + ((BillShowParameter) parameter).getPkId() : ""));
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
        shown.add("returned to parent: " + returnData);
    }

    /** beforeClosed may cancel; else the form closes and the parent's plug-in gets the close callback. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(event));
        if (event.isCancel() || closed) {
            return;
        }
        closed = true;
        shown.add("closed " + getPageId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
