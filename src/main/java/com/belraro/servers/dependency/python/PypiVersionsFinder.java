/*
 * Looks up the published versions of a Python package through the PyPI JSON endpoint and returns
 * them sorted. getVersions lowercases the name, formats it into the package URL and opens it
 * through RemoteSource. It then hands the stream to extractVersions, which walks the top-level
 * JSON object with a streaming reader. That method passes the object-valued "releases" entry to
 * handleReleases and skips every other top-level value with the shared Gson helpers.
 */
package com.belraro.servers.dependency.python;

import static com.google.gson.stream.JsonToken.BEGIN_ARRAY;
import static com.google.gson.stream.JsonToken.BEGIN_OBJECT;
import static com.google.gson.stream.JsonToken.END_OBJECT;
import static com.belraro.common.functions.GsonFunctions.handleArray;
import static com.belraro.common.functions.GsonFunctions.handleObject;
import static com.belraro.common.functions.GsonFunctions.skipSingleElement;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.common.io.RemoteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiVersionsFinder {

	private static final VersionNumberComparator COMPARATOR = new VersionNumberComparator();
	private static final Logger log = LoggerFactory.getLogger(PypiVersionsFinder.class);
	
	private static final String URL_FOR_PACKAGE = "https://pypi.org/pypi/%s/json";

	
	
	public List<String> getVersions(String name) {
		
		try {			
			val url = String.format(URL_FOR_PACKAGE, name.toLowerCase());
			val source = new RemoteSource(new URL(url));			
			
			try (InputStream is = source.openInputStream()) {
				
				return extractVersions(is);
				
			} catch (FileNotFoundException ex) {
				
				// A FileNotFoundException while opening or reading the stream counts as "package
				// not found" and yields an empty list instead of an error.
				log.info("repo info not found at url {} for library {}", url, name);
				return Collections.emptyList();
				
			}
		} catch (Exception e) {
			// Every other failure is logged and rethrown wrapped in an unchecked exception. This
			// includes a malformed URL, other I/O errors and JSON that does not match the expected
			// shape.
			log.warn("Unexpected exception for library {}", name);
			throw new RuntimeException(e);
		}		
	}
	
	public List<String> extractVersions(InputStream is) throws IOException {		
		
		// Remains an empty list when no object-valued "releases" key is found.
		List<String> output = Collections.emptyList();		
		
		JsonToken next;		
		try (JsonReader reader = new JsonReader(new InputStreamReader(is))) {			

			reader.beginObject();

			// Reads name/value pairs until the closing brace of the top-level object.
			while ((next = reader.peek()) != null && next != END_OBJECT) {

				val name = reader.nextName();

				if (reader.peek() == BEGIN_OBJECT) {
					
					// "releases" counts only when its value is an object; an array or scalar under
					// that name is skipped.
					if ("releases".equals(name)) {
						output = handleReleases(reader);
					} else {
						handleObject(reader);
					}				
					
				} else if (reader.peek() == BEGIN_ARRAY) {
					
					handleArray(reader);
					
				} else {
					
					skipSingleElement(reader);
					
				}
			}

		}
		
		Collections.sort(output, COMPARATOR);
		return output;
	}
	
	/**
	 * Collects every key of the releases object in document order and skips each key's value
	 * whatever its shape. For example, {"1.0": [], "1.1": []} yields ["1.0", "1.1"].
	 */
	private List<String> handleReleases(JsonReader reader) throws IOException {

		val output = new ArrayList<String>();
		
		JsonToken next;
		reader.beginObject();

		while ((next = reader.peek()) != null && next != END_OBJECT) {

			val name = reader.nextName();

			output.add(name);

			if (reader.peek() == BEGIN_OBJECT) {

				handleObject(reader);

			} else if (reader.peek() == BEGIN_ARRAY) {

				handleArray(reader);

			} else {

				skipSingleElement(reader);

			}
		}
		// Consuming the closing brace is required; otherwise the outer loop would peek END_OBJECT
		// and stop, dropping any top-level keys after "releases".
		reader.endObject();

		return output;
	}
	
}
