/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.orm.query.QFilter;

/** The edit control of a base data field, with its selection list (F7) and its drop-down look-up list. */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected List<BasedataFuzzySearchListener> fuzzySearchListeners;
    protected List<BeforeF7ViewDetailListener> beforeF7ViewDetailListeners;
    private boolean mustInput;
    private String displayProp;
    private String editSearchProp;
    private String layoutId;
    private String[] lock;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the F7: each listener may set the list's caption and filter. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
    }

    public void setModel(IDataModel model) {
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String[] getLock() {
        return lock;
    }

    public void setLock(String[] lock) {
        this.lock = lock;
    }

    public String getFieldKey() {
        return key;
    }

    public IDataModel getDataModel() {
        return getModel();
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public String getBaseEntityId() {
        return ((BasedataProp) getProperty()).getBaseEntityId();
    }

    public String getItemTypeName() {
        return getClass().getSimpleName();
    }

    protected BasedataEntityType getMainEntityType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    /** The drop-down shows number and name, 10 a page, and searches both. */
    protected FuzzySearch loadLookUpSetting(BasedataEntityType type) {
        return new FuzzySearch(10, Arrays.asList(new ShowColumn("number"), new ShowColumn("name")),
                Arrays.asList("number", "name"));
    }

    protected int getDisplayStyle() {
        return 0;
    }

    /** The stand-in's drop-down keeps its columns in the setting's order, so no field is moved. */
    protected void getFieldIndexMap(BasedataEntityType type, List<String> showFields, Map<String, Integer> fieldsIndexMap) {
    }

    protected boolean isEntryProperty(IDataEntityProperty property) {
        return property.getParent() instanceof EntryType;
    }

    protected String getEntryKey() {
        return getProperty().getParent().getName();
    }

    protected void setParamUseOrgId(FormShowParameter showParameter, BasedataProp property) {
    }

    /** The key of the record the field holds (header fields: row 0). */
    protected Object getPkId(int rowKey) {
        Object value = getModel().getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
    }

    /** The user types in the field: args hold the search text at 1 and the row offset at 3. */
    public void getLookUpList(List<Object> args) {
    }

    /** The user types a key into the field: the record of that key is set. */
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        getModel().setValue(key, pk);
    }

    /** The client sends a key typed into the field. */
    public void fireSetItemValueByID(Object pk) {
        setItemValueByID(pk, 0, new ArrayList<>());
    }

    /** The user asks to see the record the field holds. */
    public void viewDetail(Map<String, Object> param) {
    }
}
