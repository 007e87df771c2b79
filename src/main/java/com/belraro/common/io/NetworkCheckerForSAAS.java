/*
 * Always reports HTTPS as unrestricted without any network check; the interface uses it as
 * DEFAULT.
 */
package com.belraro.common.io;

public class NetworkCheckerForSAAS implements NetworkChecker {

    @Override
    public boolean isHTTPSRestricted() {
        return false;
    }

    @Override
    public String toString() {
        return "NOOP Network Checker (unrestricted)";
    }
}
