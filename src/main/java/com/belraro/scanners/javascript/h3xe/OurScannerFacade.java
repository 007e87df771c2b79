/*
 * Finds known JavaScript libraries and their vulnerabilities through the wrapped repository and
 * returns them as OurJsLibraryResult objects. There are three entry points. scanComponent looks up
 * a name and version, trying aliases from the NameResolver. scanHtml pulls script src values out
 * of a page and hands each to scanPath, which reads the file and calls scanScript. scanScript
 * tries URI, then file name, then hash, then header content, and stops at the first lookup that
 * finds something. When none match, it builds a vulnerability-free result from the name and
 * version parsed out of the path and header.
 */
package com.belraro.scanners.javascript.h3xe;

import com.esotericsoftware.minlog.Log;
import com.google.common.base.Strings;
import com.h3xstream.retirejs.repo.JsLibrary;
import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.h3xstream.retirejs.repo.JsVulnerability;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.SmartDownloader;
import com.belraro.scanners.javascript.JsFile;
import com.belraro.scanners.javascript.JsHeaderParser;
import com.belraro.scanners.javascript.JsHeaderParserOffline;
import com.belraro.scanners.javascript.resolvers.NameResolver;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OurScannerFacade {
	
	private final OurVulnerabilitiesRepository repo;
	private final JsHeaderParserOffline parser = new JsHeaderParserOffline();
	
	public OurScannerFacade(OurVulnerabilitiesRepository repo) throws IOException {
		this.repo = repo;
	}

	/**
	 * An alias is tried only when the exact name gives nothing, and only the first alias with
	 * results is used.
	 */
	public List<OurJsLibraryResult> scanComponent( NameResolver names, BareComponent component ) {
		// Exact vulnerability
		List<JsLibraryResult> results = repo.findByNameAndVersion(component.name, component.version);
		
		// Same vulnerability (try the first alias that matches)
		if ( results.isEmpty() ) {			
			String[] aliases = names.getLibraryAliases(component.name);
			for ( String alias : aliases ) {
				results = repo.findByNameAndVersion(alias, component.version);
				if ( ! results.isEmpty())
					break;
			}			
		}
		
		// Results carry no file and no detected name, so getFinalName falls back to the library
		// name.
		return results.stream().map( x -> new OurJsLibraryResult(x, JsFile.EMPTY, null)).collect( Collectors.toList() );
	}

	public List<OurJsLibraryResult> scanHtml( String path, byte[] respBytes, int offset) {
		// Bytes before offset are skipped and the rest is decoded with the platform default
		// charset.
		String contentString = new String(respBytes, offset, respBytes.length - offset);
		List<OurJsLibraryResult> res = new ArrayList<>();
		File root = new File(path).getParentFile();
		
		List<String> urls = findScriptUrl(contentString);
		for (String url : urls) {
			List<OurJsLibraryResult> items = scanPath( root, url );
			res.addAll( items );
		}
		return res;
	}

	private List<String> findScriptUrl(String source) {
		// Splitting at closing tags leaves each script opening tag in its own token, and only the
		// first match per token is used.
		String[] tokens = source.split("</");
		List<String> urls = new ArrayList<>();
		for ( String line : tokens ) {
			if (line.contains("<script") || line.contains("<SCRIPT")) {
                // The greedy group can run past the closing quote into later attributes. For
                // example, `<script src="a.js" type="x">` yields `a.js" type="x`, which cleanup
                // cuts back to `a.js`.
                Pattern p = Pattern.compile("<[sS][cC][rR][iI][pP][tT][^>]*[sS][rR][cC]=[\"']([^>]*)[\"']");
                Matcher m = p.matcher(line);
                if (m.find()) {
                    String urlScript = m.group(1);
                    urls.add(cleanup(urlScript));
                }
            }
		}
		return urls;
	}

	private String cleanup(String url) {
		int quot = url.indexOf('"');
		int apos = url.indexOf('\'');
		// The cut is made at whichever of the double or single quote comes first.
		if ( apos != -1 && ( quot == -1 || apos < quot ) )
			quot = apos;
		if ( quot != -1 ) {
			String res = url.substring(0, quot);
			Log.debug("URL cleaned up from '"+url+"' to '"+res+"'");
			return res;
		} else {
			return url;
		}
	}

	public List<OurJsLibraryResult> scanPath( File root, String path ) {
		String realPath = computeRealPath( root, path );
		// A missing or unreadable file still gets scanned with empty contents, so the URI and
		// filename lookups can still succeed.
		byte[] contents = JsFile.NO_BYTES;

		try {
			File file = new File(realPath);
			if ( file.exists() )
				contents = Files.readAllBytes(file.toPath());
		} catch (Exception any) {
			Log.debug("Cannot  read file "+path);
		}
		
		return scanScript(realPath, contents, 0);
	}

	/**
	 * The path is tried as given, then relative to root. If neither exists, the original string is
	 * returned unchanged.
	 */
	private String computeRealPath(File root, String path) {
		String realPath = path;
		
		File file = new File(path);
		if ( ! file.exists() ) {
			file = new File(root, path);
			if ( file.exists() )
				realPath = file.toString();
		}
		return realPath;
	}

	public List<OurJsLibraryResult> scanScript( String path, byte[] respBytes, int offset) {

        JsFile jsfile = JsFile.create(path, respBytes, SmartDownloader.ENCODING);
        
        List<OurJsLibraryResult> ourResults = new ArrayList<>();
        
        // Each later lookup runs only when every earlier one returned nothing, so a URI match
        // hides any hash or header evidence.
        List<JsLibraryResult> itsResults = repo.findByUri(path);
        if(itsResults.size() == 0){
        	Log.debug(String.format("No path matching the script (%s)", path));
            String filename = parser.getFilename(path);
            itsResults = repo.findByFilename(filename);
            if(itsResults.size() == 0){
            	Log.debug(String.format("No filename matching the script (%s)", filename));
                itsResults = findByHash(jsfile);
                if(itsResults.size() == 0){
                	Log.debug(String.format("No hash matching %s (%s)",Arrays.asList(jsfile.sha1s), path));
                    itsResults = repo.findByFileContent(jsfile.header);
                    if(itsResults.size() == 0) {
                    	Log.debug(String.format("No content matching the script \"%s\"",path));
                    	
                    	// Results are added directly to ourResults, while itsResults stays empty,
                    	// so the dedup loop below adds nothing more.
                    	recordLibraries( path, jsfile, ourResults );
                    }
                }
            }
        }
        
        // convert to our objects and eliminate duplicate
        Set<String> dedup = new HashSet<>();
        for( JsLibraryResult result : itsResults ) {
        	// The key joins library name, version and the first info entry of the vulnerability.
        	// Entries that differ only in other vulnerability fields collapse into the first one
        	// seen.
        	String key = result.getLibrary().getName()+result.getDetectedVersion()+id( result.getVuln() );
        	if ( ! dedup.contains(key) ) {
        		dedup.add(key);
        		ourResults.add( new OurJsLibraryResult(result, jsfile, result.getLibrary().getName()) );
        	}
        }
        
        return ourResults;
    }

    private String id(JsVulnerability vuln) {
		// A missing first info entry becomes an empty string rather than the text "null" in the
		// key.
		return Strings.nullToEmpty(CollectionFunctions.elementAt( vuln.getInfo(), 0));
	}

	private void recordLibraries(String aPath, JsFile file, List<OurJsLibraryResult> ourResults) {
		// Disregard the file if we can't recognise a valid library name
		JsHeaderParser.Info pathInfo = parser.parseFromPath( aPath );
		JsHeaderParser.Info headerInfo = parser.parseFromHeader(file.header);
		
		// Header values take precedence, and the path only fills fields the header left empty.
		JsHeaderParser.Info info = headerInfo.combineAddingMissingInfo(pathInfo);

		if ( StringFunctions.isEmpty(info.name) ) {
			Log.debug("Disregarding path=\""+aPath+"\"/header=\""+file.header+"\" - no info detected ("+info+")");
			return;
		}

		if ( info.name.indexOf(' ') != -1 ) {
			Log.debug("Disregarding possible library \""+info.name+"\" - name contains spaces");
			return;
		}
		
		if ( ! isValid(info.name) ) {
			Log.debug("Disregarding possible library \""+info.name+"\" - name invalid");
			return;
		}
		
		// All OK, keep the path
		JsLibrary jslibrary = newJsLibrary( info.name );
		// No vulnerability and no regexes are attached, so the result only records that the
		// library is present at this path, with the version if one was parsed.
		JsLibraryResult jsresult = new JsLibraryResult(jslibrary, null, info.version, null, null);
		OurJsLibraryResult ourResult = new OurJsLibraryResult(jsresult, file, info.name );

		ourResult.addLocation(aPath);
		ourResults.add(ourResult);
	}

	private boolean isValid(String name) {
		return ! "min".equals(name); // This is likely a figment better removed
	}

	private List<JsLibraryResult> findByHash(JsFile file) {
        // Empty contents are not hashed, so no hash lookup is made for missing files.
        if(file.contents.length == 0)
            return Collections.emptyList();
        List<JsLibraryResult> results = Collections.emptyList();
        
        // The SHA-1s are tried in order, and the first one with any repository hit decides the
        // result.
        for (String sha1 : file.sha1s) {
            results = repo.findByHash(sha1);
            if (results.size() != 0)
                break;
        }
        return results;
    }
	
	private JsLibrary newJsLibrary(String filename){
        JsLibrary library = new JsLibrary();
        String name = filename;
        // Only the first matching ending in FILE_ENDS order is stripped, and the name is then
        // lowercased to match repository names.
        for(String end : JsHeaderParserOffline.FILE_ENDS){
            if(filename.endsWith(end)){
                name = filename.substring(0, filename.length() - end.length());
                break;
            }
        }
        library.setName(name.toLowerCase());
        return library;
    }

	public static void main(String[] args) throws Exception {
		dump( new File("/home/user/projects/sample/tmp.websites/site/www.site.example/wp-content/themes/salient/js/appear.js?ver=1.0") );
		File folder = new File("/home/user/Downloads/");
		// Prints the SHA-1 and MD5 of one file, then of every ".js" file in a folder, to standard
		// error.
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.toString().endsWith(".js");
			}
		});
		for ( File file : files )
			dump(file);
	}
	
	private static void dump(File file) throws IOException {
		byte[] contents = Files.readAllBytes(file.toPath());
		String md5 = hash(contents, 0, "MD5");
		String sha = hash(contents, 0, "SHA-1");
		System.err.println("sha="+sha+", md5="+md5+", bytes="+contents.length+", "+file.getName());
	}

	public static String hash(byte[] content, int offset, String algo) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algo);
			// Only the bytes from offset to the end are digested, matching how scanHtml and
			// scanScript skip a prefix.
			digest.update(content, offset, content.length - offset);
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
 }
