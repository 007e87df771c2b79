/*
 * Builds a conanfile.py from the [requires] section of a conanfile.txt in the same folder. run
 * reads the requirement lines and joins them as quoted Python strings. It then writes the
 * configured template with those strings in place of REQUIREMENTS, reporting each failure as a
 * failed Result.
 */
package com.belraro.servers.dependency.conan;

import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConanPyGenerator {

	private static final Logger log = LoggerFactory.getLogger(ConanPyGenerator.class);

	private ConanConfig config;

	public ConanPyGenerator(ConanConfig config) {
		this.config = config;
	}

	public Result run(File folder) {
		File conanfile = new File(folder, config.conanTxtFileName());
		if (!conanfile.exists()) {
			return BareResult.asFailure("File " + conanfile.getName() + " not found in folder " + folder);
		}

		List<String> reqs = readRequirements(conanfile);
		// Null only when reading the file threw; a file without a [requires] section gives an
		// empty list and still produces a conanfile.py.
		if (reqs == null) {
			return BareResult.asFailure("Unable to find requirements in " + conanfile);
		}

		try {
			createConanPyFile(folder, reqs);
			return BareResult.asSuccess();
		} catch (Exception ex) {
			log.debug("Unexpected", ex);
			return BareResult.asFailure(ex.getMessage());
		}
	}

	private void createConanPyFile(File folder, List<String> reqs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String req : reqs) {
			// Requirements zlib/1.2.11 and boost/1.70.0 become 'zlib/1.2.11','boost/1.70.0', which
			// fills the list brackets of the default template.
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("'").append(req).append("'");
		}
		String requirementString = sb.toString();
		log.debug("Requirement string: '{}'", requirementString);

		File conanPyFile = new File(folder, config.conanPyFileName());
		String content = config.conanFilePyTemplate().replace("REQUIREMENTS", requirementString);
		// Overwrites any existing conanfile.py; the bytes use the platform default charset.
		Files.write(conanPyFile.toPath(), content.getBytes());
	}

	private List<String> readRequirements(File conanfile) {
		try (BufferedReader reader = new BufferedReader(new FileReader(conanfile))) {
			String line;

			List<String> reqs = new ArrayList<>();
			boolean reading = false;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				} else if ("[requires]".equals(line)) {
					reading = true;
					continue;
				} else if (!reading) {
					continue;
				} else if (line.charAt(0) == '[') {
					break;
				}
				reqs.add(line);
			}
			log.debug("Requirements read: {}", reqs);
			return reqs;
		} catch (Exception any) {
			return null;
		}
	}

	public static ConanPyGenerator forTest() {
		// System properties override the defaults declared in ConanConfig.
		ConanConfig config = ConfigFactory.create(ConanConfig.class, System.getProperties());
		return new ConanPyGenerator(config);
	}
}
