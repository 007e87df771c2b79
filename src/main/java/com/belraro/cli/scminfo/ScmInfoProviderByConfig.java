/*
 * Supplies SCM info from explicit configuration values; because the loader queries it first, its
 * non-empty values take precedence.
 */
package com.belraro.cli.scminfo;

import com.belraro.cli.Configuration;

import java.io.IOException;

public class ScmInfoProviderByConfig implements ScmInfoProvider {

	private final Configuration config;

	public ScmInfoProviderByConfig(Configuration config) {
		this.config = config;
	}

	@Override
	public ScmInfo load() throws IOException {
		return new ScmInfo(config.getProjectUrl(), config.getProjectBranch(), config.getProjectCommit());
	}

}
