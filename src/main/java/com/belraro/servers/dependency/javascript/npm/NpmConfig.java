/*
 * Declares the Node.js scanner's settings as an Owner config interface; each method reads the
 * property named by its key, falls back to its default, and splits comma-separated values into
 * arrays or sets. The static npmBinary picks the npm command to run.
 */
package com.belraro.servers.dependency.javascript.npm;

import com.belraro.common.system.OS;

import java.util.Set;

import org.aeonbits.owner.Config;

public interface NpmConfig extends Config {
    
    @Key("npm.binary")
    String userNpmBinary();

    @Separator(",")
    @Key("npm.install.parameters")
    @DefaultValue("install")
    String[] npmInstallParameters();
    
    @Separator(",")
    @Key("npm.list.parameters")
    @DefaultValue("ls, -all, -json ")
    String[] npmListParameters();

    @Separator(",")
    @Key("npm.extra.parameters")
    @DefaultValue("")
    String[] npmExtraParameters();

    @Separator(",")
    @Key("npm.dependencies.blacklist")
    @DefaultValue("_dependencies, devDependencies")
    Set<String> npmDependenciesBlacklist();

    @Key("npm.lock.file")
    @DefaultValue("package-lock.json")
    String npmLockFile();

    @Key("npm.modules.folder")
    @DefaultValue("node_modules")
    String npmModulesFolder();
    
    @Key("npm.json.file")
    @DefaultValue("package.json")
    String npmJsonFile();
    
    @Key("yarn.lock.file")
    @DefaultValue("yarn.lock")
    String yarnLockFile();
    
    @Key("yarn.binary")
    @DefaultValue("yarn")
    String yarnBinary();
    
    @Separator(",")
    @Key("yarn.install.parameters")
    @DefaultValue("upgrade")
    String[] yarnUpgradeParameters();

    @Separator(",")
    @Key("yarn.extra.parameters")
    @DefaultValue("")
    String[] yarnExtraParameters();
    
    @Key("pnpm.lock.file")
    @DefaultValue("pnpm-lock.yaml")
    String pnpmLockFile();

    @Separator(",")
    @Key("nodejs.manifest.files")
    @DefaultValue("${npm.json.file},${npm.lock.file},${yarn.lock.file},${pnpm.lock.file}")
    Set<String> nodejsManifestFiles();
    
    @Separator(",")
    @Key("npm.folders.excluded")
    @DefaultValue("lib,examples,samples,vendor")
    Set<String> npmFoldersExcluded();
    
    /**
     * Excluded in every file search as well as the user-defined folder list, since addExclusions
     * applies both.
     */
    @Separator(",")
    @Key("npm.folders.system.excluded")
    @DefaultValue("node_modules,packages")
    Set<String> npmSystemFoldersExcluded();
    
    /**
     * When true, only the scanned root folder is checked and processed, with no subfolder search.
     */
    @Key("npm.root.only")
    @DefaultValue("false")
    boolean npmRootOnly();
    
    /**
     * Off by default, so npm dependencies come from the lock file unless this is turned on.
     */
    @Key("npm.ls.enabled")
    @DefaultValue("false")
    boolean npmListEnabled();

    @Key("nodejs.workspaces.enabled")
    @DefaultValue("true")
    boolean workspacesEnabled();
    
	public static String npmBinary(NpmConfig config) {
		String npm = config.userNpmBinary();
		// An explicit npm.binary always wins; otherwise Windows gets npm.cmd and every other OS
		// family gets npm.
		if (npm != null) {
			return npm;
		} else {
			if (OS.Family.windows.equals(OS.get().family())) {
				return "npm.cmd";
			} else {
				return "npm";
			}
		}
	}

}
