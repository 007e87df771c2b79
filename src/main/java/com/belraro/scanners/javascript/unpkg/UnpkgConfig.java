package com.belraro.scanners.javascript.unpkg;

import java.io.File;

import org.aeonbits.owner.Config;

/**
 * The rate limit is read only when an Unpkg is built, so later changes do not affect existing
 * instances.
 */
public interface UnpkgConfig extends Config {

	/**
	 * The base url for the api
	 */
	@DefaultValue("https://unpkg.com/")
	@Key("unpkg.url")
	public String unpkgRoot();

	/**
	 * The max number of calls per second to the unpkg API, enforced locally
	 * by a guava rate limiter, also across parallel calls in different threads
	 */
	@DefaultValue("999")
	@Key("unpkg.api.max.calls.second")
	public double unpkgMaxCallsPerSecond();

	/**
	 * Where the downloaded json structure listing all the existing package
	 * names from NPM is stored
	 */
	@Key("unpkg.cache.packages.file")
	@DefaultValue("~/.belraro/unpkg/packages.json")
	public File unpkgPackagesCacheFile();
	
	/**
	 * Plain text, one name per line in sorted order, searched by binary search; used only when
	 * larger than 20,000,000 bytes.
	 */
	@Key("unpkg.cache.names.file")
	@DefaultValue("~/.belraro/unpkg/names.txt")
	public File unpkgNamesCacheFile();

	/**
	 * The URL to the file containing the list of npm official packages names
	 */
	@DefaultValue("https://raw.githubusercontent.com/nice-registry/all-the-package-repos/master/data/packages.json")
	@Key("unpkg.npm.names.url")
	public String unpkgNpmPackageNamesUrl();
	
	/**
	 * Backup file just in case the main monitored file gets removed or corrupted
	 */
	@DefaultValue("https://raw.githubusercontent.com/nice-registry/all-the-package-repos/b30c5b80fa1331bf09eda98b0b40bdb63f5e7bb6/data/packages.json")
	@Key("unpkg.npm.names.backup.url")
	public String unpkgNpmPackageNamesBackupUrl();
	
	/**
	 * How long we keep the names file cached
	 */
	@DefaultValue("2400")
	@Key("unpkg.list.max.stale.minutes")
	public long unpkgListMaxStaleTimeInMinutes();

	/**
	 * Timeout for individual name resolve request
	 */
	@DefaultValue("5000")
	@Key("unpkg.name.resolve.timeout.millis")
	public int unpkgNameResolveTimeoutMillis();
	
}
