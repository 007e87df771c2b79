/*
 * Resolves a file or library name to an npm package name by trying three sources in order: an
 * in-memory set of all npm names, a sorted names file on disk, and online existence checks under
 * the unpkg root. The memory set is built lazily. It downloads a package list through GithubFS,
 * keeps the first quoted string of each entry, and writes the sorted names to the disk cache file
 * as a side effect. A per-instance countdown triggers that load after a fixed number of lookups,
 * and all online checks share one rate limiter.
 */
package com.belraro.scanners.javascript.unpkg;

import com.google.common.util.concurrent.RateLimiter;
import com.belraro.common.functions.Exceptional;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.github.GithubFS;
import com.belraro.common.io.HttpClientSource;
import com.belraro.common.lambdas.LazyLoader;
import com.belraro.scanners.javascript.cdnjs.Cdnjs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aeonbits.owner.ConfigFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A {@link https://unpkg.com/} interface. Via public API, it allows to obtain
 * the correct library names given a file name. Moreover it can download names
 * files from Github, to obtain a complete mapping that can be used locally.
 */
@Component
public class Unpkg {

	private static final Logger log = LoggerFactory.getLogger(Unpkg.class);
	/**
	 * Minimum number of names for the memory set to be used; the disk file must exceed 200 times
	 * this value in bytes.
	 */
	private static final int MIN_NPM_SIZE = 100_000;

	private final UnpkgConfig config;
	private final RateLimiter limiter;
	private final LazyLoader<Set<String>> npmNames;

	/**
	 * Decremented on every getLibraryName call. The load triggers only when it reaches exactly
	 * zero, and later calls drive it negative without loading again.
	 */
	private final AtomicInteger countdownToCache;

	private final HttpClient client;

	public Unpkg(UnpkgConfig config) {
		this(config,null);
	}

	@Autowired
	public Unpkg(UnpkgConfig config, @Qualifier("vanilla") HttpClient client) {
		this(config,client,100);
	}
	
	/**
	 * Constructor
	 * 
	 * @param config
	 * @param client
	 * @param maxRequestsBeforeLoadCache max number of actual calls before caching will happen
	 */
	Unpkg(UnpkgConfig config, @Qualifier("vanilla") HttpClient client, int maxRequestsBeforeLoadCache) {
		this.config = config;
		// There is one limiter per instance, so all threads using this instance share the
		// configured calls-per-second budget.
		this.limiter = RateLimiter.create(config.unpkgMaxCallsPerSecond());
		this.client = client;
		// Because of LazyLoader, construction does no network or disk work; the download runs on
		// the first get.
		this.npmNames = new LazyLoader<>( () -> loadAllNpmNames(config,client));
		this.countdownToCache = new AtomicInteger(maxRequestsBeforeLoadCache);
	}
	
	/**
	 * Forces the lazy load (download, parse, write the disk cache) and returns this for chaining.
	 */
	public Unpkg loadNameCache() {
		this.npmNames.get();
		return this;
	}

	void discardMemoryCache() {
		this.npmNames.dispose();
	}
	
	void discardDiskCache() {
		config.unpkgNamesCacheFile().delete();
	}
	
	/**
	 * Returns the correct library name given a name of a file.
	 * 
	 * @param name like "jquery", or "jquery.min.js" or "twiter.bootstrap.4.min.js"
	 */
	public String getLibraryName(String name) {
		// With the default of 100, the 100th call blocks on the full download before answering.
		// Earlier calls use the disk file or online checks.
		if (countdownToCache.decrementAndGet() == 0)
			loadNameCache();

		// A source is used only when it looks complete, and its answer is final: a null from one
		// source does not fall through to the next.
		if ( hasMemoryNamesCache() )
			return getLibraryNameFromMemoryCache(name);
		
		if ( hasDiskNamesCache() )
			return getLibraryNameFromDiskCache(name);
		
		return getLibraryNameOnline(name);
	}

	public boolean hasMemoryNamesCache() {
		// isLoaded is checked first so that asking about the cache does not itself start the
		// download.
		if (!this.npmNames.isLoaded())
			return false;
		// A set of 100,000 names or fewer is treated as a partial load and ignored.
		return this.npmNames.get().size() > MIN_NPM_SIZE ;
	}
	
	public String getLibraryNameFromMemoryCache(String name) {
		// The exact name is tried before the Cdnjs candidates, and both lookups go through the
		// synchronized accessor.
		if ( this.npmNames().contains(name) )
			return name;
		
		Set<String> maybenames = Cdnjs.createMaybeNames(name);
		for (String maybename : maybenames) {
			if ( this.npmNames().contains(maybename) )
				return maybename;
		}

		return null;
	}
	
	private boolean hasDiskNamesCache() {
		File cacheFile = config.unpkgNamesCacheFile();
		// The file must be larger than 20,000,000 bytes (MIN_NPM_SIZE times 200), so a truncated
		// or empty names file is ignored.
		return cacheFile.exists() && cacheFile.length() > MIN_NPM_SIZE*200;
	}

	public String getLibraryNameFromDiskCache(String name) {
		String found = null;
		
		Set<String> maybenames = Cdnjs.createMaybeNames(name);
		for (String maybename : maybenames) {
			try {
				// Binary search depends on the file being sorted in String's natural order, which
				// createNamesCacheFile uses. The comparator compares the text before the first tab
				// with the candidate; in that file this text is the whole line.
				String line = FileFunctions.findLineUsingBinarySearch(config.unpkgNamesCacheFile(), new Exceptional.Function<String, Integer, IOException>() {
					@Override
					public Integer apply(String line) throws IOException {
						String curr = line.split("\t")[0];
						return curr.compareTo(maybename);
					}});
				
				if (line == null)
					continue;
				
				// Returns the matched line itself. Candidates are tried in insertion order, and
				// the first hit ends the loop.
				found = line;
				
				break;
				
			} catch (Exception e) {
				log.warn("Unexpected exception looking for library '"+name+"'", e);
			}
		}
		
		return found;	
	}
	
	public String getLibraryNameOnline(String name) {
		// Uses this class's own candidate generator, whereas both cache lookups use the Cdnjs one.
		return getNameViaQuery(name, createMaybeNames(name));
	}

	private String getNameViaQuery(String name, Set<String> maybeNames) {
		String path = null;
		try {
			for (String maybeName: maybeNames) {
				
				// A candidate containing spaces is skipped without sending any request.
				if (maybeName.indexOf(' ') != -1) {
					log.debug("Discarding maybebname '{}' as it has spaces in it", maybeName);
					continue;
				}
				
				// Each candidate is appended directly to the configured root, and the first URL
				// that exists wins. path holds the last URL tried, for the log message.
				path = config.unpkgRoot() + maybeName;
				log.debug("looking at url {}", path);
				
				if ( isAccessible(path)) {
					return maybeName;
				}
						
			};
			return null;

		} catch (Exception ex) {
			if (path != null)
				log.warn("Unexpected exception accessing url "+path,ex);
			else
				log.warn("Unexpected", ex);
			return null;
		} 
	}

	private boolean isAccessible(String path) {
		// Blocks until the shared limiter grants a permit, which caps the request rate across
		// threads.
		limiter.acquire();
		try {
			HttpClientSource source = new HttpClientSource(client, new URL(path));
			source.setConnectTimeout(config.unpkgNameResolveTimeoutMillis());
			source.setReadTimeout(config.unpkgNameResolveTimeoutMillis());
			// Connect and read both time out after the configured milliseconds, and any error
			// counts as not accessible.
			return source.exists();
		} catch (Exception ex) {
			log.debug("Unexpected", ex);
			return false;
		}
	}
	
	private synchronized Set<String> npmNames() {
		return this.npmNames.get();
	}
	
	// ----------------------------------------------------------------------------
	
	private static Set<String> loadAllNpmNames(UnpkgConfig config, HttpClient client) {
		log.info("Downloading Loading names...");
		GithubFS gfs = new GithubFS(client);
		return loadAllNpmNames(config,gfs);
	}

	private static Set<String> loadAllNpmNames(UnpkgConfig config, GithubFS gfs) {

		if (gfs == null)
			return Collections.emptySet();
		
		// Captures the first and last quoted strings on a line. For example, '"foo":
		// "bar/security-holder",' gives key foo and value bar/security-holder.
		Pattern linePattern = Pattern.compile("\"(.*)\".+\"(.*)\"");
		Set<String> allNames = new HashSet<>();
		
		try {
			log.debug("Loading updated library names from NPM list...");
			File namesFile = downloadNamesFile(config,gfs);
			int total = FileFunctions.countLines(namesFile);
			log.debug("Processing {} names from NPM...", total-2);

			try (BufferedReader reader = new BufferedReader(new FileReader(namesFile))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line=line.trim();
					// After trimming, lines that do not open with a quote (braces, blank lines)
					// are skipped.
					if (line.length() == 0 || line.charAt(0) != '\"')
						continue;
					Matcher matcher = linePattern.matcher(line);
					if (!matcher.find())
						continue;
					
					String key = matcher.group(1);
					String val = matcher.group(2);
					
					if (val.endsWith("/security-holder")) {
						log.debug("Skipping line {} as it marks security held package", line);
						continue;
					}
					
					allNames.add(key);
				}
			}

			log.info("Loaded total of {} names from NPM list", allNames.size());
		} catch (Exception ex) {
			log.error("Unexpected", ex);
		}
		
		// The cache file is written even after an exception, holding whatever names were read
		// before it. The size threshold in hasDiskNamesCache keeps a short file from being used.
		createNamesCacheFile(config, allNames);
		
		return allNames;
	}

	private static void createNamesCacheFile(UnpkgConfig config, Set<String> allNames) {
		// An exception before the flag is set leaves it false, and the finally block then deletes
		// the partial file.
		AtomicBoolean success = new AtomicBoolean(false);
		
		try {
			try (BufferedWriter writer = Files.newBufferedWriter(config.unpkgNamesCacheFile().toPath())) {
				// Sorting here is what makes the binary search in getLibraryNameFromDiskCache
				// valid.
				allNames.stream().sorted().forEach(x -> {
					try {
						writer.append(x);
						writer.newLine();
					} catch (IOException e) {
						success.set(false);
					}
				});
				
				success.set(true);
			}
			
		} catch (Exception e) {
			log.warn("Unexpected!",e);
		} finally {
			if ( ! success.get() ) {
				log.warn("Unable to generate names file {}", config.unpkgNamesCacheFile());
				config.unpkgNamesCacheFile().delete();
			}
		}
	}

	private static File downloadNamesFile(UnpkgConfig config, GithubFS gfs) throws IOException {
		
		// The parent directory of the packages file is created on first use.
		if (!config.unpkgPackagesCacheFile().getParentFile().exists())
			FileFunctions.mkdirs(config.unpkgPackagesCacheFile().getParentFile());
		
		File namesFile = gfs.downloadFile(config.unpkgNpmPackageNamesUrl(), config.unpkgPackagesCacheFile());
		// A download under 10,000 bytes is taken as broken and replaced by the backup URL's
		// content, written to the same file.
		if (namesFile.length() < 10_000) {
			log.warn("Standard file corrupted online: using backup file");
			namesFile = gfs.downloadFile(config.unpkgNpmPackageNamesBackupUrl(), namesFile);
		}
		return namesFile;
	}
	
	// --- utility methods -----------------------------------------------------------------------------------
	
	public static Set<String> createMaybeNames(String name) {
		String root = Cdnjs.extractRoot(name);
		// LinkedHashSet drops repeats and keeps insertion order, which is the order in which
		// callers try the candidates.
		Set<String> names = new LinkedHashSet<>();
		names.add(name);
		names.add(root);
		addCommonVariations(root, names);
		addMutationOnCaseAndExtension(root, names);
		// If name and root are both "jquery-ui", the set is jquery-ui, jqueryui, Jquery-ui,
		// jquery.ui and Jquery.ui, in that order. The replacement "\\." yields a literal dot.
		addMutationOnCaseAndExtension(root.replaceAll("\\.", "-"), names);
		addMutationOnCaseAndExtension(root.replaceAll("\\-", "\\."), names);
		return names;
	}

	private static void addCommonVariations(String name, Set<String> names) {
		// An empty root adds nothing.
		if (name.length() == 0)
			return;
		names.add(name.toLowerCase());
		names.add(name.replaceAll("\\-", ""));
		names.add(name.replaceAll("\\.", ""));
	}
	
	private static void addMutationOnCaseAndExtension(String root, Set<String> names) {
		if (root.length() == 0)
			return;
		// Only the case of the first character changes.
		names.add(Character.toLowerCase(root.charAt(0)) + root.substring(1));
		names.add(Character.toUpperCase(root.charAt(0)) + root.substring(1));
	}
	
	// --- main methods -----------------------------------------------------------------------------------
	
	public static void main(String[] args) throws Exception {
		Unpkg finder = forTest(HttpClients.createDefault());

		String[] names = { "password-strength-meter" };
		for (String name : names) {
			// Exercises only the online lookup, printing each name with its result.
			String foundName = finder.getLibraryNameOnline(name);
			System.err.println(name+"="+foundName);
		}
		
	}

	public static Unpkg forTest(HttpClient httpClient) {
		UnpkgConfig config = ConfigFactory.create(UnpkgConfig.class);
		
		// A countdown of Integer.MAX_VALUE means getLibraryName will not trigger the memory load
		// in practice. A missing or too-small disk cache is rebuilt eagerly: loadAllNpmNames
		// writes it once, and the next call writes it again.
		Unpkg unpkg = new Unpkg(config, httpClient,Integer.MAX_VALUE);
		if (!unpkg.hasDiskNamesCache()) {
			log.info("Unpkg disk cache missing - creating it...");
			Set<String> names = loadAllNpmNames(config,unpkg.client);
			createNamesCacheFile(config,names);
			log.info("Done!");
		}
		
		return unpkg;
	}

	
}
