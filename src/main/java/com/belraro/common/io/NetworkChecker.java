package com.belraro.common.io;

/**
 * DEFAULT never probes the network and always reports HTTPS as unrestricted.
 */
public interface NetworkChecker {
    NetworkChecker DEFAULT = new NetworkCheckerForSAAS();

    /**
     * Returns true if the current network restricts HTTPS access, otherwise false.
     */
    public boolean isHTTPSRestricted();
}
