package kd.hr.hbp.common.constants.newhismodel;

/** 历史模型常量：实现它的类共用（目前不含被引用的常量） */
public interface HisSysConstants {
}
