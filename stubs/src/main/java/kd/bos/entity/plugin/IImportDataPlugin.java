/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.plugin;

/** An import plug-in of a bill. */
public interface IImportDataPlugin {
}
