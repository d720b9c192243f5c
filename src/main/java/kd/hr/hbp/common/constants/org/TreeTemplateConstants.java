/*
 * Gathers constants for organization tree templates; the preset structure project set holds the
 * same numbers as OT_CLASS_ADMIN and OT_CLASS_PRO and is wrapped so it cannot be changed.
 */
package kd.hr.hbp.common.constants.org;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 组织树模板常量
 */
public final class TreeTemplateConstants {

    /** 结构长编码中一级的长度：分隔符“!”加12位结构编码 */
    public static final int LONG_NUMBER_AND_SPLIT_LENGTH = 13;

    /** 组织团队分类：行政组织 */
    public static final long OT_CLASS_ADMIN = 1010L;

    /** 组织团队分类：项目团队 */
    public static final long OT_CLASS_PRO = 1020L;

    /** 组织团队分类：工作组 */
    public static final long OT_CLASS_WORK_GROUP = 1030L;

    /** 系统预置的结构项目：行政组织架构、项目团队架构 */
    public static final Set<Long> SYSTEM_STRUCT_PROJECT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(1010L, 1020L)));

    /**
     * The private constructor keeps the constant holder from being instantiated.
     */
    private TreeTemplateConstants() {
    }
}
