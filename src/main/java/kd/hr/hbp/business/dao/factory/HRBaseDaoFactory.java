/*
 * Each call creates a new HRBaseServiceHelper bound to the given entity and returns it as
 * IHRBaseDao.
 */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按实体标识获取数据访问对象
 */
public class HRBaseDaoFactory {

    private HRBaseDaoFactory() {
    }

    public static IHRBaseDao getInstance(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }
}
