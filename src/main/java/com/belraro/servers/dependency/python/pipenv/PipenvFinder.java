/*
 * Resolves, for a set of Python package pins, the hashes, index and markers that pipenv records in
 * its lockfile. loadProperties makes a throwaway folder, generateLockfile writes a
 * requirements.txt there and runs pipenv install (first with Python 3, then with 2), and
 * storePackagesProperties reads the lockfile's "default" section into shasMap. The getters look
 * entries up in shasMap by a lowercased name-plus-version key, so they only answer for pairs that
 * loadProperties has already stored.
 */
package com.belraro.servers.dependency.python.pipenv;

import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.python.PythonConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

/**
 * This class load from Pipfile the sha
 */
public class PipenvFinder {
	private final static Logger log = LoggerFactory.getLogger(PipenvFinder.class);

	
	/**
	 * One package entry from the lockfile's "default" section. Name and version form its shasMap
	 * key, while hashes, index and markers are copied as the lockfile gives them, so any of them
	 * is null when the entry lacks that field.
	 */
	public class PythonLockPackage {
		public final String name;
		public final String version;
		public String[] shas;
		public String index;
		public String markers;
		
		public PythonLockPackage(String name, String version, String[] shas, String index, String markers) {
			super();
			this.name = name;
			this.version = version;
			this.shas = shas;
			this.index = index;
			this.markers = markers;
		}
	}
	

	private final OS os = new OS();
	private final Shell shell;
	private PythonConfig config;
	/**
	 * Keyed by asKey(name, version), so a later load of the same pair replaces the earlier entry.
	 */
	private Map<String, PythonLockPackage> shasMap;
	
	private PipenvFinder(Shell shell, PythonConfig config) {
		super();
		this.shell = shell;
		this.config = config;
		this.shasMap = new ConcurrentHashMap<>();
	}
	
	
	public static PipenvFinder create(PythonConfig config) {
		return new PipenvFinder(new Shell(), config);
	}
	

	/**
	 * Load the shas from the provided list of package and versions
	 * 
	 * @param packages
	 * @throws IOException
	 */
	public void loadProperties(Map<String,String> packages) throws IOException {
		// The folder is removed in the finally block whether loading succeeds or throws, so
		// nothing pipenv wrote there outlives the call.
		File folder = mktmp();
		try {
			doLoadProperties(packages, folder);
		} finally {
			FileSystemUtils.deleteRecursively(folder);
		}
	}


	public String[] getShas(String name, String version) {
		// A pair that was never loaded gets null from the map, and the field access then throws
		// NullPointerException, so only ask for loaded pairs.
		return shasMap.get(asKey(name,version)).shas;
	}
	

	public String getIndex(String name, String version) {
		return shasMap.get(asKey(name,version)).index;
	}

	public String getMakers(String name, String version) {
		return shasMap.get(asKey(name,version)).markers;
	}

	
	private void doLoadProperties(Map<String, String> packages, File folder) throws IOException {
		log.debug("Generating sample lockfile in folder... ", folder);
		
		BareResult res = generateLockfile(folder, packages);
		if (res!=null && res.success()) {
			log.debug("Storing shas... ", folder);
			storePackagesProperties(packages, folder);
		} else {
			throw new IOException("Unable to extract hashes "+res.errorText());
		}

	}


	private void storePackagesProperties(Map<String, String> packages, File folder) throws IOException {
		// The lockfile is read from the folder pipenv ran in, under the name config.pipLockFile()
		// gives.
		File lockFile = new File(folder, config.pipLockFile());
		JsonObject contents;
		try (Reader reader = new BufferedReader(new FileReader(lockFile))) {
			contents = GsonFunctions.gson.fromJson(reader, JsonObject.class);
		}
		JsonObject defaultSection = GsonFunctions.asJsonObject(contents.get("default"));
		for (String name : packages.keySet()) {
			// A package listed with an empty version is skipped unless pipenv still resolved it
			// into the default section. In that case it is stored under the version pipenv chose,
			// so lookups must use that resolved version.
			if (StringFunctions.isEmpty(packages.get(name)) && !defaultSection.has(name)) {
				continue;
			}
			JsonObject entry = GsonFunctions.asJsonObject(defaultSection.get(name));
			// The lockfile holds pins such as "==2.22.0", and parseVersion drops the first two
			// characters to give "2.22.0", which becomes part of the key.
			String version = parseVersion(GsonFunctions.asString(entry.get("version")));
			String[] shas = GsonFunctions.gson.fromJson(entry.get("hashes"), String[].class);
			String index = GsonFunctions.gson.fromJson(entry.get("index"), String.class);
			String markers = GsonFunctions.gson.fromJson(entry.get("markers"), String.class);
			
			shasMap.put(asKey(name,version), new PythonLockPackage(name, version, shas, index, markers));
			log.debug("- loaded shas for {}:{}={}", name, version, shas);
		}
	}


