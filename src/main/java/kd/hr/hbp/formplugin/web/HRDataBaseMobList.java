package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * HR移动端列表基类
 * 定义列表插件，需要实现的一些功能通用处理
 */
public class HRDataBaseMobList extends AbstractMobListPlugin {

}
