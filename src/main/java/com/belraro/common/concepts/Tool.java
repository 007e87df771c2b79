/*
 * Scanning tools, each with a readable title; each Language constant lists the tools that handle
 * it.
 */
package com.belraro.common.concepts;

public enum Tool {
	
	BOSS("codebase scanner"),
	BOSSC("container scanner"),
	ISAAC("infrastructure-as-code scanner"),
	SELENE("secrets scanner"),
	SASHA("static code analysis scanner");


	public final String title;

	private Tool(String title) {
		this.title = title;
	}

}
