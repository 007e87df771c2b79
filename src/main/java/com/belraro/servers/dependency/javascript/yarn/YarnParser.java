/*
 * Entry point for yarn projects: supports checks that a folder holds the lockfile named in the
 * config, and generateDependencies turns that lockfile into scope-grouped bare dependencies
 * wrapped with a success or failure result.
 */
package com.belraro.servers.dependency.javascript.yarn;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class YarnParser {
	private final NpmConfig config;

	/**
	 * Pairs the outcome with the scope map; on failure the map is an empty, immutable one.
	 */
	public static class YarnResult {
		public final Result result;
		public final Map<Scope,Set<BareDependency>> dependencies;

		private YarnResult(Result result, Map<Scope,Set<BareDependency>> dependencies) {
			this.result = result;
			this.dependencies = dependencies;
		}
		
		static YarnResult error(String reason) {
			return new YarnResult(BareResult.asFailure(reason), Collections.emptyMap());
		}

		static YarnResult success(Map<Scope,Set<BareDependency>> dependencies) {
			return new YarnResult(BareResult.asSuccess(), dependencies);
		}
	}
	
	public YarnParser(NpmConfig config) {
		this.config = config;
	}

	/**
	 * Only existence is checked; the lockfile format itself is not examined here.
	 */
	public boolean supports(File folder) {
	    return yarnLockFile(folder).exists();
	}

	private File yarnLockFile(File folder) {
		return new File(folder, config.yarnLockFile());
	}
	
	public YarnResult generateDependencies(File root, File folder) {
		final YarnDotLock lock = new YarnDotLock(config, yarnLockFile(folder));
		final Map<Scope, Set<BareDependency>> bares = lock.parseBares(root);
		// parseBares always fills the root key, so this lookup does not return null.
		if(bares.get(Scope.root).isEmpty()) {
			return YarnResult.error("No dependencies detected");
		} else {
			return YarnResult.success(bares);
		}
	}
	
}
