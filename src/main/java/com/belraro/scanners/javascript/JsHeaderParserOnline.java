/*
 * Layers online knowledge on top of another JsHeaderParser, the offline one by default. At
 * construction it downloads a marker list through a caching SmartDownloader and keeps each
 * "name=word,word" line as a Marker. For headers, the wrapped parser runs first. A missing name is
 * then sought through the markers, then by asking Cdnjs about hyphen-joined word pairs and single
 * words, and a missing version comes from the first word holding an accepted version. Paths go
 * straight to the wrapped parser.
 */
package com.belraro.scanners.javascript;

import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.io.SmartDownloader;
import com.belraro.scanners.javascript.cdnjs.Cdnjs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsHeaderParserOnline implements JsHeaderParser {
	
	private static final Logger log = LoggerFactory.getLogger(JsHeaderParserOnline.class);
	
	private static class Marker {
		public String libraryName;
		public Set<String> markers;

		public Marker(String libraryName, String[] markers) {
			this.libraryName = libraryName;
			this.markers = Collections.unmodifiableSet(CollectionFunctions.asSet(markers));
		}

		@Override
		public String toString() {
			return GsonFunctions.gson.toJson(this);
		}

		/**
		 * Every marker word must appear among the header words, compared ignoring case; a marker
		 * with an empty set matches any header.
		 */
		public boolean matches(String[] words) {
			for (String marker : markers) {
				boolean found = false;
				for (String word : words) {
					if (marker.equalsIgnoreCase(word)) {
						found = true;
						break;
					}
				}
				if (!found) return false;
			}
			return true;
		}
	}

	private static final String MARKERS_URL = "https://markers.example/vanilla-js-markers/markers.txt";

	private final JsHeaderParser parser;
	private final Cdnjs cdnjs;
	private final List<Marker> markers;
	
	public JsHeaderParserOnline(Cdnjs cdnjs, HttpClient client) {
		this(new JsHeaderParserOffline(), cdnjs, client);
	}

	public JsHeaderParserOnline(JsHeaderParser parser, Cdnjs cdnjs, HttpClient client) {
		this.parser = parser;
		this.cdnjs = cdnjs;
		// Markers are fetched during construction, so building this parser performs disk and
		// possibly network I/O. A failed download leaves the list empty, while an uncreatable
		// cache folder throws from the constructor.
		this.markers = loadMarkers(client);
	}

	@Override
	public Info parseFromHeader(String header) {
		// Splitting on whitespace and commas gives the words that marker matching, Cdnjs lookups
		// and the version fallback all use.
		String[] words = header.split("\\s+|,");
		
		Info base = parser.parseFromHeader(header);
		String name = extractLibraryName(words, base);
		// Without a name the whole result is Info.NONE, even if a version was found.
		if (name==null) return Info.NONE;

		return new Info(name, extractLibraryVersion(words, base));
	}
	private String extractLibraryName(String[] words, Info base) {
		String name = doExtractLibraryName(words, base);
		
		// jquery plugins are not jquery
		if ("jquery".equalsIgnoreCase(name)) {
			// Any word equal to "plugin" ignoring case makes the name null, which parseFromHeader
			// turns into Info.NONE.
			Optional<String> plugin = 
				Arrays.stream(words)
					.map(x -> x.toLowerCase())
					.filter(x -> "plugin".equals(x))
					.findAny();
			return (plugin.isPresent())?null:name;
		}
		
		return name;
	}

	/**
	 * Order matters: a name from the wrapped parser wins, then the first matching marker in file
	 * order. After that, each position checks the lower-cased pair "word-next" before the single
	 * word as written, e.g. "Data Tables 1.2" checks "data-tables" before "Data". A blacklisted
	 * word is skipped without becoming lastWord.
	 */
	private String doExtractLibraryName(String[] words, Info base) {
		if (base.name != null) return base.name;
		
		// look for words that might include library names
		for (Marker marker : markers) {
			if (marker.matches(words)) return marker.libraryName;
		}
		
		String lastWord = "";
		for (int i=0; i<words.length; i++) {
			if (i<words.length-1) {
				String dword = (words[i] + "-" + words[i+1]).toLowerCase();
				String name = cdnjs.getLibraryName(dword);
				if (name != null)
					return name;
			}

			String word = words[i];

			if (JsHeaderParserOffline.NAMES_BLACKLIST.contains(word)) continue;
			
			// a word following "for" names what the library is used with, not the library itself
			if (!"for".equals(lastWord)) {
				// try finding this word on cdnjs
				String name = cdnjs.getLibraryName(word);
				if (name != null)
					return name;
			}
			lastWord = word;
		}
		return null;
	}

	/**
	 * Falls back to the first header word that findVersion accepts.
	 */
	private String extractLibraryVersion(String[] words, Info base) {
		if (base.version != null) return base.version;
		
		// look for words that might include library libraryVersion
		for (String word : words) {
			String version = JsHeaderParserOffline.findVersion(word);
			if (version!=null) {
				return version;
			}
		}
		return null;
	}

	private List<Marker> loadMarkers(HttpClient client) {
		SmartDownloader downloader = createSmartDownloader(client);
		
		File file = download(downloader, MARKERS_URL);
		if (file==null) {
			log.debug("No markers loaded, empty file");
			return Collections.emptyList();
		}

		List<Marker> result = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
			String line; 
			while( (line = reader.readLine()) != null) {
				// Blank lines and '#' lines are ignored, and text after a second '=' is dropped.
				// Marker words are split on ',' without trimming, so surrounding spaces stay part
				// of each word.
				if (line.isEmpty() || line.charAt(0)=='#') continue;
				String[] tokens = line.split("\\=");
				if (tokens.length < 2) continue;
				Marker marker = new Marker(tokens[0], tokens[1].split(","));
				result.add(marker);
				log.debug("Loaded marker {}", marker);
			}
		} catch (IOException e) {
			log.error("Unable to load markers from file " + file, e);
		}
		return result;
	}

	private File download(SmartDownloader downloader, String url) {
		log.debug("Downloading from url {}", url);
		try {
			File res = downloader.getNow(url).file;
			// A returned file that does not exist on disk counts as no file.
			return res.exists() ? res : null;
		} catch (Exception ex) {
			log.error("Unable to download url "+url, ex);
			return null;
		}
	}

	private SmartDownloader createSmartDownloader(HttpClient client) {
		return new SmartDownloader(client, cacheFolder());
	}

	/**
	 * Creates the cache subfolder under SmartDownloader's default folder when needed and throws if
	 * it still does not exist.
	 */
	private File cacheFolder() {
		File folder = new File(SmartDownloader.DEFAULT_CACHE_FOLDER, "vanilla-js-markers");
		log.debug("Using cache folder {}", folder);
		folder.mkdirs();
		if (!folder.exists()) {
			throw new RuntimeException("Unable to create cache folder");
		}
		return folder;
	}

	@Override
	public Info parseFromPath(String aPath) {
		return parser.parseFromPath(aPath);
	}

}
