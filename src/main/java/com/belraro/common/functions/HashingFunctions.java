/*
 * Computes message digests and returns them as lower-case hex, with the JCA MessageDigest doing
 * the hashing and Commons Codec Hex doing the encoding.
 */
package com.belraro.common.functions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Message digests as hex strings.
 */
public class HashingFunctions {

    /**
     * A private constructor, since the class only holds static functions.
     */
    private HashingFunctions() {
    }

    /**
     * Digests the bytes from offset to the end of data with the named algorithm (e.g. "SHA-1") and
     * returns the digest in lower-case hex. An unknown algorithm throws IllegalArgumentException.
     */
    public static String hash(byte[] data, int offset, String algorithm) {
        MessageDigest digest;
        try {
            // A new MessageDigest is made on each call; the class is not thread-safe, so no shared
            // instance is kept and concurrent calls do not interfere.
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
        }

        // An offset of 0 digests the whole array, and an offset equal to data.length digests
        // nothing. An offset past the end gives a negative length, which update rejects with
        // IllegalArgumentException.
        digest.update(data, offset, data.length - offset);
        // Each digest byte becomes two hex characters, so SHA-1's 20 bytes give 40 characters.
        return new String(Hex.encodeHex(digest.digest()));
    }
}
