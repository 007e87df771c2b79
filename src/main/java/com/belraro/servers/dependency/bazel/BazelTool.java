/*
 * Fixed descriptor for the experimental Bazel parser, with a constant name and version and a null
 * language.
 */
package com.belraro.servers.dependency.bazel;

import com.belraro.common.concepts.Language;
import com.belraro.servers.dependency.BuildTool;

public class BazelTool implements BuildTool {

	@Override
	public String getVersion() {
		return "0.1";
	}

	@Override
	public String getName() {
		return "Belraro Bazel Parser - Experimental";
	}

	@Override
	public Language getLanguage() {
		return null;
	}

}
