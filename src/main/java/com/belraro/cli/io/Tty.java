/*
 * Writes values to standard output with no separators, printing null as the text null.
 */
package com.belraro.cli.io;

public class Tty {

	public static final String NEWLINE = System.getProperty("line.separator");

	public static void println(Object... texts) {
		print(texts);
		System.out.println();
	}

	public static void print(Object... texts) {
		for (Object text : texts) {
			System.out.print(text == null ? "null" : text.toString());
		}
	}

}
