/*
 * Derives library name and version without network access. Path parsing drops any query, takes the
 * last path segment, removes hex-looking slugs and JavaScript extensions, and trims leading '-' or
 * '_' from non-CDN names. The version is read from the whole path for known CDN hosts, and
 * otherwise from the file name or query string. Header parsing walks the lines until one yields a
 * version with a short major part, then picks the name from tokens on that same line.
 * parseFromPath and parseFromHeader catch any exception, log it and return Info.NONE.
 */
package com.belraro.scanners.javascript;

import com.h3xstream.retirejs.util.RegexUtil;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.scanners.javascript.cdnjs.Cdnjs;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsHeaderParserOffline implements JsHeaderParser {

	private static final Logger log = LoggerFactory.getLogger(JsHeaderParserOffline.class);

	/**
	 * Any path containing one of these host substrings is parsed as a CDN address, where the
	 * version is matched against the whole path rather than only the file name.
	 */
	public static final String[] CDNS_FINGERPRINTS = new String[] {
			"ajax.aspnetcdn.com",
			"ajax.googleapis.com",
			"cdnjs.cloudflare.com",
			"yastatic.net",
			"cdn.jsdelivr.net",			
			"unpkg.com",
			"stackpath.bootstrapcdn.com",
			"cdn.auth0",
	};

	/**
	 * Matches dotted numbers with at least two parts such as "3.5.1"; a bare "3" does not match.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");
	/**
	 * Captures a run of letters, digits, '@', '-', '.' or '/' that is followed by whitespace, ';'
	 * or ':'; a token at the very end of a line, with nothing after it, is not captured.
	 */
	private static final Pattern PACKAGE_PATTERN = Pattern.compile("((@|[a-z]|[A-Z]|\\d|\\-|\\.|/)+)[\\s;:]");

	public static final String[] FILE_ENDS = Cdnjs.JS_EXTENTIONS;
	/**
	 * File-name substrings after which everything is dropped, e.g. "lib.pagespeed.abc.js" is cut
	 * to "lib" before extension checks.
	 */
	public static final String[] FILE_TRUNCATORS = new String[] {
			".pagespeed",
	};
	
	public static final Set<String> NAMES_BLACKLIST = CollectionFunctions.asSet(new String[] {
			"at",
			"http",
	});

	/**
	 * Characters removed from the start of a parsed name only; occurrences further in are kept.
	 */
	private static final String TRASH_PREFIX_CHARS = "-_";

    
	@Override
	public Info parseFromPath(String aPath) {
		try {
			return doParseFromPath(aPath);
		} catch (Exception any) {
			log.warn("Cannot parse path: \"" + aPath +'"', any);
			return Info.NONE;
		}
	}
	
	/**
	 * A fingerprint found anywhere in the path, including in a query string, routes it to CDN
	 * parsing.
	 */
	public Info doParseFromPath(String aPath) {
		for(String fingerprint : CDNS_FINGERPRINTS)
			if (aPath.contains(fingerprint))
				return parseStandardCdnPath(aPath);
		
		return parseStandardPath(aPath);
	}

    private Info parseStandardCdnPath(String aPath) {
        String path = aPath.replaceAll("%3F", "?");

        String name = getLibraryName(path);
		// Unlike the non-CDN case, the version pattern runs over the whole path, so a version
		// directory before the file name is found too.
		String version = RegexUtil.simpleMatch(VERSION_PATTERN, path);
        return new Info(name, version);
    }
    
    private Info parseStandardPath(String aPath) {
        String path = aPath.replaceAll("%3F", "?");

        String name = getLibraryName(path);

		// Outside CDN paths only the extracted name is searched for a version, e.g. "lib-1.2.3"
		// yields "1.2.3".
		String version = RegexUtil.simpleMatch(VERSION_PATTERN, name);
		if (!StringFunctions.isEmpty(version)) {
			// When the name is nothing but the version, the parent directory is used instead, e.g.
			// "/x/lib/1.2.3" gives "lib".
			if (version.equals(name))
				name = getFilenameFromPreviousPathPart(aPath);
			Matcher matcher = VERSION_PATTERN.matcher(name);
			name = matcher.replaceAll("");
			if (!name.isEmpty()) {
				// Drops one trailing non-letter left behind by removing the version, e.g.
				// "lib-1.2.3" becomes "lib-" and then "lib".
				char lastChar = name.charAt(name.length()-1);
				if (!Character.isAlphabetic(lastChar)) {
					name = name.substring(0, name.length()-1);	
				}	
			}
		}
		if (StringFunctions.isEmpty(version)) {
			// Without a version in the name, text after the last '?' (or the last ',' when there
			// is no '?') is read as a query string, e.g. "lib.js?v=2.4.0" yields "2.4.0"; a symbol
			// at index 0 does not count.
			int lastQmark = lastIndexOf(path, '?', ',');
			if (lastQmark>0) {
				// possible query string spotted
				String qstring = path.substring(lastQmark+1);
				version = findVersion(qstring);
			} else {
				// names holding an '=' look like query parameters, not libraries
				if (name.indexOf('=')!=-1)
					name = null;
			}
		}

		// remove trash
		name = cleanup(name);
		
		// An empty or null name discards any version found.
		return StringFunctions.isEmpty(name)?Info.NONE:new Info(name, version);
    }
    
	/**
	 * Returns the second-to-last '/'-separated segment, or null when the split gives two or fewer
	 * parts, e.g. "lib/1.2.3" gives null.
	 */
	public String getFilenameFromPreviousPathPart(String aPath) {
		String name=null; 
		String[] parts = aPath.split("/");
		if (parts.length > 2) {
			name = parts[parts.length-2];
		}
		return name;
	}

	/**
	 * Only the leading run of trash characters is removed, e.g. "_-lib_x" becomes "lib_x".
	 */
	private String cleanup(String name) {
		// remove trash prefixes
		if (null==name) return null;
		boolean inPrefix = true;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<name.length(); i++) {
			char c = name.charAt(i);
			boolean trash = TRASH_PREFIX_CHARS.indexOf(c) != -1;
			if (inPrefix) {
				if (!trash) {
					sb.append(c);
					inPrefix = false;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Tries the symbols in the given order and returns the last position of the first one present,
	 * not the greatest position over all symbols: for "a?b,c" with '?' then ',' it returns 1.
	 */
	public int lastIndexOf(String path, char... symbols) {
		for(char c : symbols) {
			int index = path.lastIndexOf(c);
			if (index!=-1) return index;
		}
		return -1;
	}


	/**
	 * Same order rule as lastIndexOf: this returns the first position of the first symbol present,
	 * in argument order.
	 */
	public int indexOf(String path, char... symbols) {
		for(char c : symbols) {
			int index = path.indexOf(c);
			if (index!=-1) return index;
		}
		return -1;
	}

	/**
	 * Truncators are searched in the original file name, so a hit replaces any slug removal done
	 * just before. Only the first suffix in Cdnjs.JS_EXTENTIONS order that matches is removed, so
	 * list order decides between overlapping endings.
	 */
	private String getLibraryName(String path) {
        String filename = getFilename(path);
        String name = removeSlugs(filename);

		// temporary name for very small names like "a.js"
		if (name.length() <= 2) return "";
        
        // search for premature legit JS terminators
		for(String trunc : FILE_TRUNCATORS) {
			int i = filename.indexOf(trunc);
			if (i != -1) {
				name = filename.substring(0, i);
				break;
			}
		}
	    
		// search for JS terminators like .js .min.js etc
		for(String end : Cdnjs.JS_EXTENTIONS) {
			if (name.endsWith(end)) {
				name = name.substring(0, name.length()-end.length());
				break;
			}
		}
		
		// kill extra details after first dot for react
		// react.production.min.js or react.16.11.js' //  react.js is ok
		if (name.startsWith("react")) {
			int dot = name.indexOf('.');
			if (dot != -1) {
				name = name.substring(0, dot);
			}
		}
		
		return name;
    }

	/**
	 * Applies only when the name splits on '.' or '_' and some part is at least 16 characters
	 * long; slug parts are then dropped and the rest rejoined with '.', so underscores become
	 * dots, e.g. "lib_0123456789abcdef.js" becomes "lib.js".
	 */
	private String removeSlugs(String filename) {
		String[] parts = filename.split("\\.|_");
		if (parts.length == 1) return filename;

		// if all short names this wont make sense
		int maxlen = 0;
		for (String part : parts) {
			maxlen = Math.max(maxlen, part.length());
		}
		if (maxlen < 16) return filename;
		
		// filter out slugs
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (isSlug(part))
				continue;
			if (sb.length()>0)
				sb.append('.');
			sb.append(part);
		}
		
		String cleanName = sb.toString();
		if (log.isDebugEnabled() && !cleanName.equals(filename))
			log.debug("Slugs removed from filename {}, new name: {}", filename, cleanName);
		return cleanName;
	}

	/**
	 * A slug is eight or more characters, all hex digits in either case.
	 */
	private boolean isSlug(String part) {
		if (part.length()<8) return false;
		
		for (int i=0; i<part.length(); i++) {
			char c = Character.toLowerCase(part.charAt(i));
			if ((c<'a' || c>'f') && (c<'0' || c>'9')) return false;
		}
		return true;
	}

	/**
	 * With the query dropped, returns the text after the last '/' (or '\\' when there is no '/')
	 * and before the first '|' or ','; e.g. "a/b/lib.js?v=1" gives "lib.js". Any exception yields
	 * "".
	 */
	public String getFilename(String path) {
		try {
			String address = path;
			int lastQmark = path.lastIndexOf('?');
			if (lastQmark>0) {
				address = path.substring(0, lastQmark);
			}
			int lastSlash = computeLastSlash(address);
			if (lastSlash < 0) {
				lastSlash = 0; // no slashes??
			}
			int end = address.length();
			int firstBar = indexOf(address, '|', ',');
			if (firstBar!=-1) {
				end = firstBar;
			}
			return address.substring(lastSlash+1, end);
		} catch (Exception any) {
			log.debug("Cannot parse path {}", path);	
			return "";
		}
	}

	private int computeLastSlash(String address) {
		int lastSlash = address.lastIndexOf('/');
		if (lastSlash!=-1) {
			return lastSlash;
		}
		// try with backslashes??
		int lastBackslash = address.lastIndexOf('\\');
		if (lastBackslash!=-1) {
			return lastBackslash;
		}
		return -1;
	}

	/**
	 * Rejects names starting with "ver" or containing "version", the blacklisted words, and any
	 * name holding a dotted number.
	 */
	private boolean isValidName(String detectedName) {
		String name = detectedName.trim().toLowerCase();
		
		if (name.startsWith("ver") || name.contains("version"))
			return false;

		if (NAMES_BLACKLIST.contains(name))
			return false;
		
		// names that contain a valid version are not valid names
		String version = RegexUtil.simpleMatch(VERSION_PATTERN, detectedName);
		if (version != null) 
			return false;
		
		return true;
	}

	@Override
	public Info parseFromHeader(String header) {
		try {
			return doParseFromHeader(header);
		} catch (Exception any) {
			log.warn("Unexpected error parsing parse header:\n" + header, any);
			return Info.NONE;
		}
	}
	
	/**
	 * Stops at the first line giving an accepted version, and the name comes from that line only
	 * and may stay null; a header without any version yields Info.NONE even if a name is present.
	 */
	public Info doParseFromHeader(String header) {
		String name = null;
		String version = null;

		if (header.length() > 0) {
			String[] lines = header.split("\n");
			for (int i = 0; i < lines.length && version == null; i++) {
				String line = lines[i].trim();

				if (isNameVersionLine(line)) {
					// try finding version
					version = findVersion(line);
					if (version!=null) {
						log.debug("Version {} found in header", version);
						// find matching name
						name = findName(line, version);
						if (name!=null) {
							log.debug("libraryName {} found in header", name);		
						}
					}
				}
			}
		}

		return version == null ? Info.NONE : new Info(name, version);
	}
	
	/**
	 * Only the first match is checked, and it is rejected when its major part exceeds three
	 * digits: "2019.1" gives null while "123.4" is kept.
	 */
	public static String findVersion(String line) {
		String version = RegexUtil.simpleMatch(VERSION_PATTERN, line);
		if (version!=null) {
			// sanity check on found version to avoid reading build numbers as libraryVersion
			int indexOfDot = version.indexOf('.');
			if (indexOfDot!=-1) {
				String major = version.substring(0, indexOfDot);
				if (major.length()>3) version = null;
			}
		}
		return version;
	}
	

	private boolean isNameVersionLine(String line) {
		// tokenize
		String[] words = line.split("\\s+|/|-");
		for (String word : words) {
			if ("|".equals(word)) {
				break;
			}
		}
		return true;
	}

	/**
	 * Words after "jquery" that keep the name as plain "jquery" instead of forming
	 * "jquery.<word>".
	 */
	public static final Set<String> SUBPACKAGE_BLACKLIST = CollectionFunctions.asSet(new String[] {
			"javascript",
			"library",
	});

	/**
	 * The first token becomes the candidate unless it equals the version. A later token longer
	 * than one character ends the search when it holds a version, turns "jquery" into
	 * "jquery.<token>", or otherwise discards the candidate. For example, "jQuery UI - v1.12.1"
	 * yields "jquery.ui", while "lib core 1.2.3" yields null.
	 */
	private String findName(String line, String version) {
		Matcher matcher = PACKAGE_PATTERN.matcher(line);
		int hits = 0;
		String name = null;
		while (matcher.find()) {
			String token = matcher.group(1);
			if (hits == 0) {
				// preferred candidate name
				if (!token.equals(version)) {
					name = token.trim();
				}
			} else if (token.length() > 1) {
				// additional candidate names
				if (RegexUtil.simpleMatch(VERSION_PATTERN, token) != null) {
					break;
				} else {
					if (name != null) {
						if (name.equalsIgnoreCase("jquery")) {
							// jquery ui
							String ltoken = token.toLowerCase();
							if (SUBPACKAGE_BLACKLIST.contains(ltoken)) {
								name = "jquery";
								break;
							} else {
								name = "jquery." + ltoken;
								break;
							}
						} else {
							name = null;
						}
					}
				}
			}
			hits++;
		}

		if (name != null && !isValidName(name)) {
			name = null;
		}

		return name;
	}
}
