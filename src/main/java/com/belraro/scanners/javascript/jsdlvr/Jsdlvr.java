/*
 * Looks up the published versions of a JavaScript package on the jsDelivr data API. getVersions
 * turns a library name into candidate npm package names and queries each in turn until one returns
 * a non-empty versions array. The candidates are either the single mapped name from the configured
 * mappings or the guesses from Cdnjs.createMaybeNames. Every request first takes a permit from one
 * rate limiter held by the instance, and any failure yields an empty list instead of an exception.
 */
package com.belraro.scanners.javascript.jsdlvr;

import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.io.RemoteSource;
import com.belraro.scanners.javascript.cdnjs.Cdnjs;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jsdlvr {

	private static final Logger log = LoggerFactory.getLogger(Cdnjs.class);
	private static final Type LIST_OF_STRINGS = new TypeToken<List<String>>() {
	}.getType();

	private final JsdlvrConfig config;
	private final RateLimiter limiter;
	private final Properties mappings;

	public Jsdlvr(JsdlvrConfig config) {
		this.config = config;
		// One limiter serves every request this instance makes, so all lookups together stay under
		// the configured calls per second.
		this.limiter = RateLimiter.create(config.jsdlvrMaxCallsPerSecond());
		mappings = Cdnjs.extractMappings(config.jsdlvrNameMappings());
	}

	public List<String> getVersions(String name) {
		Set<String> maybenames = createNames(name);
		for (String maybename : maybenames) {
			// A failed or unknown candidate returns an empty list rather than throwing, so the
			// loop simply moves on to the next guess.
			List<String> versions = doGetVersions(maybename);
			if (!versions.isEmpty())
				return versions;
		}
		return Collections.emptyList();
	}

	private Set<String> createNames(String name) {
		// Keys are matched on the lowercased, trimmed name, so " Twitter-Bootstrap " hits the
		// default entry and yields only bootstrap, skipping the guessed variants.
		String mapped = mappings.getProperty(name.toLowerCase().trim());
		if (mapped != null)
			return CollectionFunctions.asSet(mapped);
		return Cdnjs.createMaybeNames(name);
	}

	private List<String> doGetVersions(String name) {
		// With the default root and name bootstrap this is the root followed by
		// /v1/package/npm/bootstrap.
		String url = config.jsdelivrApiRoot().toExternalForm() + "/v1/package/npm/" + name;
		try {
			// Blocks until a permit is free, before the connection is opened.
			limiter.acquire();

			log.debug("url is {}", url);

			RemoteSource source = new RemoteSource(new URL(url));
			try (JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(source.openInputStream())))) {
				JsonObject response = GsonFunctions.gson.fromJson(reader, JsonObject.class);
				log.debug("Response from {}: {}", url, response);

				// When this yields null, the method falls through to the empty list below.
				JsonArray versions = GsonFunctions.asJsonArray(response.get("versions"));
				if (versions != null) {
					List<String> result = GsonFunctions.gson.fromJson(versions, LIST_OF_STRINGS);
					return result;
				}
			}

		} catch (FileNotFoundException ex) {
			// A missing package is an ordinary miss, so it is logged only at debug level.
			log.debug("Package {} not found at url {}", name, url);
		} catch (Exception ex) {
			log.warn("Unexpected exception accessing url " + url, ex);
		}
		return Collections.emptyList();
	}

	public static void main(String[] args) {
		JsdlvrConfig config = ConfigFactory.create(JsdlvrConfig.class);

		Jsdlvr finder = new Jsdlvr(config);

		dump(finder, "twitter-bootstrap");
		dump(finder, "bootstrap");
		dump(finder, "angularjs");
		dump(finder, "angular.js");
		dump(finder, "angular");
		dump(finder, "jquery");
	}

	private static void dump(Jsdlvr finder, String name) {
		System.err.println(name + ": " + finder.getVersions(name));
	}
}
