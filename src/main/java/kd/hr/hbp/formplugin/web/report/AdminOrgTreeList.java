/*
 * Initializes the includesub field from a custom show parameter before data binding, and whenever
 * the user changes that field, copies the new value as a string into the parent page's cache.
 */
package kd.hr.hbp.formplugin.web.report;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AdminOrgTreeList extends AbstractFormPlugin{

	public static String INCLUDE_SUB = "includesub";

	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		String includeSub =(String)this.getView().getFormShowParameter().getCustomParam(INCLUDE_SUB);
		// Boolean.parseBoolean yields false for a null or non-"true" string, so an absent
		// parameter leaves the field unchecked.
		this.getModel().setValue(INCLUDE_SUB, Boolean.parseBoolean(includeSub));
	}


	@Override
	public void propertyChanged(PropertyChangedArgs changedArgs){
		super.propertyChanged(changedArgs);
		String fieldKey = changedArgs.getProperty().getName();
		if(INCLUDE_SUB.equals(fieldKey)){
			ChangeData[] changeSet = changedArgs.getChangeSet();
			// Only the first change entry is read.
			Boolean newValue = (Boolean)changeSet[0].getNewValue();
			// The parent page is reached through its page id taken from this form's show
			// parameter.
			getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()).getPageCache().put(INCLUDE_SUB, newValue.toString());
		}
	}
}
