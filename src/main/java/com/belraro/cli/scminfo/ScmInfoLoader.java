/*
 * Builds the SCM info for the configured client folder by querying providers in priority order:
 * configuration, .git files, the git command line, pom.xml, then folder-name defaults. When a
 * Maven profile is set, it is appended to the branch.
 */
package com.belraro.cli.scminfo;

import com.belraro.cli.Configuration;
import com.belraro.cli.scminfo.providers.GitCliProvider;
import com.belraro.cli.scminfo.providers.GitFsProvider;
import com.belraro.cli.scminfo.providers.PomProvider;
import com.belraro.cli.scminfo.providers.ReasonableDefaultsProvider;
import com.belraro.common.system.Shell;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScmInfoLoader {

	public static ScmInfo load(Configuration config) {
		// This pool backs the Shell used by the git command provider and is shut down in finally,
		// whether loading succeeds or throws.
		ExecutorService pool = Executors.newCachedThreadPool();
		try {
			Shell shell = new Shell(pool);
			ScmInfo info = create(config.getClientFolder(), config, shell).load();
			return adjustWithMavenProfile(config, info);
		} finally {
			pool.shutdown();
		}
	}

	public static MultiScmInfoProvider create(File root, Configuration config, Shell shell) {
		return new MultiScmInfoProvider(new ScmInfoProviderByConfig(config), new GitFsProvider(root),
				new GitCliProvider(root, shell), new PomProvider(root), new ReasonableDefaultsProvider(root));
	}

	public static ScmInfo adjustWithMavenProfile(Configuration config, ScmInfo info) {
		if (config.mavenProfile() != null && info.branch != null) {
			return new ScmInfo(info.url, info.branch + "-" + config.mavenProfile(), info.commit);
		}
		return info;
	}	
}
