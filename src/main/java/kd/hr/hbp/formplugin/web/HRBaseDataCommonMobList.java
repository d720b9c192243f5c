/*
 * Mobile list that appends getStatusFilter to the query filters, keeping rows whose enable equals
 * the character '1' and whose status is not LD; subclasses can override getStatusFilter.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Hrdp打造的公共移动端基础资料列表插件父类
 * <p>
 */
public class HRBaseDataCommonMobList extends AbstractMobListPlugin{
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        QFilter delFilter =getStatusFilter();
        setFilterEvent.getQFilters().add(delFilter);
    }
    protected QFilter getStatusFilter(){
    	 QFilter qFilter = new QFilter("enable", "=", '1');
         qFilter.and(new QFilter("status", "!=", "LD"));
         return qFilter;
    }
    

}
