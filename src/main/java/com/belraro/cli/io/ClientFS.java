/*
 * Resolves a file name inside the .belraro/client folder under the user's home directory, creating
 * that folder on every call when it is absent.
 */
package com.belraro.cli.io;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFS {

	private static final Logger log = LoggerFactory.getLogger(ClientFS.class);

	public static File belraroLocalFile(String filename) {

		File belraroFolder = new File(System.getProperty("user.home"), ".belraro");
		File belraroClientFolder = new File(belraroFolder, "client");
		belraroClientFolder.mkdirs();
		// The result of mkdirs is not used; this check covers both an existing folder and a failed
		// creation.
		if (!belraroClientFolder.isDirectory()) {

			log.error("Unexpected exception creating folder " + belraroClientFolder);

			throw new RuntimeException("Uanable to create belraro client folder");
		}

		return new File(belraroClientFolder, filename);
	}
}
