/*
 * Generates random tokens from a fixed alphabet per constant: base36 uses digits and lowercase
 * letters, base62 adds uppercase.
 */
package com.belraro.common.functions;

import java.security.SecureRandom;
import java.util.Random;

public enum RandomString {

	base36("0123456789abcdefghijklmnopqrstuvwxyz"),
	base62("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz");
	
	/**
	 * One SecureRandom shared by both constants.
	 */
	private static final Random RND = new SecureRandom();
	private String chars;
	
	private RandomString(String chars) {
		this.chars = chars;
	}
	
	/**
	 * Each character is drawn uniformly and independently from the alphabet; a length of zero
	 * gives an empty string.
	 */
	public String generateToken(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = chars.charAt(RND.nextInt(chars.length()));
			sb.append(c);
		}
		return sb.toString();
	}

}
