/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;

/** A form plug-in: the platform creates it by class name, gives it its view and calls its events. */
public class AbstractFormPlugin implements ClickListener, IFormPlugin {
    private IFormView view;
    private final java.util.Set<String> clickKeys = new java.util.HashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The plug-in's name: its class name, as a close callback names it. */
    public String getPluginName() {
        return getClass().getName();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }


    /** Before the form opens: a plug-in may cancel the open. */
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void initialize() {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    /** The form opens: plug-ins add their listeners to controls. */
    public void registerListener(EventObject e) {
    }

    public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) {
    }

    /** Rows of an entry are about to be deleted; a plug-in may cancel. */
    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    /** A toolbar item is clicked; a plug-in may cancel it. */
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    /** A toolbar item was clicked (its operation runs after). */
    public void itemClick(kd.bos.form.control.events.ItemClickEvent evt) {
    }

    /** The plug-in's click() is raised for these controls. */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(java.util.Arrays.asList(keys));
    }

    public boolean isClickListener(String key) {
        return clickKeys.contains(key);
    }

    @Override
    public void click(EventObject evt) {
    }

    /** The view asks for a control it does not hold; a plug-in may give it. */
    public void onGetControl(OnGetControlArgs e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void addItemClickListeners(String... keys) {
        addClickListeners(keys);
    }

    /** The form's entity type is loaded; a plug-in may hand a changed copy. */
    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** The form creates its new record; a plug-in may hand the record itself. */
    public void createNewData(kd.bos.entity.datamodel.events.BizDataEventArgs e) {
    }
}
