/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.operate.result;

/** A message of an operation about one record. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
