/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

/** The host's list template of base data grouped by a tree of group base data. */
public class TemplateGroupBaseDataPlugin extends TemplateTreePlugin {
}
