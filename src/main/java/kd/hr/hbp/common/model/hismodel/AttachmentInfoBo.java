/*
 * Holds one attachment change as plain string fields, set and read through paired accessors.
 * Nothing is validated or derived, so operate may hold any text and the URLs are kept exactly as
 * given.
 */
package kd.hr.hbp.common.model.hismodel;

/**
 * 修订日志里的一个附件变化：新增（add）或删除（delete）的附件
 */
public class AttachmentInfoBo {

    private String operate;

    /**
     * The panel key and its display name are separate fields, so setting one never updates the
     * other.
     */
    private String attachmentpanel;

    private String attachmentpanelName;

    private String name;

    /**
     * url and downLoadUrl are independent: neither is derived from the other, and either may stay
     * null while the other is set.
     */
    private String url;

    private String downLoadUrl;

    private String entity;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getAttachmentpanel() {
        return attachmentpanel;
    }

    public void setAttachmentpanel(String attachmentpanel) {
        this.attachmentpanel = attachmentpanel;
    }

    public String getAttachmentpanelName() {
        return attachmentpanelName;
    }

    public void setAttachmentpanelName(String attachmentpanelName) {
        this.attachmentpanelName = attachmentpanelName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
