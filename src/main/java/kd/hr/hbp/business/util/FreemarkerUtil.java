/*
 * Renders FreeMarker templates to strings. Templates load from a classpath path relative to the
 * given class, read as UTF-8. process appends ".ftl" to the name, merges in the model and returns
 * the text.
 */
package kd.hr.hbp.business.util;

import java.io.IOException;
import java.io.StringWriter;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

/**
 * FreeMarker 模板渲染：模板（名称.ftl）从给定类旁的类路径目录加载
 */
public class FreemarkerUtil {

    private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

    public FreemarkerUtil(Class<?> baseClass, String templatePath) {
        configuration.setClassForTemplateLoading(baseClass, templatePath);
        configuration.setDefaultEncoding("UTF-8");
    }

    /** 用数据对象渲染模板，返回文本 */
    public String process(Object model, String templateName) throws IOException, TemplateException {
        StringWriter writer = new StringWriter();
        // A template that cannot be found surfaces as an IOException from getTemplate.
        configuration.getTemplate(templateName + ".ftl").process(model, writer);
        return writer.toString();
    }
}
