// Stand-in for the host platform's request context: the current user, account and language.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * Each thread sees the context set on it; a thread that never had one set sees the one set last
 * (by the start or a test), or a default context (user 0) created on first use.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();
    private static volatile RequestContext shared;

    private long currUserId;
    private String accountId = "0";
    private String tenantId = "0";
    private String traceId = newId();
    private String requestId = newId();
    private Lang lang = Lang.zh_CN;
    private long orgId;
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String globalSessionId = newId();

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx != null) {
            return ctx;
        }
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx != null) {
            return ctx;
        }
        synchronized (RequestContext.class) {
            if (shared == null) {
                shared = new RequestContext();
            }
            return shared;
        }
    }

    /** Makes the context current on this thread and the one other threads fall back to. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
        synchronized (RequestContext.class) {
            shared = ctx;
        }
    }

    public static RequestContext copy(RequestContext source) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = source.currUserId;
        ctx.accountId = source.accountId;
        ctx.tenantId = source.tenantId;
        ctx.traceId = source.traceId;
        ctx.requestId = source.requestId;
        ctx.lang = source.lang;
        ctx.orgId = source.orgId;
        ctx.client = source.client;
        ctx.loginIP = source.loginIP;
        ctx.globalSessionId = source.globalSessionId;
        return ctx;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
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

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** The current user's name: the stand-in keeps no user directory, so it is the user id as text. */
    public String getUserName() {
        return getUserId();
    }
}
