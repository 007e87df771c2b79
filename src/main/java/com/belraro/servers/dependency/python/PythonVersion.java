/*
 * Maps version strings and numbers onto three shared instances: unspecified ("0"), 2 and 3.
 * fromString accepts an exact "0", "2" or "3", or a dotted number of up to three parts, and routes
 * its major part through fromInt. fromInt logs a warning and falls back to UNSPECIFIED for any
 * other major. getSystemDefault applies the same parsing to the python.version system property.
 */
package com.belraro.servers.dependency.python;

import java.util.regex.Pattern;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple wrapper class that stores the Python major version.
 *
 */
public class PythonVersion {

	private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+\\.)?(\\d+\\.)?(\\d+)$");
	
	public static final PythonVersion UNSPECIFIED = new PythonVersion("0");

	public static final PythonVersion TWO = new PythonVersion("2");

	public static final PythonVersion THREE = new PythonVersion("3");

	private static final Logger log = LoggerFactory.getLogger(PythonVersion.class);

	private final String version;

	private PythonVersion(String version) {
		this.version = version;
	}

	public static PythonVersion fromString(String value) {
		PythonVersion res = UNSPECIFIED;
		// A null value fails in the matcher and an oversized major fails in Integer.valueOf. Both
		// exceptions are caught here, so the result is UNSPECIFIED.
		try {
			if ("0".equals(value)) {
				return UNSPECIFIED;
			} else if ("2".equals(value)) {
				return TWO;
			} else if ("3".equals(value)) {
				return THREE;
			} else if (VERSION_PATTERN.matcher(value).matches()) {
				// only the major part decides the version
				res = fromInt(Integer.valueOf(value.split("\\.")[0]));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return res;
	}

	public static PythonVersion fromInt(int value) {
		switch (value) {
		case 0:
			return UNSPECIFIED;

		case 2:
			return TWO;

		case 3:
			return THREE;

		default:
			log.warn("Invalid Python version: {}", value);
			return UNSPECIFIED;
		}
	}
	
	@Override
	public String toString() {
		return version;
	}

	public String version() {
		return version;
	}
	
	/**
	 * The constructor is private and only the three constants exist, so this always parses "0",
	 * "2" or "3".
	 */
	public int majorVersion() {
		return Integer.valueOf(version);
	}

	public static PythonVersion getSystemDefault() {
		PythonVersion pv = UNSPECIFIED;
				
		// With no python.version property set, the result is UNSPECIFIED.
		try {
			val version = System.getProperty("python.version");
			if (version != null) {
				pv = fromString(version);
			}
		} 
		catch (Exception any) {
			any.printStackTrace();
			pv = UNSPECIFIED;
		}		
		return pv;
	}
	
}
