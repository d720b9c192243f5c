/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.permission.api;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The orgs of a user's permission, as text for a page cache and back. */
public class HasPermOrgResultImpl extends HasPermOrgResult {
    public HasPermOrgResultImpl(boolean allOrgPerm, List<Long> hasPermOrgs) {
        super(allOrgPerm, hasPermOrgs);
    }

    public String toSerializeStr() {
        JSONObject json = new JSONObject();
        json.put("allOrgPerm", hasAllOrgPerm());
        json.put("hasPermOrgs", getHasPermOrgs());
        return json.toJSONString();
    }

    public static HasPermOrgResult fromSerializeStr(String text) {
        JSONObject json = JSON.parseObject(text);
        return new HasPermOrgResultImpl(json.getBooleanValue("allOrgPerm"), json.getJSONArray("hasPermOrgs").toJavaList(Long.class));
    }
}
