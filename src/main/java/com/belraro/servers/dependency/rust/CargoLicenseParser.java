/*
 * Turns cargo tree lines of the form "name vVERSION|LICENSE|" into a map from dependency to its
 * license set. Each line is handled independently by ingest, called directly or through the
 * LineGobbler from gobbler, and results build up in one map that getResults returns.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.system.LineGobbler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CargoLicenseParser {

	private static final Logger log = LoggerFactory.getLogger(CargoTreeParser.class);


	/**
	 * The greedy first group backtracks to the last whitespace before a "v", e.g. "foo v1.2.3
	 * (/src)" gives "foo" and "1.2.3 (/src)".
	 */
	private static final String PKG_REGEX = "(.+)\\s+v(.+)";
	private static final Pattern PKG_PATTERN = Pattern.compile(PKG_REGEX, Pattern.CASE_INSENSITIVE);
	private Map<BareDependency, Set<BareLicense>> results = new HashMap<>();

	public void ingest(String line) {
		String[] tokens = line.split("\\|");
		// A line of only pipes splits into an empty array, because split drops trailing empty
		// strings.
		if (tokens.length < 1) {
			log.debug("Nothing to ingest from line '{}'", line);
			return;
		}

		Matcher matcher = PKG_PATTERN.matcher(tokens[0]);
		if (!matcher.find()) {
			log.debug("Nothing to ingest from line '{}'", line);
			return;
		}

		String name = matcher.group(1);
		// Cuts at the first space, so "1.2.3 (/src)" becomes "1.2.3".
		String version = cleanup(matcher.group(2));
		// A line with nothing after the first pipe yields no license and adds no entry.
		String license = tokens.length > 1 ? tokens[1] : null;

		if (license != null) {
			BareDependency depe = new BareDependency(name, version, Scope.compile);
			Set<BareLicense> lices = BareLicense.collectFromExpression(license);
			log.debug("Collected license '{}' for library {}@{}", license, name, version);
			results.put(depe, lices);
		} else {
			log.debug("Cannot collect license for library {}@{}", name, version);
		}
	}

	private String cleanup(String versionText) {
		int i = versionText.indexOf(' ');
		if (i != -1) {
			return versionText.substring(0,i);
		} else {
			return versionText;
		}
	}

	public Map<BareDependency, Set<BareLicense>> getResults() {
		return results;
	}

	public LineGobbler gobbler() {
		return new LineGobbler() {
			@Override
			public void process(String type, String line) {
				try {
					CargoLicenseParser.this.ingest(line);
				} catch (Exception ex) {
					// Errors are logged per line so one bad line does not stop the rest of the
					// output from being processed.
					log.warn("Unexpected error ingesting line:\n" + line + "\n", ex);
				}
			}
		};
	}

}
