/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.context;

/** Who works in the current request: the host sets the current user; tenant, account and session. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private String globalSessionId = "session1";
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    /** The user's language. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLocalSessionId() {
        return globalSessionId;
    }

    /** Installs the given context (a task runs in its caller's): its user and org become the current ones. */
    public static void set(RequestContext context) {
        CURRENT.userId = context.userId;
        CURRENT.orgId = context.orgId;
    }
}
