/*
 * Decides whether JavaScript bytes look packed, meaning the mean line length is above 80. For
 * packed files, it scans the bytes for block comments and "//!" comment runs. Each comment is
 * stripped of comment markers and whitespace runs, then parsed as a library header by the injected
 * JsHeaderParser. Results that lack a name or version are dropped, as are repeats of the same
 * name, version and relevance. The matcher objects keep offsets between calls, so extractComments
 * builds a fresh pair for each call.
 */
package com.belraro.scanners.javascript.specials;

import com.h3xstream.retirejs.repo.JsLibrary;
import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.belraro.common.io.SmartDownloader;
import com.belraro.scanners.javascript.JsFile;
import com.belraro.scanners.javascript.JsHeaderParser;
import com.belraro.scanners.javascript.h3xe.OurJsLibraryResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackedFileScanner {

	public static final Logger log = LoggerFactory.getLogger(PackedFileScanner.class);
	public static final String MULTI = "multi";
	public static final String SINGLE = "single";

	private JsHeaderParser parser;

	public PackedFileScanner(JsHeaderParser parser) {
		this.parser = parser;
	}

	public List<OurJsLibraryResult> scan(File file, Charset encoding) throws IOException {
		byte[] filebytes = Files.readAllBytes(file.toPath());
		return scan(file.getCanonicalPath(), filebytes, encoding);
	}
	
	/**
	 * Returns an empty list for bytes that do not look packed, without extracting any comments.
	 */
	public List<OurJsLibraryResult> scan(String path, byte[] filebytes, Charset encoding) throws IOException {
		if (!isPackedFile(filebytes, encoding)) {
			log.debug("{} is not a packed js file", path);
			return Collections.emptyList();
		}

		List<String> comments = extractComments(encoding, filebytes);
		
		// This set is shared by the filter over a sequential stream, so the first result for each
		// key is kept and later repeats are dropped.
		Set<String> idens = new HashSet<>();
		return comments.stream()
				.map(x -> cleanup(x))
				.map(x -> toJsLibraryResult(x))
				.filter(x -> x != null)
				.filter(x -> isComplete(x))
				.filter(x -> isUnique(idens,x))
				.collect(Collectors.toList());
	}
	
	private boolean isComplete(OurJsLibraryResult result) {
		return result.getDetectedName() != null && result.getDetectedVersion() != null;
	}
	
	private boolean isUnique(Set<String> idens, OurJsLibraryResult result) {
		// Name, version and relevance are concatenated into one key, so two results are distinct
		// only if one of the three differs.
		String iden = result.getDetectedName() + result.getDetectedVersion() + result.getRelevance();
		if (!idens.contains(iden)) {
			idens.add(iden);
			return true;
		}
		return false;
	}

	public static boolean isPackedFile(byte[] filebytes, Charset encoding) throws IOException {

		// packed when the average line length is above 80
		int lines = countLines(filebytes, encoding); 
		int fileLength = filebytes.length;
		// countLines never returns less than 1, so the division cannot be by zero. For example,
		// 10,000 bytes read as 49 lines gives a count of 50 and a mean of 200, which counts as
		// packed.
		int meanLineLength = fileLength / lines;

		return meanLineLength > 80;
	}

	private static int countLines(byte[] filebytes, Charset encoding) throws IOException {
		// Starting at 1 makes the count one more than the number of lines read.
		int count = 1;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(filebytes), encoding))) {
			while (reader.readLine() != null) count++;
		}
		return count;
	}


	public static boolean isPackedFile(File file) {
		try {
			// Directories are never packed, and any read failure is logged and treated as not
			// packed.
			if (file.isDirectory()) 
				return false;
			
			return isPackedFile(Files.readAllBytes(file.toPath()), SmartDownloader.ENCODING);
		} catch (Exception ex) {
			log.warn("Unexpected", ex);
			return false;
		}
	}

	public static List<String> extractComments(Charset encoding, byte[] filebytes) {
		
		CommentMatcher matcher = null;
		// At each offset, every matcher's start test runs and a match makes that matcher the
		// active one. The active matcher is then asked whether the same offset ends its comment.
		CommentMatcher[] matchers = new CommentMatcher[]{ new MultilineCommentMatcher(), new SinglelineCommentMatcher() };

		List<String> cmoments = new ArrayList<>();
		// Stopping five bytes short keeps the lookahead at i+1 and i+2 inside the array, so
		// comments ending in the last few bytes are not found.
		for (int i = 0; i < filebytes.length-5; i++) {
			for (CommentMatcher m : matchers) 
				if (m.matchesIni(filebytes,i))
					matcher = m;
			if (matcher != null && matcher.matchesEnd(filebytes,i)) {
				String comment = matcher.text(filebytes,encoding);
				// A null text (an oversized block comment) leaves the matcher active, so scanning
				// continues to its next end marker.
				if (comment != null) {
					log.trace("Found comment: '{}'", comment);
					cmoments.add(comment);
					matcher = null;
				}
			}
		}

		return cmoments;
	}

	private static String cleanup(String comment) {
		return comment
				.replaceAll("(\\s)+", " ")
				.replaceAll("/\\*\\*!", "")
				.replaceAll("/\\*!", "")
				.replaceAll("/\\*\\*", "")
				.replaceAll("/\\*", "")
				.replaceAll("\\* ", " ")
				.replaceAll("\\*/", "")
				.replaceAll("//!", " ");
	}

	private OurJsLibraryResult toJsLibraryResult(String header) {

		// A comment without a parsed name returns null, which scan filters out. The version may
		// still be null here and is checked later by isComplete.
		JsHeaderParser.Info info = parser.parseFromHeader(header);

		if ( info.name == null )
			return null;
		
		// The header is wrapped in a JsFile that has an empty path and NO_BYTES.
		JsFile jsFile = new JsFile(
				"", 
				JsFile.NO_BYTES,
				SmartDownloader.ENCODING, 
				0, 
				header, 
				true);

		JsLibrary jslibrary = new JsLibrary();
		jslibrary.setName(info.name);

		// Only the library name and the detected version are filled in; the other result fields
		// are null.
		JsLibraryResult jsResult = new JsLibraryResult(
				jslibrary, 
				null, 
				info.version, 
				null, null);

		OurJsLibraryResult result = new OurJsLibraryResult(
				jsResult, 
				jsFile, 
				info.name);
		
		return result;
	}

	// ----------------------------------------------------------------------------------------

	private static class MultilineCommentMatcher implements CommentMatcher {

		private int ini = -1;
		private int end = -1;

		@Override
		public boolean matchesIni(byte[] filebytes, int i) {
			if (filebytes[i] == '/' && filebytes[i+1] == '*') {
				ini = i;
				return true;
			}
			else
				return false;

		}

		@Override
		public boolean matchesEnd(byte[] filebytes, int i) {
			if (filebytes[i] == '*' && filebytes[i+1] == '/') {
				end = i + 2;
				return true;
			}
			else
				return false;
		}

		@Override
		public String text(byte[] filebytes, Charset encoding) {
			int len = end-ini; 
			// Blocks of 10,000 bytes or more yield null instead of text.
			if ( len < 10000)
				return new String(filebytes, ini, len, encoding);
			else
				return null;
		}

	}

	// ----------------------------------------------------------------------------------------

	private static class SinglelineCommentMatcher implements CommentMatcher {

		private int ini = -1;
		private int end = -1;

		@Override
		public boolean matchesIni(byte[] filebytes, int i) {

			// A new comment starts only when none is open, so later "//!" lines do not restart it
			// and instead join the open comment.
			if (ini == -1 && filebytes[i] == '/' && filebytes[i+1] == '/' && filebytes[i+2] == '!') {
				ini = i;
				return true;
			}
			else
				return false;

		}

		@Override
		public boolean matchesEnd(byte[] filebytes, int i) {
			
			// A newline ends the comment only when the next byte is not '/'. For example, "//!
			// a\n//! b\nx" comes out as one text, "//! a\n//! b".
			if (filebytes[i] == '\n' && filebytes[i+1] != '/') {
				end = i;
				return true;
			}
			else
				return false;
		}

		@Override
		public String text(byte[] filebytes, Charset encoding) {;
			int len = end-ini;
			String text = new String(filebytes, ini, len, encoding);
			// Resetting both offsets re-arms matchesIni for the next "//!" comment.
			ini = -1;
			end = -1;
			return text;
		}

	}

	// ----------------------------------------------------------------------------------------

	private interface CommentMatcher {
		boolean matchesIni(byte[] filebytes, int i);
		boolean matchesEnd(byte[] filebytes, int i);
		String text(byte[] filebytes, Charset encoding);
	}

	// ----------------------------------------------------------------------------------------


	public static void main(String[] args) throws IOException {
		File root = new File ("/home/someuser/projects/sample/tmp.websites");
		check(root,root);
	}

	/**
	 * Recursively prints 1 or 0 with the path relative to basedir for every entry whose name
	 * contains ".js". A directory with such a name prints 0 because isPackedFile(File) rejects
	 * directories.
	 */
	private static void check(File root, File basedir) throws IOException {
		File[] children = root.listFiles();
		for (File child : children) {
			if (child.isDirectory())
				check(child,basedir);
			if (child.getName().contains(".js")) {
				int packed = isPackedFile(child) ? 1 : 0;
				String filename = child.toString().substring(basedir.toString().length());
				System.err.printf("%d %s %n", packed, filename);
			}
		}
	}


}
