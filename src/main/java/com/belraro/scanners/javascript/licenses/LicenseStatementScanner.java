package com.belraro.scanners.javascript.licenses;

import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseStatementScanner {

	public static final Logger log = LoggerFactory.getLogger(LicenseStatementScanner.class);

	private static final int MAX_HEADER_LENGTH = 255;

	// exact matches must be in lowercase
	private static Map<String, String> exactos = new HashMap<>();
	static {
		exactos.put("licensed under the apache license, version 2.0", "APACHE-2.0");
		exactos.put("mit license", "MIT");
		exactos.put("distributed under the gnu lesser general public license", "LGPL");
		exactos.put("distributed under the eclipse public license", "EPL");
	}

	// perfect match must be an exact match in lowercase, without any extra content
	private static Map<String, String> perfectos = new HashMap<>();
	static {
		perfectos.put("public domain", "PUBDOM");
	}

	private static Pattern[] singles = new Pattern[] {
		Pattern.compile("SPDX-License-Identifier: (\\S+)", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("Free to use under the (\\S+) license", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("Licensed under the (\\S+) license", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("License\\s*:\\s(\\S+)", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("\\(The (\\S+) license\\)", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("Copyright:.*is in the (public domain).*", Pattern.CASE_INSENSITIVE), //
	};

	private static Pattern[] doubles = new Pattern[] {
		Pattern.compile("Dual licensed under the (.+) and (.+) licenses", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("Available under the (.+) and (.+) license", Pattern.CASE_INSENSITIVE), //
		Pattern.compile("\\| (.+) & (.+)", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Licensed under (.+) & (.+)", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Dual (.+)/(.+) license", Pattern.CASE_INSENSITIVE),
		Pattern.compile("Dual licensed: (.+)/(.+)", Pattern.CASE_INSENSITIVE),
		Pattern.compile("dual-licensed under the(.+)and\\s+the(.+)", Pattern.CASE_INSENSITIVE)
	};

	private static Map<String, Pattern> metaMatchers = new HashMap<>();
	static {
		metaMatchers.put("LGPL-", Pattern.compile( //
			".*GNU[\\s,]+Lesser[\\s,]+General[\\s,]+Public[\\s,]+License[\\s,]+Version[\\s,]+(\\S+).*",
			Pattern.CASE_INSENSITIVE));

		metaMatchers.put("BUSL-", Pattern.compile( //
			".*Business Source License (\\S+).*",
			Pattern.CASE_INSENSITIVE));

		metaMatchers.put("SIL-", Pattern.compile(
			".*licensed under the SIL Open Font License.*Version[\\s,]+(\\S+).*",
			Pattern.CASE_INSENSITIVE));
	};

	private static Map<String, String[]> matchBySentence = new HashMap<>();
	static {
		matchBySentence.put("LGPLv3+", new String[] { "GNU", "Lesser", "General", "Public", "License", "version", "3", "or", "later" });
	}

	private static Map<String, String> namesToIds = new HashMap<>();
	static {
		namesToIds.put("GPLV1", "GPL-2.0");
		namesToIds.put("GPLV2", "GPL-2.0");
		namesToIds.put("GPLV3", "GPL-3.0");
		namesToIds.put("PUBLIC DOMAIN", "PUBDOM");
	}

	/**
	 * At this stage, since we might have a LOT of source code in our hands, a naive
	 * RegEx solution might not suffice.
	 *
	 * Therefore, we adopt the following strategy:
	 *
	 * 1) Split in logical lines (if the source file is minified with no newlines, we
	 * might end up with a single line)
	 *
	 * 2) Do a first scan, looking for direct matches
	 *
	 * 3) If we find no exact matches, start a "sentence scanner" to search for tokens
	 * Finding sentences is not easy, since words can be broken. If we decide to take
	 * the whole content at once and break it in to tokens manually, we might lose
	 * information such as whitespace which we can reuse to ease the detection process
	 */
	public Set<String> find(String header) {
		// first of all, avoid minified source files and the like
		String first = StringFunctions.firstLine(header, MAX_HEADER_LENGTH);
		// A first line that fills the whole 255-character budget is taken as minified code, and no
		// license ids are returned. findUrls has no such guard.
		if (first.length() == MAX_HEADER_LENGTH)
			return Collections.emptySet();

		// then split in lines or sentences as needed
		Set<String> licenses = collectLicenses(StringFunctions.splitInLines(header), false);
		// The sentence pass runs only when the line pass finds nothing, and only that pass tries
		// token matching.
		if (licenses.isEmpty()) {
			licenses = collectLicenses(StringFunctions.splitInSentences(header), true);
		}
		return licenses;
	}

	/**
	 * The first segment with any match decides the result. Within a segment the checks run in
	 * priority order: doubles, exact, perfect, singles, meta, then token sentences.
	 */
	private Set<String> collectLicenses(List<String> segments, boolean sentences) {

		for (String segment : segments) {

			String lowerCaseLine = segment.toLowerCase();

			// check dual licensing with regular expressions
			for (Pattern regex : doubles) {
				Matcher matcher = regex.matcher(segment);
				// Example: "Dual licensed under the MIT and GPLv2 licenses" yields {MIT, GPL-2.0}.
				// The groups are greedy, so with three names the first group takes the first two,
				// e.g. "MIT and GPL".
				if (matcher.find()) {
					Set<String> res = CollectionFunctions.asSet(toId(matcher.group(1)), toId(matcher.group(2)));
					log.debug("Regex (double licensed) match found: {}", res);
					return res;
				}
			}

			// check the exact matches with the pre-canned strings
			for (String exacto : exactos.keySet()) {
				if (lowerCaseLine.contains(exacto)) {
					Set<String> res = CollectionFunctions.asSet(exactos.get(exacto));
					log.debug("Exact match found: {}", res);
					return res;
				}
			}

			// check the perfect matches with the precanned strings
			for (String perfecto : perfectos.keySet()) {
				// The whole segment must equal the key. Leading spaces or a trailing period stop
				// it from matching.
				if (lowerCaseLine.equals(perfecto)) {
					Set<String> res = CollectionFunctions.asSet(perfectos.get(perfecto));
					log.debug("Perfect match found: {}", res);
					return res;
				}
			}

			// check the regular expressions
			for (Pattern regex : singles) {
				Matcher matcher = regex.matcher(segment);
				if (matcher.find()) {
					Set<String> res = CollectionFunctions.asSet(toId(matcher.group(1)));
					log.debug("Regex (singles) match found: {}", res);
					return res;
				}
			}

			// now check the meta matchers
			for (String id : metaMatchers.keySet()) {
				Pattern regex = metaMatchers.get(id);
				Matcher matcher = regex.matcher(segment);
				if (matcher.find()) {
					// Example: "GNU Lesser General Public License, Version 2.1," yields
					// "LGPL-2.1". Because this runs before token matching, such text never reaches
					// "LGPLv3+".
					String version = cleanupVersion(matcher.group(1));
					Set<String> res = CollectionFunctions.asSet(id + version);
					return res;
				}
			}

			if (sentences) {
				// finally, check the match by sentences
				for (String id : matchBySentence.keySet()) {
					String[] tokens = matchBySentence.get(id);
					if (matchByTokens(segment, tokens)) {
						return Collections.singleton(id);
					}
				}
			}
		}

		return Collections.emptySet();
	}

	/**
	 * Key tokens must appear in order but need not be adjacent. Each token must match a whole
	 * word, ignoring case, so "3," does not match "3". keyTokens must be non-empty.
	 */
	private boolean matchByTokens(String segment, String[] keyTokens) {
		String[] textTokens = segment.split("\\s+"); // <-- GOOD ENOUGH FOR THIS SCANNER, BUT JUST BARELY
		int keyIndex = 0;
		boolean found = false;
		for (String textToken : textTokens) {
			if (textToken.equalsIgnoreCase(keyTokens[keyIndex])) {
				keyIndex++;
				if (keyIndex == keyTokens.length) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Only one trailing character is removed, so "2.1)." becomes "2.1)".
	 */
	private String cleanupVersion(String version) {
		if (version == null || version.isEmpty())
			return "";

		// lose trailing punctuation
		char lastChar = version.charAt(version.length() - 1);
		if (!Character.isLetterOrDigit(lastChar))
			version = version.substring(0, version.length() - 1);

		return version;
	}

	public Set<BareLicense> toBareLicenses(Set<String> idens) {
		return idens.stream().map(x -> new BareLicense(x)).collect(Collectors.toSet());
	}

	public Set<BareLicense> toBareLicensesByUrls(Set<String> urls) {
		return urls.stream().map(x -> new BareLicense("", x)).collect(Collectors.toSet());
	}

	/**
	 * Unmapped names are returned trimmed with their original case. Example: " gplv3" becomes
	 * "GPL-3.0".
	 */
	private String toId(String name) {
		// FIXME: we should make the comparison ignoring spaces probably
		String iden = name.trim();
		String id = namesToIds.get(iden.toUpperCase());
		if (id == null)
			id = iden;
		return id;
	}

	private static final Pattern PATTERN_HEADER_IDENTIFY = Pattern.compile("/\\*\\*(.*?)\\*/", Pattern.DOTALL);
	private static final Pattern PATTERN_URL_IDENTIFIER = Pattern.compile("(https?|ftp|file)://[^\\s()<>]+", Pattern.CASE_INSENSITIVE);
	/**
	 * This method scans the header of the file looking for URLs that might contain
	 * descriptions of the license, something that might be of importance for
	 * the users of this scanner.
	 * 
	 * The method operates on the following basis:
	 * 
	 * - we take the full text of the header, we collect every single URL that we
	 * find in it.
	 */
	public Set<String> findUrls(String header) {
		Set<String> urls = new HashSet<>();

		Matcher matcher = PATTERN_HEADER_IDENTIFY.matcher(header);
		if (matcher.find()) {
			String section = matcher.group(1);

			Matcher urlMatcher = PATTERN_URL_IDENTIFIER.matcher(section);
			while (urlMatcher.find()) {
				// A URL ends at whitespace, a parenthesis or an angle bracket, so trailing
				// punctuation such as a period stays part of it.
				urls.add(urlMatcher.group());
			}
		}

		return urls;
	}

	/**
	 * License ids become BareLicense(id). URLs become BareLicense with an empty id, and they are
	 * still collected when the id scan returned nothing.
	 */
	public Set<BareLicense> findAll(String licenseText) {
		Set<BareLicense> res = new HashSet<>();
		find(licenseText).stream().forEach(x -> res.add(new BareLicense(x)));
		findUrls(licenseText).stream().forEach(x -> res.add(new BareLicense("", x)));
		return res;
	}
}
