/* Stand-in of the host platform: an open form with its plug-ins, controls and data model, in memory. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
    private final DataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<String> messages = new ArrayList<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> pageCache = new LinkedHashMap<>();

    /** A new record of the entity, with an edit control for each of its fields. */
    public FormView(DynamicObjectType type, Store store) {
        model = new DataModel(new DynamicObject(type), store, this);
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            controls.put(key, property instanceof BasedataProp ? new BasedataEdit(key) : new Control(key));
        }
    }

    /** Creates the plug-ins by class name, gives them this view and raises the opening events. */
    public void open(List<String> pluginClasses) throws ReflectiveOperationException {
        for (String className : pluginClasses) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
        plugins.forEach(plugin -> plugin.beforeCheckDataPermission(new BeforeDoCheckDataPermissionArgs(this)));
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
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

    /** Runs an operation: beforeDoOperation on the plug-ins (a cancel stops it), then save stores the record. */
    public boolean invokeOperation(String key) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key));
        plugins.forEach(plugin -> plugin.beforeDoOperation(args));
        if (!args.isCancel() && "save".equals(key)) {
            model.save();
        }
        return !args.isCancel();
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

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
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
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }
}
