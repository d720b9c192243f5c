/*
 * Builds a form whose one entry grid gets its columns at runtime from a list of column maps stored
 * in the "hbp" app cache under "his_list_columns" plus the parent page id. loadCustomControlMetas
 * and beforeBindData each build the same EntryAp from that list: the first sends its column
 * metadata to the client and the second adds its runtime field controls to the grid. getEntityType
 * registers a matching unsaved property per column on a clone of the entity type, and
 * createNewData seeds one empty row. View and model line up only because both read the same cached
 * list and skip the same entries.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description F7动态表单
 */
public class HisF7FoldFormEdit extends AbstractBasePlugIn implements HisLineTimeTplConstants {
    /**
     * Used as the grid control key, as the EntryType name looked up in registDynamicProps and as
     * the row collection name in createNewData, so all three must match the form's entry entity.
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs event) {
        super.loadCustomControlMetas(event);
        //动态生成分录实体
        EntryAp entryAp = createDynamicEntryAp(((FormShowParameter) event.getSource()).getParentPageId());
        //分录实体注册到表单
        Map<String, Object> mapEntry = new HashMap<>();
        // The id ties these columns to the existing entry grid control on the form.
        mapEntry.put("id", KEY_ENTRY_ENTITY);
        //通过entryAp创建控件metadata
        mapEntry.put("columns",entryAp.createControl().get("columns"));
        event.getItems().add(mapEntry);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // With no parent view, setNewEntityType is never called and the form keeps the standard
        // entity type with no dynamic properties.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }

        //获取标准实体元数据
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            //克隆标准实体元数据，注册新属性
            newMainType = (MainEntityType) oldMainType.clone();

        } catch (CloneNotSupportedException exp) {
            // A failed clone stops the form from loading by turning into a KDException.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        //令动态属性生效
        registDynamicProps(newMainType, parentView.getPageId());

        //把新实体元数据设置回事件对象，新的动态属性将生效
        e.setNewEntityType(newMainType);
    }

    public void createNewData(BizDataEventArgs e) {
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }

        // The model's entity type already holds the dynamic properties registered in
        // getEntityType, so the new row has a slot for each cached column.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());

        //创建分录行并赋值
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(KEY_ENTRY_ENTITY);

            // Exactly one blank row is added, so the grid opens with a single editable line.
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            rows.add(newRow);
        e.setDataEntity(dataEntity);
    }

    @Override
    public void beforeBindData(EventObject e) {
        //动态生成
        EntryAp dynamicEntryAp = createDynamicEntryAp(this.getView().getFormShowParameter().getParentPageId());

        //获取分录表格对象，在创建后才存在
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRY_ENTITY);
        //通过这种方式获得的动态分录的内部控件的view字段默认是空的，这将导致指定界面渲染器功能不可用
        //如果需要使用该功能，在将内部控件添加到表格控件items集合之前先给内部控件的view字段赋值
        List<Control> fieldEdits = (List<Control>) ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        // 给内部子控件的view字段赋值
        for (Control fieldEdit : fieldEdits) {
            // A new set of controls is built on each call, so every run of beforeBindData appends
            // them to the grid's items.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String fieldKey = e.getKey();
        // The entry key keeps its default control; any other key gets a new FieldEdit bound to the
        // entry, which covers dynamic fields with no design-time control.
        if(HRStringUtils.equals(fieldKey,KEY_ENTRY_ENTITY)){
            return;
        }
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(fieldKey);
        fieldEdit.setEntryKey(KEY_ENTRY_ENTITY);
        fieldEdit.setView(this.getView());
        e.setControl(fieldEdit);
    }

    /**
     * 动态生成分录EntryAp
     */
    private EntryAp createDynamicEntryAp(String parentPageId) {
        EntryAp entryAp = new EntryAp();
        //分录的key，和EntryType.name对应
        entryAp.setKey(KEY_ENTRY_ENTITY);

        List<Map<String, Object>> columnList = getParentAllColumn(parentPageId);
        columnList.forEach(column -> {
            String key =(String) column.get("fieldName");
            // Columns without a fieldName are skipped here and in registDynamicProps, so no
            // control is built without a matching property.
            if(HRStringUtils.isEmpty(key)) {
                return;
            }
            //子字段
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(key);//和field.id相同
            fieldAp.setKey(key);//和field.key相同
            fieldAp.setName(new LocaleString((String)column.get("caption")));
            // Changing one of these fields fires no update event.
            fieldAp.setFireUpdEvt(false);
            //详细字段内容
            TextField field = new TextField();
            // Every dynamic column becomes a plain TextField, with the same id and key as its
            // EntryFieldAp, whatever the type of the source column.
            field.setId(key);
            field.setKey(key);
            fieldAp.setField((Field) field);
            entryAp.getItems().add(fieldAp);
        });
        return entryAp;
    }

    /**
     * 实体注册动态属性方法
     */
    private void registDynamicProps(MainEntityType newMainType, String parentPageId) {
        // The cast assumes the cloned type holds an entry named by KEY_ENTRY_ENTITY.
        EntryType entryType =  (EntryType)newMainType.getAllEntities().get(KEY_ENTRY_ENTITY);
        List<Map<String, Object>> listColumns = getParentAllColumn(parentPageId);
        listColumns.forEach(column -> {
            String key = (String)column.get("fieldName");
            if(HRStringUtils.isEmpty(key)) {
                return;
            }
            FieldProp fieldProp = new FieldProp();
            fieldProp.setName(key);
            fieldProp.setDisplayName(new LocaleString((String)column.get("caption")));
            //不参与保存
            fieldProp.setDbIgnore(true);
            fieldProp.setAlias("");
            entryType.registerSimpleProperty(fieldProp);
        });
    }

    /**
     * The cache key is per parent page, so a parent page id "p1" reads "his_list_columnsp1"; each
     * element is expected to be a map with "fieldName" and "caption".
     */
    private List<Map<String, Object>> getParentAllColumn(String parentPageId) {
        IHRAppCache appCache = HRAppCache.get("hbp");
        return (List<Map<String, Object>>) appCache.get("his_list_columns" + parentPageId, List.class);
    }
}
