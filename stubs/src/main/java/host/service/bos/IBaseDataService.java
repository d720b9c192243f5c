/* Stand-in of the platform's base data service (bos/IBaseDataService): it hands on to the stand-in's BaseDataServiceHelper. */
package host.service.bos;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class IBaseDataService {
    /** The base data of a controlled entity that the use org may use. */
    public QFilter getBaseDataFilter(String entityNumber, Long useOrgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
    }
}
