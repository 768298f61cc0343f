/*
 * Per-thread one-shot switch: noCertAuthForNextReq makes the next shouldCertAuth call on the same
 * thread return false, after which it returns true again.
 */
package com.thoughtworks.go.addon.businesscontinuity.ssl;

public class DoCertAuth {
    private static ThreadLocal<Boolean> noCertAuth = new ThreadLocal<Boolean>();

    public static void noCertAuthForNextReq() {
        noCertAuth.set(true);
    }

    public static boolean shouldCertAuth() {
        Boolean dont = noCertAuth.get();
        if (dont != null && dont) {
            noCertAuth.set(false);
            return false;
        }
        return true;
    }
}
