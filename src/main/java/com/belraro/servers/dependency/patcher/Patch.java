package com.belraro.servers.dependency.patcher;

/**
 * Patcher calls apply only when isRequired returned true, and writes the whole returned text back
 * over the file.
 */
public interface Patch {

  /**
   * Check if the patch should be applied on the given text
   */
	boolean isRequired(String text);
	
	/**
	 * Applies the patch
	 */
	String apply(String text);

	/**
	 * The patch human-readable symbolic name
	 */
	String name();
}
