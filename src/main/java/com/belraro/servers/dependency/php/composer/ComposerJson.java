/*
 * Reads composer.json with the shared Gson instance into a name, a version and a license kept as
 * Object, because it may be a string or an array. loadFromFile returns null for a missing file. A
 * directory is logged, and it then fails on open, so it becomes the same IOException as any
 * malformed content.
 */
package com.belraro.servers.dependency.php.composer;

import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposerJson {

	private static final Logger log = LoggerFactory.getLogger(ComposerRunner.class);

	public String name;
	public Object license;
	public String version;

	public static ComposerJson loadFromFile(File file) throws IOException {
		if (!file.exists()) {
			return null;
		}
		if (file.isDirectory()) {
			log.error(".belraro should be a file but a folder was found at {} " + file);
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
	private static ComposerJson loadInternal(Reader reader) {
		return GsonFunctions.gson.fromJson(reader, ComposerJson.class);
	}
}
