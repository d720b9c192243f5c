/*
 * Declares the lifecycle hooks a form plugin handles and routes control, data model and page cache
 * access through getView. Implementers supply only the view, wrapView, registerListener and the
 * event handlers.
 */
package kd.hr.hbp.formplugin.web.org.structproject;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 主要抽象view中的相关获取参数
 */
public interface FormPluginCapable {

    /**
     * 包装表单视图
     */
    StructProjectCapable wrapView(IFormView view);

    /**
     * 注册表单事件监听器
     */
    void registerListener(EventObject event);

    void afterCreateNewData(EventObject e);

    void afterBindData(EventObject e);

    void beforeF7Select(BeforeF7SelectEvent args);

    void propertyChanged(PropertyChangedArgs e);

    IFormView getView();


    /**
     * 指定控件Key获取表单指定控件
     *
     * @param key 目标控件标识
     * @return 根据调用方需要返回T
     */
    default <T extends Control> T getControl(String key) {
        // T is inferred from the caller's target type and the cast is unchecked, so a key naming a
        // different control type throws ClassCastException where the result is used.
        return (T) getView().getControl(key);
    }

    default IDataModel getModel() {
        return getView().getModel();
    }

    default IPageCache getPageCache() {
        return getView().getPageCache();
    }
}
