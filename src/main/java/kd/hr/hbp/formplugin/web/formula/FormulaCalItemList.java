/*
 * Swaps the list's default data provider for a FormulaCalItemDataProvider. The provider is built
 * on the parent page's view, looked up by parent page id without its plugins, so the list rows
 * come from that provider.
 */
package kd.hr.hbp.formplugin.web.formula;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.formula.dataprovider.FormulaCalItemDataProvider;

/**
 * 计算项
 */
public class FormulaCalItemList extends HRDataBaseList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        args.setListDataProvider(new FormulaCalItemDataProvider(this.getView().getViewNoPlugin(parentPageId)));
    }
}
