// Stand-in for the host platform: the thread-bound context of the current request.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;

    private long orgId;

    private String accountId = "";

    private String tenantId = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Binds the context to the current thread. */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getClient() {
        return "stand-in";
    }

    public String getLoginIP() {
        return "localhost";
    }

    /**
     * Always zh_CN here, whatever the request, whereas the platform's RequestContext gives the
     * language of the current request.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }
}
