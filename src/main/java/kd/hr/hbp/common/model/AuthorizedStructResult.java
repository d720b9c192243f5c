/*
 * Holds a structure project permission result; as built here, hasAllStruct starts false and the id
 * list starts empty until the setters fill them in.
 */
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 结构项目权限结果：是否拥有全部结构项目权限，否则为有权限的结构项目ID
 */
public class AuthorizedStructResult {

    private boolean hasAllStruct;
    private List<Long> authorizedStructs = new ArrayList<>();

    public boolean isHasAllStruct() {
        return hasAllStruct;
    }

    public void setHasAllStruct(boolean hasAllStruct) {
        this.hasAllStruct = hasAllStruct;
    }

    public List<Long> getAuthorizedStructs() {
        return authorizedStructs;
    }

    public void setAuthorizedStructs(List<Long> authorizedStructs) {
        this.authorizedStructs = authorizedStructs;
    }
}
