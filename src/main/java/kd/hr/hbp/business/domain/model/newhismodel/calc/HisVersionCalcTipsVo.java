package kd.hr.hbp.business.domain.model.newhismodel.calc;

/** 历史版本计算后需要用户二次确认的提示 */
public class HisVersionCalcTipsVo {
}