	private String parseVersion(String text) {
		return text.substring(2);
	}
	

	private String asKey(String name, String version) {
		// Trimming and lowercasing make "Requests " with "2.22.0" and "requests" with "2.22.0"
		// give the same key, "requests2.22.0".
		return name.toLowerCase().trim()+version.toLowerCase().trim();
	}


	/**
	 * Try to generate a lockfile using the set of packages provided
	 * 
	 * @param folder
	 * @param packages
	 * @return
	 * @throws IOException
	 */
	private BareResult generateLockfile(File folder, Map<String, String> packages) throws IOException {
		// Python 3 is tried first. Only if that install exits non-zero is the whole step repeated
		// with Python 2, which rewrites requirements.txt, and that second result is returned as
		// is.
		BareResult result = generateLockfile(folder, packages, 3);
		if (!result.success()) {
			result = generateLockfile(folder, packages, 2);
		}
		return result;
	}


	/**
	 * Try to generate a lockfile with the set of package provided and with the specified
	 * version of Python
	 * 
	 * @param folder
	 * @param packages
	 * @param pythonVersion
	 * @return
	 * @throws IOException
	 */
	private BareResult generateLockfile(File folder, Map<String, String> packages, int pythonVersion) throws IOException {
		File requirements = new File(folder, "requirements.txt");
		
		String text = "";
		
		// Packages with an empty version are left out, so {requests=2.22.0, idna=""} writes only
		// "requests==2.22.0\n".
		for (String name : packages.keySet()) {
			if (!StringFunctions.isEmpty(packages.get(name))) {
				text += name + "==" + packages.get(name) + "\n";
			}
		}
		
		Files.write(requirements.toPath(), text.getBytes());
		
		int code = shell.exec(new String[] { config.pipenvBinary(), "install","--python",String.valueOf(pythonVersion), "-r", "requirements.txt" }, options(folder)).waitFor(3000);
		
		// Removes the virtualenv pipenv just created and leaves the lockfile in the folder. Its
		// exit code is ignored, so only the install's code decides the result.
		shell.exec(new String[] { config.pipenvBinary(), "--rm" }, options(folder)).waitFor(3000);
		
		return code == 0 ? BareResult.asSuccess() : BareResult.asFailure("pipenv install -r requirement.txt failed - exit code: " + code);
	}

	
	private Shell.Options options(File folder) {
		return new Shell.Options().withEnvironmentVariables(os.getenv()).onDirectory(folder);
	}


	private File mktmp() throws IOException {
		// createTempFile reserves a unique name, and deleting the file frees that path so it can
		// be made into a directory.
		File file = File.createTempFile("belraro-", ".tmp");
		file.delete();
		return FileFunctions.mkdirs(file);
	}
	

	public static void main(String args[]) throws IOException {
		PythonConfig config = ConfigFactory.create(PythonConfig.class);
		
		PipenvFinder finder = new PipenvFinder(new Shell(), config);
		
		Map<String, String> packages = new HashMap<>();
		packages.put("requests", "2.22.0");
		packages.put("urllib3", "1.25.7");
		
		finder.loadProperties(packages);
		
		dump(finder, packages);
	}


	private static void dump(PipenvFinder finder, Map<String, String> packages) throws IOException {
		for (String name : packages.keySet()) {
			String version = packages.get(name);
			System.err.printf("Hashes for %s:%s:%s:%s %s%n", name, version,finder.getIndex(name, version),finder.getMakers(name, version), Arrays.asList(finder.getShas(name, version)).toString());
		}
	}
}
