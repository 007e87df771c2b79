/*
 * Checked exception that parsers throw when a manifest cannot be read, optionally carrying the
 * underlying cause.
 */
package com.belraro.metadata.manifests;

public class ManifestParseException extends Exception {
    public ManifestParseException(String msg) {
        super(msg);
    }

    public ManifestParseException(String msg, Throwable t) {
        super(msg, t);
    }
}
