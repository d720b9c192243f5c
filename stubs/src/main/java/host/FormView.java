/* Stand-in of the host platform: an open form with its plug-ins, controls and data model, in memory. */
package host;

import kd.bos.bill.OperationStatus;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.base.AbstractBasedataController;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.Toolbar;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;

public class FormView extends kd.bos.mvc.form.FormView implements kd.bos.form.IClientViewProxy, IBillView {
    /** The bill status each standard status operation sets; the enable value of enable and disable. */
    protected static final Map<String, String> STATUSES = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A");
    protected static final Map<String, String> ENABLES = Map.of("enable", "1", "disable", "0");

    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static String lastDownload;
    protected final Store store;
    private final DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private FormShowParameter formShowParameter;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private FormOperate lastOperate;
    private final List<String> messages = new ArrayList<>();
    /** What the user was shown in dialogs and tabs (messages, confirms, titles, data returned, forms closed), in order. */
    private static final List<String> SHOWN = new ArrayList<>();
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private boolean closed;
    private boolean rebind;
    private BillOperationStatus billStatus;
    private String title;

    /** A new record of the entity, with an edit control for each of its fields. */
    public FormView(DynamicObjectType type, Store store) {
        this(type, store, new BillShowParameter());
    }

    /** The same, opened with the given show parameter; the view gets a new page id. */
    protected FormView(DynamicObjectType type, Store store, FormShowParameter formShowParameter) {
        this.store = store;
        this.formShowParameter = formShowParameter;
        formShowParameter.setFormId(type.getName());
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId("page" + (PAGES.size() + 1));
        }
        PAGES.put(formShowParameter.getPageId(), this);
        model = new DataModel(new DynamicObject(type), store, this);
        if (formShowParameter instanceof BillShowParameter) {
            billStatus = ((BillShowParameter) formShowParameter).getBillStatus();
        }
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            controls.put(key, property instanceof BasedataProp ? new BasedataEdit(key)
                    : property instanceof kd.bos.entity.property.DateProp ? new kd.bos.form.field.DateEdit(key) : new Control(key));
            controls.get(key).setView(this);
        }
        MetadataDao.getToolbars(type.getName()).forEach((key, items) -> {
            Toolbar toolbar = new Toolbar(key);
            items.forEach(item -> toolbar.getItems().add(new Control(item)));
            controls.put(key, toolbar);
        });
        MetadataDao.getAttachmentPanels(type.getName()).forEach(key -> controls.put(key, new AttachmentPanel(key)));
        controls.values().stream().filter(AttachmentPanel.class::isInstance).forEach(panel -> panel.setView(this));
    }

    /** A control the layout has beside the fields, of a host control class (TreeView, Html, CustomControl, ...). */
    public void declareControl(String key, String kind) throws ReflectiveOperationException {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.ext.form.control.", "kd.bos.form.container.", "kd.bos.list.",
            "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.workflow.component.", "kd.bos.ext.hr.metadata.edit.",
            "kd.bos.ext.hr.datagrade.control."}) {
            try {
                Control control = (Control) Class.forName(pkg + kind).getConstructor(String.class).newInstance(key);
                control.setView(this);
                controls.put(key, control);
                return;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(kind);
    }

    /**
     * The user clicks a control: the plug-ins listening to it get click(). A control made at run time is first asked
     * of the plug-ins (onGetControl); a label they give tells its own click listeners.
     */
    public void click(String key) {
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        plugins.forEach(plugin -> plugin.onGetControl(args));
        Control control = args.getControl() != null ? args.getControl() : controls.computeIfAbsent(key, kd.bos.form.control.Button::new);
        if (control instanceof Label) {
            ((Label) control).fireClick();
        } else if (control instanceof kd.bos.form.control.Button) {
            ((kd.bos.form.control.Button) control).fireClick();
        }
        plugins.stream().filter(plugin -> plugin.isClickListener(key)).forEach(plugin -> plugin.click(new EventObject(control)));
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            control.setView(this);
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String eventName, String args) {
        plugins.forEach(plugin -> plugin.customEvent(new kd.bos.form.events.CustomEventArgs(controls.computeIfAbsent(key, Control::new), key, eventName, args)));
    }

    /** The user clicks a toolbar item: beforeItemClick may cancel it, else its operation runs. */
    public OperationResult clickToolbarItem(String operateKey) {
        return clickToolbarItem(operateKey, operateKey);
    }

    /** The same for an item whose key is not its operation's key. */
    public OperationResult clickToolbarItem(String itemKey, String operateKey) {
        kd.bos.form.control.events.BeforeItemClickEvent event = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operateKey);
        plugins.forEach(plugin -> plugin.beforeItemClick(event));
        if (!event.isCancel()) {
            plugins.forEach(plugin -> plugin.itemClick(new kd.bos.form.control.events.ItemClickEvent(this, itemKey, operateKey)));
        }
        return event.isCancel() ? new OperationResult(false, "cancelled") : invokeOperation(operateKey);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Object shown = args.length == 1 ? args[0] : args;
        if (shown instanceof Map) {
            shown = new LinkedHashMap<>((Map<?, ?>) shown);
            ((Map<?, ?>) shown).remove("date");
        }
        messages.add(key + "." + methodName + " " + com.alibaba.fastjson.JSON.toJSONString(shown));
        if ("removeAttachment".equals(methodName)) {
            ((AttachmentPanel) controls.get(key)).getAttachmentData().removeIf(file -> file.get("uid").equals(((Map<?, ?>) args[0]).get("uid")));
        }
    }

    @Override
    public void addAction(String action, Object param) {
        messages.add("action " + action + " " + com.alibaba.fastjson.JSON.toJSONString(param));
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        messages.add(key + "." + property + " = " + value);
    }

    @Override
    public void removeInvokeControlMethod(String key, String methodName) {
        messages.add(key + "." + methodName + " not called");
    }

    @Override
    public String getEntityId() {
        return model.getDataEntity().getDynamicObjectType().getName();
    }


    /**
     * Creates the plug-ins by class name and gives them this view; preOpenForm may refuse the open. Then the opening
     * events: the record of the show parameter's key is loaded (else a new one made) and bound.
     */
    public void open(List<String> pluginClasses) throws ReflectiveOperationException {
        for (String className : pluginClasses) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, formShowParameter);
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            closed = true;
            SHOWN.add("open refused: " + preOpen.getCancelMessage());
            return;
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs entityType = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        plugins.forEach(plugin -> plugin.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            model.setEntityType(entityType.getNewEntityType());
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(formShowParameter);
        plugins.forEach(plugin -> plugin.loadCustomControlMetas(metas));
        applyMetas(metas.getItems());
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.beforeCheckDataPermission(new BeforeDoCheckDataPermissionArgs(this)));
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        Object pkId = formShowParameter instanceof BillShowParameter ? ((BillShowParameter) formShowParameter).getPkId() : null;
        DynamicObject stored = pkId == null ? null : store.get(getEntityId(), pkId);
        if (stored != null) {
            model.load(stored);
            controls.values().stream().filter(AttachmentPanel.class::isInstance)
                    .forEach(panel -> ((AttachmentPanel) panel).bindData(kd.bos.servicehelper.AttachmentServiceHelper.getAttachments(getEntityId(), pkId, panel.getKey())));
            plugins.forEach(plugin -> plugin.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            kd.bos.entity.datamodel.events.BizDataEventArgs bizData = new kd.bos.entity.datamodel.events.BizDataEventArgs();
            plugins.forEach(plugin -> plugin.createNewData(bizData));
            if (bizData.getDataEntity() != null) {
                model.setDataEntity(bizData.getDataEntity());
            }
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        bindData();
    }

    /** Binds the form; a list control on it loads its rows (its set-filter listeners run) before afterBindData. */
    private void bindData() {
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
        controls.values().stream().filter(kd.bos.list.BillList.class::isInstance).forEach(list -> ((kd.bos.list.BillList) list).getRows());
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** Layout changes from loadCustomControlMetas: "vi" 0 hides the control of that "id", "items" nest (a panel). */
    @SuppressWarnings("unchecked")
    private void applyMetas(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            Control control = controls.computeIfAbsent((String) item.get("id"), key -> item.containsKey("items") ? new Container(key) : new Control(key));
            if (item.containsKey("vi")) {
                control.setVisible(!Integer.valueOf(0).equals(item.get("vi")));
            }
            applyMetas((List<Map<String, Object>>) item.getOrDefault("items", List.of()));
        }
    }

    /** A row was added to an entry: the plug-ins' afterAddRow. */
    void afterAddRow(String entryKey, int rowIndex) {
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                (kd.bos.entity.property.EntryProp) model.getProperty(entryKey), new RowDataEntity[] {new RowDataEntity(rowIndex, model.getEntryEntity(entryKey).get(rowIndex))});
        plugins.forEach(plugin -> plugin.afterAddRow(args));
    }

    /** The user deletes a row of an entry; the plug-ins' beforeDeleteRow may cancel. */
    public boolean deleteEntryRow(String entryKey, int rowIndex) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs args = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                (kd.bos.entity.property.EntryProp) model.getProperty(entryKey), new int[] {rowIndex});
        plugins.forEach(plugin -> plugin.beforeDeleteRow(args));
        if (!args.isCancel()) {
            model.deleteEntryRow(entryKey, rowIndex);
        }
        return !args.isCancel();
    }

    private final Map<String, Boolean> rowEnabled = new LinkedHashMap<>();

    /** Enables or locks fields of one entry row. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            rowEnabled.put(key + "@" + rowIndex, enable);
        }
    }

    /** The fields locked in that entry row. */
    public List<String> lockedInRow(int rowIndex) {
        List<String> locked = new ArrayList<>();
        rowEnabled.forEach((key, enable) -> {
            if (!enable && key.endsWith("@" + rowIndex)) {
                locked.add(key.substring(0, key.lastIndexOf('@')));
            }
        });
        return locked;
    }

    void propertyChanged(IDataEntityProperty property, ChangeData change) {
        plugins.forEach(plugin -> plugin.propertyChanged(new PropertyChangedArgs(model, property, change)));
    }

    /**
     * The platform makes a page's plug-ins anew for each request of the page (only the view, model, controls and caches
     * stay): the old ones and the listeners they registered are dropped, the new ones are initialized and register
     * theirs. This does so for the open page and the pages it was opened from.
     */
    public void renewPlugins() throws ReflectiveOperationException {
        for (int i = 0; i < plugins.size(); i++) {
            AbstractFormPlugin plugin = plugins.get(i).getClass().getConstructor().newInstance();
            plugin.setView(this);
            plugins.set(i, plugin);
        }
        for (Control control : controls.values()) {
            for (Class<?> type = control.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(field.getType()) && field.getName().toLowerCase().endsWith("listeners")) {
                        field.setAccessible(true);
                        if (field.get(control) != null) {
                            ((List<?>) field.get(control)).clear();
                        }
                    }
                }
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        FormView parent = PAGES.get(formShowParameter.getParentPageId());
        if (parent != null) {
            parent.renewPlugins();
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The forms this view asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    /** The open view of that page id. */
    public static FormView find(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, new LinkedHashMap<>(metadata));
    }

    /** The last metadata update of each control, by control key. */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (PAGES.size() + 1) + "." + shownForms.size());
        }
        shownForms.add(parameter);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "refresh".equals(operateKey) ? new kd.bos.form.operate.formop.Refresh(operateKey) : new FormOperate(operateKey);
        operate.setOption(option);
        operate.setPermissionEntityId(getEntityId());
        lastOperate = operate;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (this instanceof IListView) {
            before.getListSelectedData().addAll(((IListView) this).getSelectedRows());
        }
        OperationResult result;
        try {
            plugins.forEach(plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                return new OperationResult(false, "cancelled");
            }
            result = execute(operate);
            plugins.forEach(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        } catch (kd.bos.exception.KDBizException e) {
            // A plug-in's own business exception in the operation's events: the platform shows its message as an error,
            // the pages stay open.
            showErrorNotification(e.getMessage());
            return new OperationResult(false, e.getMessage());
        }
        if (rebind) {
            rebind = false;
            bindData();
        }
        return result;
    }

    /** The operation run last, with the parameters the plug-ins gave it. */
    public FormOperate getLastOperate() {
        return lastOperate;
    }

    /**
     * An operation that asks for a permission item: first the plug-ins check the data permission on the records it
     * works on (they may cancel it with a message), then it runs. The operation knows the app the view is open in.
     */
    public OperationResult invokeOperation(String operateKey, String permItemId) {
        FormOperate operate = "modify".equals(operateKey) ? new Modify(operateKey) : new FormOperate(operateKey);
        operate.setView(this);
        operate.setEntityId(model.getDataEntity().getDynamicObjectType().getName());
        operate.setPermissionItemId(permItemId);
        AppInfo app = AppMetadataCache.getAppInfo(formShowParameter.getAppId());
        if (app != null) {
            operate.getOption().setVariableValue("currbizappid", app.getId());
        }
        BeforeDoCheckDataPermissionArgs args = new BeforeDoCheckDataPermissionArgs(operate);
        prepareDataPermissionCheck(operate, args);
        plugins.forEach(plugin -> plugin.beforeCheckDataPermission(args));
        return args.isCancel() ? new OperationResult(false, args.getCancelMessage()) : invokeOperation(operateKey);
    }

    /** A view kind tells which records the operation works on. */
    protected void prepareDataPermissionCheck(FormOperate operate, BeforeDoCheckDataPermissionArgs args) {
    }

    /**
     * Runs the operation on the record and the store; a view kind supports its own operations. A form runs save,
     * submit (status B), unsubmit and unaudit (A), audit (C), enable and disable (enable "1"/"0", see setEnable), delete
     * (then shows the entity's first record left, or a new one), refresh (loads the stored record again), new, and
     * saveandnew (a save, then a new record); another key leaves the store as it is.
     */
    protected OperationResult execute(FormOperate operate) {
        String key = operate.getOperateKey();
        if ("his_disable".equals(key)) {
            return HisDisableOperation.run(this, operate);
        }
        String failure = runOperationServices(getEntityId(), operate, model.getDataEntity());
        if (failure != null) {
            return new OperationResult(false, failure);
        }
        String status = model.getDataEntityType() instanceof BillEntityType ? ((BillEntityType) model.getDataEntityType()).getBillStatus() : null;
        String newStatus = STATUSES.get(key);
        if (newStatus != null && status != null) {
            model.getDataEntity().set(status, newStatus);
        }
        if ("save".equals(key) || "saveandnew".equals(key) || newStatus != null) {
            model.save();
        } else if (ENABLES.containsKey(key)) {
            model.getDataEntity().set("enable", ENABLES.get(key));
            setEnable(getEntityId(), model.getValue("id"), ENABLES.get(key));
        } else if ("delete".equals(key)) {
            store.delete(getEntityId(), model.getValue("id"));
            List<DynamicObject> rest = store.query(getEntityId(), List.of());
            if (rest.isEmpty()) {
                model.createNewData();
            } else {
                model.load(rest.get(0));
            }
            rebind = true;
        } else if ("refresh".equals(key) && store.get(getEntityId(), model.getValue("id")) != null) {
            model.load(store.get(getEntityId(), model.getValue("id")));
            rebind = true;
        } else if (key.endsWith("deleteentry")) {
            controls.values().stream().filter(control -> control instanceof EntryGrid && ((EntryGrid) control).getSelectRows().length > 0)
                .forEach(grid -> {
                    model.deleteEntryRows(grid.getKey(), ((EntryGrid) grid).getSelectRows());
                    ((EntryGrid) grid).selectRows();
                });
        }
        if ("new".equals(key) || "saveandnew".equals(key)) {
            model.createNewData();
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(this)));
            rebind = true;
        }
        return new OperationResult(true, null);
    }

    /** Runs the operation service plug-ins bound to the entity's operation on the records: the message of one that fails, else null. */
    protected String runOperationServices(String entity, FormOperate operate, DynamicObject... records) {
        for (String pluginClass : store.operationServices(entity, operate.getOperateKey())) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(pluginClass).getConstructor().newInstance();
                plugin.setOption(operate.getOption());
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operate.getOperateKey(), records));
            } catch (RuntimeException e) {
                return e.getMessage();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** The stored record gets enable "1" or "0", and so does the version it mirrors (its sourcevid), where it has one. */
    protected void setEnable(String entity, Object id, String enable) {
        DynamicObject record = store.get(entity, id);
        if (record == null) {
            return;
        }
        record.set("enable", enable);
        DynamicObject version = record.get("sourcevid") == null ? null : store.get(entity, record.get("sourcevid"));
        if (version != null) {
            version.set("enable", enable);
        }
    }

    /** The notifications and messages shown so far ("tip: ...", "error: ...", "success: ..."). */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The user opens the F7 of a base data field: the plug-ins set up the selection list, an entity under a control
     * strategy lists what the current org may use, then the base data's controller (where one is registered) adds its
     * core conditions.
     */
    public ListShowParameter showF7(String key) {
        return showF7(key, new ListShowParameter());
    }

    /** The same, for a list opened with conditions given already (as a calling form sets them). */
    public ListShowParameter showF7(String key, ListShowParameter showParameter) {
        IDataEntityProperty property = model.getProperty(key);
        showParameter.setCaption(property.getDisplayName().getLocaleValue());
        String entity = ((BasedataProp) property).getBaseEntityId();
        showParameter.setBillFormId(entity);
        showParameter.setLookUp(true);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent f7Event = new BeforeF7SelectEvent(edit, property, showParameter);
        edit.fireBeforeF7Select(f7Event);
        if (f7Event.getCustomQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(f7Event.getCustomQFilters());
        }
        if (kd.bos.servicehelper.basedata.BaseDataServiceHelper.checkBaseDataCtrl(entity)) {
            showParameter.getListFilterParameter().getQFilters().add(kd.bos.servicehelper.basedata.BaseDataServiceHelper
                    .getBaseDataFilter(entity, kd.bos.context.RequestContext.get().getOrgId()));
        }
        AbstractBasedataController controller = store.controller(entity);
        if (controller != null) {
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(edit, showParameter);
            controller.buildBaseDataCoreFilter(event);
            showParameter.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        }
        return showParameter;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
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

    /** The user answers the open confirm with that button. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        ((AbstractFormPlugin) plugin(listener.getPlugin()))
                .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** The plug-in now serving this page for a callback that names one by its name or by an instance made for an earlier
     * request; a callback object that is not one of the page's plug-ins is itself. */
    Object plugin(Object callBackPlugin) {
        return plugins.stream().filter(plugin -> plugin.getPluginName().equals(callBackPlugin) || plugin.getClass() == callBackPlugin.getClass())
                .<Object>map(plugin -> plugin).findFirst().orElse(callBackPlugin instanceof String ? null : callBackPlugin);
    }

    /** What the user was shown, in order. */
    public static List<String> shown() {
        return SHOWN;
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

    /** The stand-in keeps the one show parameter object, so it is always current. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** The form this one was opened from. */
    @Override
    public IFormView getParentView() {
        return getViewNoPlugin(formShowParameter.getParentPageId());
    }

    /** The top form of the chain of parents. */
    @Override
    public IFormView getMainView() {
        IFormView parent = getViewNoPlugin(formShowParameter.getParentPageId());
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
        SHOWN.add("title: " + this.title);
    }

    @Override
    public void sendFormAction(IFormView view) {
        for (Control control : ((FormView) view).controls.values()) {
            if (control instanceof Tab) {
                ((Tab) control).getTabNames().forEach((pageId, name) -> SHOWN.add("tab of " + pageId + ": " + name));
            }
        }
    }

    @Override
    public void showMessage(String message) {
        SHOWN.add("message: " + message);
    }


    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, "", options, ConfirmTypes.Default, listener, Map.of());
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirm = listener;
        SHOWN.add("confirm: " + msg.replaceAll("\\R", " ") + " | " + detail.replaceAll("\\R+", " / ")
                + " | buttons " + btnNameMaps.values());
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
        SHOWN.add("returned to parent: " + (returnData instanceof kd.bos.dataentity.entity.DynamicObjectCollection ? "rows "
                + ((List<?>) returnData).stream().map(row -> String.valueOf(((DynamicObject) row).getPkValue())).toList() : com.alibaba.fastjson.JSON.toJSONString(returnData)));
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
        SHOWN.add("closed " + getEntityId());
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        IFormView parent = getViewNoPlugin(formShowParameter.getParentPageId());
        Object plugin = callBack == null ? null : parent == null ? callBack.getPlugin() : ((FormView) parent).plugin(callBack.getPlugin());
        if (parent != null && plugin != null) {
            ((AbstractFormPlugin) plugin)
                    .closedCallBack(new ClosedCallBackEvent(parent instanceof kd.bos.list.IListView ? new kd.bos.mvc.list.ListController(parent) : parent, callBack.getActionId(), returnData));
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

    /** Opens the view with this show parameter; it keeps the view's page id and parent where it has none. */
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setPageId(getPageId());
        if (formShowParameter.getParentPageId() == null) {
            formShowParameter.setParentPageId(this.formShowParameter.getParentPageId());
        }
        if (formShowParameter instanceof BillShowParameter) {
            billStatus = ((BillShowParameter) formShowParameter).getBillStatus();
        }
        this.formShowParameter = formShowParameter;
    }

    /** The form binds again: the bind events run (a list control on it loads its rows). */
    @Override
    public void updateView() {
        bindData();
    }

    /** An entry grid binds its rows again: its bind-data listeners run. */
    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            List<RowDataEntity> rows = new ArrayList<>();
            model.getEntryEntity(key).forEach(row -> rows.add(new RowDataEntity(rows.size(), row)));
            EntryGridBindDataEvent event = new EntryGridBindDataEvent(controls.get(key), rows);
            ((EntryGrid) controls.get(key)).getBindDataListeners().forEach(listener -> listener.entryGridBindData(event));
        }
    }

    @Override
    public void download(String url) {
        messages.add("download: " + url);
        lastDownload = url;
    }

    /** The url a form downloaded last, a closed one's too. */
    public static String lastDownload() {
        return lastDownload;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) (type == IPageCache.class ? getPageCache() : this);
    }

    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, confirmTypes, listener, Map.of());
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        showMessage(message + ": " + detail);
    }
}
