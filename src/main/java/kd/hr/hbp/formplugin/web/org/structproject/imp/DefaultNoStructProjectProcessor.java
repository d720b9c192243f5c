/*
 * Turns off struct project coding and inherits every other behavior from the default processor.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 不启用组织架构编码的处理器
 */
@ExcludeFromJacocoGeneratedReport
public class DefaultNoStructProjectProcessor extends DefaultStructProjectProcessor {

    @Override
    public boolean enableStructProjectCode() {
        return false;
    }
}
