/*
 * Builds a read-only preview grid at runtime from two custom parameters: "fieldList" (maps with
 * "id" and "name", one per column) and "values" (maps keyed by field id, one per row).
 * getEntityType extends a copy of the entity type with an "entryentity" collection holding one
 * text property per field. loadCustomControlMetas and beforeBindData put the matching grid layout
 * into panel "flexpanelap". onGetControl supplies the runtime grid with one text column per field.
 * createNewData makes an empty data entity of the extended type, and beforeBindData then fills its
 * rows. Every part keys columns by the same field id, so properties, layout and controls line up.
 */
package kd.hr.hbp.formplugin.web.labelandreport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class DataPreviewPlugin extends AbstractFormPlugin {

    /**
     * Existing panel in the form layout that receives the generated grid.
     */
    private static final String FLEX_PANEL = "flexpanelap";
    /**
     * Key of the generated wrapper panel; only its child items are used, never the panel itself.
     */
    private static final String FLEX_PANEL1 = "flexpanelap1";
    /**
     * Shared key of the entry property, entry entity, layout and grid control; all of them must
     * use the same value.
     */
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The parameters are cast without checks, and each field map is expected to carry "id" and
        // "name".
        Map<String, Object> customParams =((FormShowParameter) e.getSource()).getCustomParams();
        List<Map<String,String>> valueList = (List<Map<String,String>>) customParams.get("values");
        List<Map<String,String>> fieldList = (List<Map<String,String>>) customParams.get("fieldList");
        FlexPanelAp headAp = createDynamicPanel(fieldList,valueList);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", FLEX_PANEL);
        // Only the wrapper's items are sent, under the id "flexpanelap", so the grid lands inside
        // the existing panel instead of in a new "flexpanelap1".
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Properties are added to the clone, and the clone becomes the form's entity type. A
            // failed clone is rethrown as KDException with code "DataPreviewPlugin_01".
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("DataPreviewPlugin_01", exp.getMessage()));
        }

        registerDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only the entry key gets a hand-built control; every other key keeps what the superclass
        // provided.
        if (key.equals(ENTRY)){
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            List<Map<String,String>> fieldList = (List<Map<String,String>>) customParams.get("fieldList");
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setKey(ENTRY);
            entryGrid.setView(this.getView());
            entryGrid.setModel(this.getModel());
            entryGrid.setEntryKey(ENTRY);
            entryGrid.setSplitPage(true);
            entryGrid.setPageType("nicety");
            entryGrid.setToolbarLocation("1");
            // Each column's key is the field id, the same name given to its TextProp, so the grid
            // binds each column to its registered property.
            fieldList.forEach(fieldMap -> {
                TextEdit textEdit = new TextEdit();
                textEdit.setKey(fieldMap.get("id"));
                textEdit.setView(this.getView());
                textEdit.setModel(this.getModel());
                textEdit.setCaption(new LocaleString(fieldMap.get("name")));
                entryGrid.getItems().add(textEdit);
            });
            e.setControl(entryGrid);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        // The model's entity type is the extended one from getEntityType, so this object already
        // holds an empty "entryentity" collection.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        e.setDataEntity(dataEntity);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<Map<String,String>> fieldList = (List<Map<String,String>>) customParams.get("fieldList");
        List<Map<String,String>> valueList = (List<Map<String,String>>) customParams.get("values");
        FlexPanelAp dynamicPanel = createDynamicPanel(fieldList,valueList);
        Container myFldPanel = (Container)this.getView().getControl(FLEX_PANEL);
        // The generated runtime controls join the existing panel and are then indexed, so the view
        // can look them up by key.
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        getView().createControlIndex(myFldPanel.getItems());

        // Rows are filled after the controls are in place.
        initDataEntry(valueList);

    }

    private void initDataEntry(List<Map<String,String>> valueList){
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity(true).getDynamicObjectCollection(ENTRY);
        DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        valueList.forEach(valueMap->{
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            valueMap.forEach((key, value) -> {
                // Keys with no registered property are dropped. For example, with fields "a" and
                // "b", the row {"a":"1","x":"2"} sets only "a", and "b" stays unset.
                if (properties.containsKey(key)){
                    dynamicObject.set(key,value);
                }
            });
        });

        // Refreshes the grid so the rows just added are displayed.
        getView().updateView(ENTRY);
    }

    private void registerDynamicProps(MainEntityType newMainType) {
        DataEntityPropertyCollection propertyCollection = newMainType.getProperties();
        // 将分录及其字段动态注册到model
        EntryProp entryPropNew = new EntryProp();
        entryPropNew.setName(ENTRY);
        // The entry is flagged dbIgnore, and so is each field property below.
        entryPropNew.setDbIgnore(true);
        EntryType itemType = new EntryType();
        itemType.setName(ENTRY);
        itemType.setExtendName(ENTRY);
        entryPropNew.setItemType(itemType);

        // Field properties go into the entry's item type, one TextProp per field, named by "id"
        // and captioned by "name".
        DataEntityPropertyCollection itemPropertyCollection = entryPropNew.getDynamicCollectionItemPropertyType().getProperties();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<Map<String,String>> fieldList = (List<Map<String,String>>) customParams.get("fieldList");

        fieldList.forEach(fieldMap -> {
            TextProp textProp = new TextProp();
            textProp.setName(fieldMap.get("id"));
            textProp.setDisplayName(new LocaleString(fieldMap.get("name")));
            textProp.setDbIgnore(true);
            itemPropertyCollection.add(textProp);
        });

        propertyCollection.add(entryPropNew);
    }

    private FlexPanelAp createDynamicPanel(List<Map<String,String>> fieldList, List<Map<String,String>> valueList) {
        // The panel lays out its children in a column, stretched to its width, and holds only the
        // entry.
        FlexPanelAp createPanelAp = new FlexPanelAp();
        createPanelAp.setKey(FLEX_PANEL1);
        createPanelAp.setName(new LocaleString(FLEX_PANEL1));
        createPanelAp.setDirection("column");
        createPanelAp.setAlignItems("stretch");

        EntryAp entryAp = createEntry(fieldList,valueList);
        createPanelAp.getItems().add(entryAp);
        return createPanelAp;
    }

    /**
     * Builds the grid layout: one text column per field, a sequence column, and a fixed size of
     * 780px by 380px. The paging and toolbar settings match those given to the runtime grid in
     * onGetControl.
     */
    private EntryAp createEntry(List<Map<String,String>> fieldList, List<Map<String,String>> valueList) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId(ENTRY);
        entryAp.setKey(ENTRY);
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setKey(ENTRY);
        entryEntity.setId(ENTRY);
        entryEntity.setName(new LocaleString(ENTRY));
        entryAp.setEntry(entryEntity);
        fieldList.forEach(fieldMap -> {
            EntryFieldAp entryFieldAp = createEntryField(fieldMap.get("id"), fieldMap.get("name"));
            entryAp.getItems().add(entryFieldAp);
        });
        entryAp.setShowSeq(true);
        entryAp.setPageType("nicety");
        entryAp.setToolbarLocation("1");
        entryAp.setWidth(new LocaleString("780px"));
        entryAp.setHeight(new LocaleString("380px"));

        return entryAp;
    }

    /**
     * The layout item and its text field both take the field id as id and key, so they match the
     * TextProp and TextEdit registered under that id.
     */
    private EntryFieldAp createEntryField(String id, String name) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setId(id);
        entryFieldAp.setKey(id);
        entryFieldAp.setName(new LocaleString(name));
        TextField textField = new TextField();
        textField.setId(id);
        textField.setKey(id);
        textField.setName(new LocaleString(name));
        entryFieldAp.setField(textField);
        return entryFieldAp;
    }

}
