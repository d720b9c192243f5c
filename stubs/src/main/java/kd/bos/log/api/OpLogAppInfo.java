/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/** An operation log record: the operation, its description, the entity, app and user. */
public class OpLogAppInfo {
    private String opName;
    private String opDesc;
    private String bizObjID;
    private String bizAppID;
    private Long userID;

    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opName = name.loadKDString();
    }

    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        this.opDesc = String.format(desc.loadKDString(), (Object[]) args);
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    @Override
    public String toString() {
        return opName + " (" + opDesc + ") of " + bizObjID + " in app " + bizAppID + " by user " + userID;
    }
}
