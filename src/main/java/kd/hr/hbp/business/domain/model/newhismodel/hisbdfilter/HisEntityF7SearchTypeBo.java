package kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter;

/** 历史模型实体 F7 的查询方式配置 */
public class HisEntityF7SearchTypeBo {
}
