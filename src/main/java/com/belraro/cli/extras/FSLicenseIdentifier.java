package com.belraro.cli.extras;

import com.google.common.io.Files;
import com.belraro.cli.remote.Server;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReport;
import com.belraro.common.functions.CollectionFunctions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to identify licenses from the content of license files on the file
 * system, using the server to recognise them.
 */
public class FSLicenseIdentifier {

	/**
	 * Matched as prefixes of the upper-cased base name, so "license-mit.md" and "Copying.txt" both
	 * qualify.
	 */
	private static final String[] LICENSE_FILE_NAMES = { "LICENSE", "LICENCE", "COPYING" };
	private static final Logger log = LoggerFactory.getLogger(FSLicenseIdentifier.class);

	private final Server server;

	public FSLicenseIdentifier(Server server) {
		this.server = server;
	}

	/**
	 * Returns all licenses found from the license files in the given folder
	 * 
	 * @param folder
	 * @return the licenses found, or an empty set if none could be identified
	 */
	public Set<BareLicense> find(File folder) {
		// A failure on any one file discards licenses already found in earlier files, and the
		// whole call returns an empty set.
		try {
			return doFind(folder);
		} catch (IOException e) {
			log.warn("Unexpected", e);
			return Collections.emptySet();
		}
	}

	// -------------------------------------------------------------------------------
	// Privates
	// -------------------------------------------------------------------------------

	private Set<BareLicense> doFind(File folder) throws IOException {
		List<File> licenseFiles = findLicenseFileNames(folder);

		if (licenseFiles.isEmpty()) {
			log.debug("Unable to identifiy a license file from folder {}", folder);
			return Collections.emptySet();
		}

		Set<BareLicense> all = new HashSet<>();
		for (File licenseFile : licenseFiles) {
			// Zero-length files are not sent to the server.
			if (licenseFile.length() == 0) {
				log.info("Skipping entry {} as it's empty", licenseFile);
				continue;
			}
			Set<BareLicensingSingleReport.XLicense> xlic = server.identifyLicense(licenseFile);
			// Null and empty replies are both treated as an unrecognised file, and the loop moves
			// on.
			if (xlic == null || xlic.isEmpty()) {
				log.debug("Unable to identifiy a license from file {}", licenseFile);
				continue;
			}

			Set<BareLicense> licenses = xlic.stream().map(x -> toBare(x)).collect(Collectors.toSet());
			log.debug("Licenses found from file {}: {}", licenseFile, licenses);
			all.addAll(licenses);
		}
		return all;
	}

	private BareLicense toBare(BareLicensingSingleReport.XLicense x) {
		return new BareLicense(x.id, x.name, x.urls);
	}

	/**
	 * Searches for known license files within a specific folder.
	 * 
	 * @param folder
	 * @return the license files found
	 */
	public static List<File> findLicenseFileNames(File folder) {
		List<File> res = new ArrayList<>();
		File[] files = folder.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read; callers then
		// get an empty list, not an error.
		if (files == null) {
			log.debug("Unable to list entries of folder {}", folder);
			return res;
		}

		for (File file : files) {
			if (!file.isFile()) {
				log.debug("Skipping entry {} as it's not a file", file);
				continue;
			}

			// Only the text after the last dot is stripped, so "LICENSE.APACHE.txt" becomes
			// "LICENSE.APACHE". Upper-casing makes the match case-insensitive.
			String name = Files.getNameWithoutExtension(file.getName()).toUpperCase();

			// "LICENSE", "LICENCE" and "COPYING" cannot all prefix one name, so each file is added
			// at most once.
			for (String licenseFileName : LICENSE_FILE_NAMES) {
				if (name.startsWith(licenseFileName)) {
					if (hasValidExtension(file)) {
						log.debug("License file identified: {}", name);
						res.add(file);
					}
				}
			}
		}

		return res;
	}

	private final static Set<String> GOOD_EXTENSIONS = CollectionFunctions.asSet("txt", "lic", "md");

	private static boolean hasValidExtension(File licenseFile) {
		String licenseFileName = licenseFile.getName();
		int i = licenseFileName.lastIndexOf('.');
		// A dot at index 0, as in ".license", is treated as an extension and is rejected.
		if (i == -1) {
			// if no extension at all we do accept it
			return true;
		}
		// however if we have an unknown extension, we don't accept it (this is because
		// we dont't want to take in files such "license.zip" or "license.exe" but also
		// "license.java"
		String xtn = licenseFileName.substring(i + 1).toLowerCase().trim();
		return GOOD_EXTENSIONS.contains(xtn);
	}

}
