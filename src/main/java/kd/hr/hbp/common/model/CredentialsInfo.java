/*
 * Carries the identity document details shown on a credential card. It is Serializable with a
 * fixed serialVersionUID, so adding a field still reads older serialized data, with the new field
 * left at its default, while changing a field's type breaks reading.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 证件卡片展示的证件信息
 */
public class CredentialsInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String personName;
    private String credentialsNo;
    private String countryCode;
    /**
     * The Date is stored and returned as the same reference, so a caller that changes it
     * afterwards changes this object too.
     */
    private Date expirationDate;
    private boolean isnofixedterm;
    /**
     * Free text for any further details the card shows beyond the structured fields.
     */
    private String otherInfo;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getCredentialsNo() {
        return credentialsNo;
    }

    public void setCredentialsNo(String credentialsNo) {
        this.credentialsNo = credentialsNo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /** 是否长期有效（无固定期限） */
    public boolean isIsnofixedterm() {
        return isnofixedterm;
    }

    public void setIsnofixedterm(boolean isnofixedterm) {
        this.isnofixedterm = isnofixedterm;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }
}
