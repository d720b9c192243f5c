/*
 * Keeps four cascading industry basedata fields consistent on an edit form. Changing one level
 * clears every level below it. The next level is enabled only when the changed level now holds a
 * value, and the levels further down are disabled. Picking levels two to four through F7 filters
 * the list by the name prefix of the level above. All field keys come from getIndustryMap, so a
 * subclass can override it to map the four levels to other field names.
 */
package kd.hr.hbp.formplugin.web.basicdata;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class IndustryAttrEditPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String FIRST_INDUSTRY = "firstindustry";
    private static final String SECOND_INDUSTRY = "secondindustry";
    private static final String THIRD_INDUSTRY = "thirdindustry";
    private static final String FOURTH_INDUSTRY = "fourthindustry";


    /**
     * Keys are the fixed level constants and values are the real field names; an override may
     * change the values, but every lookup uses these constant keys. The map is rebuilt on every
     * call.
     */
    protected Map<String,String> getIndustryMap(){
        Map<String,String> industryMap = Maps.newHashMapWithExpectedSize(4);
        industryMap.put(FIRST_INDUSTRY,FIRST_INDUSTRY);
        industryMap.put(SECOND_INDUSTRY,SECOND_INDUSTRY);
        industryMap.put(THIRD_INDUSTRY,THIRD_INDUSTRY);
        industryMap.put(FOURTH_INDUSTRY,FOURTH_INDUSTRY);
        return industryMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String propertyName = propertyChangedArgs.getProperty().getName();
        // For example, a change to the first level leaves the second cleared and enabled only if
        // the first has a value, and the third and fourth cleared and disabled; a change to the
        // fourth level does nothing here.
        if(HRStringUtils.equals(propertyName,getIndustryMap().get(FIRST_INDUSTRY))){
            setNextIndustryFieldInfo(getIndustryMap().get(FIRST_INDUSTRY),getIndustryMap().get(SECOND_INDUSTRY));
            setNullAndEnableForIndustryField(getIndustryMap().get(THIRD_INDUSTRY),Boolean.FALSE);
            setNullAndEnableForIndustryField(getIndustryMap().get(FOURTH_INDUSTRY),Boolean.FALSE);
        } else if(HRStringUtils.equals(propertyName,getIndustryMap().get(SECOND_INDUSTRY))){
            setNextIndustryFieldInfo(getIndustryMap().get(SECOND_INDUSTRY),getIndustryMap().get(THIRD_INDUSTRY));
            setNullAndEnableForIndustryField(getIndustryMap().get(FOURTH_INDUSTRY),Boolean.FALSE);
        } else if(HRStringUtils.equals(propertyName,getIndustryMap().get(THIRD_INDUSTRY))){
            setNextIndustryFieldInfo(getIndustryMap().get(THIRD_INDUSTRY),getIndustryMap().get(FOURTH_INDUSTRY));
        }
    }

    private void setNextIndustryFieldInfo(String currentIndustry,String nextIndustry) {
        // ObjectUtils.isEmpty treats a null reference as empty, so clearing the current level
        // disables the next one.
        DynamicObject industryDyn = (DynamicObject)getModel().getDataEntity().getDynamicObject(currentIndustry);
        if(ObjectUtils.isEmpty(industryDyn)){
            setNullAndEnableForIndustryField(nextIndustry,Boolean.FALSE);
        } else {
            setNullAndEnableForIndustryField(nextIndustry,Boolean.TRUE);
        }
    }

    private void setNullAndEnableForIndustryField(String industryField,Boolean enableFlag) {
        // The value is cleared whether the field is being enabled or disabled, so the next level
        // always starts empty.
        getModel().setValue(industryField,null);
        getView().setEnable(enableFlag,industryField);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Set<Map.Entry<String,String>> entries = getIndustryMap().entrySet();
        // The first level is included, so its F7 list also gets the caption but a null filter; any
        // mapped control that is not a BasedataEdit makes this cast throw ClassCastException.
        for (Map.Entry<String,String> entry : entries) {
            BasedataEdit inDustryEdit = (BasedataEdit)getView().getControl(entry.getValue());
            inDustryEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // The F7 list title is set to the field's display name for every level.
        showParameter.setCaption(beforeF7SelectEvent.getProperty().getDisplayName().getLocaleValue());
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        QFilter qFilter = null;
        if(HRStringUtils.equals(fieldKey,getIndustryMap().get(SECOND_INDUSTRY))){
            DynamicObject firstIndustryDyn = (DynamicObject)getModel().getDataEntity().getDynamicObject(getIndustryMap().get(FIRST_INDUSTRY));
            qFilter = buildIndustryFilter(firstIndustryDyn);
        } else if(HRStringUtils.equals(fieldKey,getIndustryMap().get(THIRD_INDUSTRY))){
            DynamicObject secondIndustryDyn = (DynamicObject)getModel().getDataEntity().getDynamicObject(getIndustryMap().get(SECOND_INDUSTRY));
            qFilter = buildIndustryFilter(secondIndustryDyn);
        } else if(HRStringUtils.equals(fieldKey,getIndustryMap().get(FOURTH_INDUSTRY))){
            DynamicObject thirdIndustryDyn = (DynamicObject)getModel().getDataEntity().getDynamicObject(getIndustryMap().get(THIRD_INDUSTRY));
            qFilter = buildIndustryFilter(thirdIndustryDyn);
        }
        // qFilter stays null for the first level and whenever buildIndustryFilter finds no usable
        // parent name.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Returns null when the parent is empty, has no name for the current locale, or the name has
     * no underscore. Otherwise the prefix runs up to the first underscore: a parent named "A_B_C"
     * gives prefix "A" and the filter name like "A%", which matches every name starting with "A".
     */
    private QFilter buildIndustryFilter(DynamicObject industryDyn) {
        if(ObjectUtils.isEmpty(industryDyn) || ObjectUtils.isEmpty(industryDyn.getLocaleString("name"))
                || ObjectUtils.isEmpty(industryDyn.getLocaleString("name").getLocaleValue())
                || !industryDyn.getLocaleString("name").getLocaleValue().contains("_")){
            return null;
        }
        String industryDynName = industryDyn.getLocaleString("name").getLocaleValue();
        String parentIndustry = industryDynName.substring(0,industryDynName.indexOf("_"));
        QFilter industryFilter = new QFilter("name", "like", parentIndustry + "%");
        return industryFilter;
    }

}
