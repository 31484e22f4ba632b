/* Stand-in for the host platform: the signed-in user (10001) and org (100000), fixed. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 10001L;
    }

    public long getOrgId() {
        return 100000L;
    }
}
