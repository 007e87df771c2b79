/*
 * Maps composer.lock through Gson: the packages and packages-dev arrays become PackageProd and
 * PackageDev lists. Gson calls their no-arg constructors, which preset the scope to compile or
 * test, and a JSON scope field would override that preset. loadFromFile returns null when the file
 * is missing and wraps every read or parse error in an IOException.
 */
package com.belraro.servers.dependency.php.composer;

import com.google.gson.annotations.SerializedName;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposerLock {

	private static final Logger log = LoggerFactory.getLogger(ComposerRunner.class);

	@SerializedName("packages")
	public List<PackageProd> packages;

	@SerializedName("packages-dev")
	public List<PackageDev> packagesDev;

	public static ComposerLock loadFromFile(File file) throws IOException {
		if (!file.exists()) {
			return null;
		}
		if (file.isDirectory()) {
			log.error(".belraro shold be a file but a folder was found at {} " + file);
		}
		try (Reader reader = new BufferedReader(new FileReader(file))) {
			return loadInternal(reader);
		} catch (Exception e) {
			throw new IOException("Can not load malformed file " + file.getName(), e);
		}
	}

	/**
	 * Load throwing by fail
	 */
	private static ComposerLock loadInternal(Reader reader) {
		return GsonFunctions.gson.fromJson(reader, ComposerLock.class);
	}

	public static abstract class Package {
		public String name;
		public String version;
		public String type;
		public BareDependency.Scope scope;
		/**
		 * Filled from the JSON "license" array and kept private, so callers read it through
		 * licenses(), which applies the fallback.
		 */
		private String[] license;
		private final static String[] GPLV2PLUS = { "GPLV2+" };

		public boolean isValid() {
			return !StringFunctions.isEmptyOrWhitespaces(name) && //
					!StringFunctions.isEmptyOrWhitespaces(version);
		}

		/**
		 * If there is no license and the type starts with "drupal" in any letter case, this
		 * returns the shared GPLV2PLUS array. Otherwise it returns the stored array, which may be
		 * null.
		 */
		public String[] licenses() {
			// drupal packages without an explicit license are assumed GPLv2+
			if (this.license == null) {
				if (type != null && this.type.toLowerCase().startsWith("drupal")) {
					return GPLV2PLUS;
				}
			}
			return this.license;
		}
	}

	public static class PackageProd extends Package {
		public PackageProd() {
			super();
			this.scope = BareDependency.Scope.compile;
		}
	}

	public static class PackageDev extends Package {
		public PackageDev() {
			super();
			this.scope = BareDependency.Scope.test;
		}
	}

	/**
	 * Manual entry point that parses one fixed lock path and prints the result as pretty JSON to
	 * stderr.
	 */
	public static void main(String[] args) throws IOException {
		File file = new File("/home/someone/projects/php-project/sample/composer.lock");
		ComposerLock lock = loadFromFile(file);
		System.err.println(GsonFunctions.prettyGson.toJson(lock));
	}
}
