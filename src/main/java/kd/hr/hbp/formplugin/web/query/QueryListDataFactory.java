/*
 * Chooses the list data provider for a query list from the data source type, compared without
 * regard to case. KSQL gets a KSQL provider, ES gets an ES provider keyed by page id, and any
 * other type yields null.
 */
package kd.hr.hbp.formplugin.web.query;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.util.HRStringUtils;

public class QueryListDataFactory {

    public static ListDataProvider getListDataProvider(IFormView formView, String dataSourceType, KsqlConfig ksqlConfig,
                                                       String ksqlQueryType, boolean ksqlUseUnion) {
        ListDataProvider provider = null;
        if (HRStringUtils.equalsIgnoreCase(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceType)) {
            // A missing config is replaced by a default KsqlConfig, so the KSQL provider always
            // receives one.
            if (ksqlConfig == null) {
                ksqlConfig = new KsqlConfig();
            }
            // The query type defaults to "FULLSQL" and becomes "PKSQL" only when ksqlQueryType
            // equals "IDQUERY".
            String queryType = "FULLSQL";
            if(HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
                queryType = "PKSQL";
            }
            provider = new KsqlListDataProvider(formView, ksqlConfig, queryType, ksqlUseUnion, true);
        } else if (HRStringUtils.equalsIgnoreCase(EnumQueryEntityDatasourceType.ES.getType(), dataSourceType)) {
            provider = new EsListDataProvider(formView.getPageId());
        }

        return provider;
    }

}
