/*
 * Gives the id of the user of the current request context.
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtils {

    private UserUtils() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
