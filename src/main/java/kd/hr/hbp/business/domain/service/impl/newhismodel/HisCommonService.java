package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.List;

import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/** 历史模型的公共服务 */
public class HisCommonService {
    private static final HisCommonService SERVICE = new HisCommonService();

    private HisCommonService() {
    }

    public static HisCommonService getInstance() {
        return SERVICE;
    }

    /**
     * 实体继承的历史模型模板编码（EnumEntityTpl）：时序性、非时序性或普通模板；都不继承时为空串。
     */
    public String entityInhRelation(String entityNumber) {
        List<String> parents = HrEntityCommonService.getInstance().getParentEntity(entityNumber);
        for (EnumEntityTpl tpl : new EnumEntityTpl[] {EnumEntityTpl.LINETIMESEQ_TPL, EnumEntityTpl.NONLINETIMESEQ_TPL,
            EnumEntityTpl.COMMON_TPL}) {
            if (parents.contains(tpl.getNumber())) {
                return tpl.getNumber();
            }
        }
        return "";
    }
}
