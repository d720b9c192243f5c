/*
 * Declares the single operation that fills an F7 search-type object with the filter configuration
 * for an entity number.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice;

import kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter.HisEntityF7SearchTypeBo;

/**
 * BD过滤器配置解析工具接口
 */

public interface IHisFilterConfigParseService {

    void getFilterConfig(String entityNumber, HisEntityF7SearchTypeBo hisEntityF7SearchTypeBo);
}
