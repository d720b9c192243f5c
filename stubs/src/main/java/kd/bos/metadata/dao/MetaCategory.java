/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.dao;

/** The kinds of metadata. */
public enum MetaCategory {
    Entity, Form
}
