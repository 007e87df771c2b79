/*
 * Static argument checks that either throw, pass a value through, or map a malformed UUID string
 * to null.
 */
package com.belraro.common.functions;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidatorFunctions {
	public static final Logger log = LoggerFactory.getLogger(ValidatorFunctions.class);
	/**
	 * Returns the argument, so a check can sit inline in an assignment.
	 */
	public static <T> T notNull(T field, String name) {
		if (field == null) {
			throw new IllegalArgumentException("Field '" + name + "' cannot be null");
		}
		return field;
	}

	public static String validUuidOrNull(String uuid, String name) {
		// Null and empty strings skip parsing and are returned unchanged; only a non-empty string
		// that fails to parse becomes null.
		if (uuid != null && uuid.length() > 0) {
			try {
				UUID.fromString(uuid);
			} catch (Exception any) {
				log.warn("Could not parse uuid [{}]", uuid);
				return null;
			}
		}
		return uuid;
	}
}
