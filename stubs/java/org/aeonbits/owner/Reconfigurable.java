/*
 * Stand-in for an interface missing from the owner library (org.aeonbits:owner): no owner release
 * provides Reconfigurable. Only the member the project calls is declared.
 */
package org.aeonbits.owner;

/**
 * A configuration whose values can be swapped at runtime for those of another storage.
 */
public interface Reconfigurable {

    void reconfigure(ReconfigurableStorage storage);

}
