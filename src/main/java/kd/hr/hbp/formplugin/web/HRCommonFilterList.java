package kd.hr.hbp.formplugin.web;

/**
 * hr+公共列表过滤基础类
 * <p>
 */
@Deprecated
public class HRCommonFilterList extends HRDataBaseList {

}
