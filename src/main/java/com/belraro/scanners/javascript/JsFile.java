/*
 * Wraps the bytes of a JavaScript file together with fingerprints derived from them. The create
 * factory measures a leading block comment and turns it into a normalized header; when the file
 * does not open with one, it uses the first comment found inside instead. It then hashes the whole
 * file, hashes a stripped copy of the part after the header, and asks PackedFileScanner whether
 * the file is packed. The resulting object has final fields, and maybeCompanyScript answers from
 * these precomputed values.
 */
package com.belraro.scanners.javascript;

import com.belraro.common.functions.HashingFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.SmartDownloader;
import com.belraro.scanners.javascript.specials.PackedFileScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class JsFile {

	public static final byte[] NO_BYTES = new byte[0];
	/**
	 * Shared result for zero-length input, with an empty path and header, no digests and a zero
	 * offset.
	 */
	public static final JsFile EMPTY = new JsFile("", NO_BYTES, Charset.defaultCharset(), 0, "", false);

	public final String sourceFilepath;
	public final byte[] contents;
	public final Charset encoding;

	public final int offset;
	public final String header;
	public final String[] sha1s;
	public final boolean minified;

	public JsFile(String sourceFilepath, byte[] contents, Charset encoding, int offset, String header, boolean minified,
			String... sha1s) {

		this.sourceFilepath = sourceFilepath;
		this.contents = contents;
		this.encoding = encoding;
		this.offset = offset;
		this.header = header;
		// Null digests are dropped and the rest sorted, so the array order does not depend on the
		// order the digests were passed in; the stripped-content digest is null when nothing
		// remains after the header.
		this.sha1s = parseAndSort(sha1s);
		this.minified = minified;
	}

    private static String[] parseAndSort(String[] sha1s) {
        return Arrays.stream(sha1s).filter(s -> s != null).sorted().toArray(String[]::new);
    }

	@Override
	public String toString() {
		return "[offset=" + offset + ", bytes=" + contents.length + ", header=\"" + header + ", minified=" + minified + "]";
	}

	public static JsFile create(byte[] filebytes, Charset encoding) {
		return create("", filebytes, encoding);
	}

	public static JsFile create(String sourceFilepath, byte[] filebytes, Charset encoding) {
		// Zero-length input skips offset, hashing and packed checks entirely and yields the shared
		// EMPTY instance.
		if (filebytes.length == 0) return EMPTY;
		
		int offst = computeOffset(filebytes);
		String head = computeHeader(filebytes, encoding, offst);
		String sha1F = HashingFunctions.hash(filebytes, 0, "SHA-1");
		byte[] rawbytes = compress(filebytes, offst);
		// Hashes only the bytes after the header, as filtered by compress; when no bytes survive,
		// no second digest is kept.
		String sha1T = rawbytes.length==0?null:HashingFunctions.hash(rawbytes, 0, "SHA-1");
		boolean mini = isPacked(sourceFilepath, filebytes, encoding);
		
		return new JsFile(sourceFilepath, filebytes, encoding, offst, head, mini, sha1F, sha1T);
	}

	private static boolean isPacked(String sourceFilepath, byte[] filebytes, Charset encoding) {
		// An empty source path, as passed by the two-argument create, skips the packed check and
		// marks the file as not minified.
		if (0 == sourceFilepath.length()) return false;
		boolean mini;
		try {
			mini = PackedFileScanner.isPackedFile(filebytes, encoding);
		} catch (IOException e) {
			PackedFileScanner.log.warn("Unexpected", e);
			mini = false;
		}
		return mini;
	}

	private static byte[] compress(byte[] filebytes, int offst) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i=offst; i<filebytes.length; i++) {
			byte b = filebytes[i];
			if (b==' ' || b=='\n' || b=='\r' || b=='t') continue;
			bos.write(b);
		}
		return bos.toByteArray();
	}
	
	private static String computeHeader(byte[] filebytes, Charset encoding, int off) {
		// Offset 0 means no leading block comment was measured, so the header comes from the first
		// comment PackedFileScanner extracts anywhere in the file; otherwise it is the text of the
		// leading bytes up to the offset.
		if (off==0) return findEmbeddedHeader(filebytes, encoding);
		else return createHeader(filebytes, encoding, 0, off);
	}
	
	private static String findEmbeddedHeader(byte[] filebytes, Charset encoding) {
		List<String> comments = PackedFileScanner.extractComments(encoding, filebytes);
		return comments.size()>0?cleanup(comments.get(0)):"";
	}

	private static String createHeader(byte[] filebytes, Charset encoding, int ini, int end) {
		// The third String argument is a length, which equals end here only because ini is always
		// 0.
		return cleanup(new String(filebytes, ini, end, encoding));
	}

	/**
	 * Unifies CRLF and CR line endings to LF and collapses runs of spaces into one, e.g. "a  \r\n
	 * b" becomes "a \n b".
	 */
	private static String cleanup(String comment) {
		
		return comment
				.replaceAll("\\r\\n|\\r|\\n", "\n")
				.replaceAll("( )+", " ");
	}

	private static int computeOffset(byte[] filebytes) {
		int off = 0;
		
		if (filebytes[0] == '/' && filebytes[1] == '*') {
			for (int i=2; i<filebytes.length-1; i++) {
				if (filebytes[i] == '*' && filebytes[i+1]=='/') {
					off = i+2;
					break;
				}
			}
		} else if (filebytes[0] == '/' && filebytes[1] == '/') {
			boolean exiting = false;
			for (int i=2; i<filebytes.length-1; i++) {
				
				if (filebytes[i] != '\n' && filebytes[i+1] != '\r') {
					if (exiting) {
						off=i;
						break;
					}
				} else {
					if (!exiting) exiting = true;
				}
			}			
		}
		
		return off;
	}

	/**
	 * True when there is content that is not flagged as packed, and there is either no header or
	 * the header came from an embedded comment (offset 0); a file that opens with a comment block
	 * yielding a non-empty header gives false.
	 */
	public boolean maybeCompanyScript() {
		if (null==contents || contents.length == 0) return false;
		if (minified) return false;
		
		boolean noHeader = StringFunctions.isEmpty(header);
		return noHeader || (!noHeader && offset==0);
	}

    public static void main(String[] args) throws Exception {
        File file = new File("/home/user/projects/website/js/index.js");
        dump(file, "SHA-1");
    }

    /**
     * Prints the toString form and the sorted digest list to standard error.
     */
    private static void dump(File file, String algo) throws IOException {
        byte[] contents = Files.readAllBytes(file.toPath());
        JsFile js = create(file.getPath(), contents, SmartDownloader.ENCODING);
        System.err.println("file=" + js + ", hash=" + Arrays.asList(js.sha1s));
    }
}
