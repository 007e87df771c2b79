/*
 * Keeps local copies of remote HTTP resources in a cache folder, each beside a companion .etag
 * file holding the ETag seen when it was downloaded. getNow maps a URL to a file name and then
 * either reuses the cached copy or downloads again through updateFiles. It downloads when either
 * file is missing, or when a HEAD request shows a changed tag. A recently written .etag file skips
 * the server check, and a null client means only the cache is used. Results come back as
 * DownloadResult objects, whose Stash moves the .etag file aside so the next getNow must download
 * again.
 */
package com.belraro.common.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartDownloader {

	// ---------[ Constants ]-------------------------------------------------

	public static final Charset ENCODING = Charset.forName("UTF-8");
	/**
	 * The default cache is a .belraro folder under the user's home directory.
	 */
	public static final File DEFAULT_CACHE_FOLDER = new File(System.getProperty("user.home"), ".belraro");
	/**
	 * This is the number of seconds an .etag file counts as fresh enough to skip the HEAD request;
	 * the system property smartdownloader.cache.check.time overrides the default of 60.
	 */
	public static final long DEFAULT_CACHE_CHECK_TIME = Long.getLong("smartdownloader.cache.check.time", 60L);

	private static final Logger log = LoggerFactory.getLogger(SmartDownloader.class);

	// ---------[ Constants ]-------------------------------------------------

	public final DownloadResult DOWNLOAD_FAILURE = new DownloadResult(new File("/this-does-not-exist"), false);

	// ---------[ Instance variables ]----------------------------------------

	protected final HttpClient client;
	protected final File cacheFolder;
	protected final long cacheCheckTime;
	protected final boolean binary;
	/**
	 * These headers are added to every GET in updateFiles; the HEAD request in getEtag is built
	 * without them.
	 */
	protected final List<Header> headers = new ArrayList<>();

	// ---------[ Constructors ]----------------------------------------------

	public SmartDownloader(HttpClient client) {
		this(client, DEFAULT_CACHE_FOLDER);
	}
	
	public SmartDownloader(HttpClient client, File cacheFolder) {
		this(client, cacheFolder, DEFAULT_CACHE_CHECK_TIME, false);
	}
	
	public SmartDownloader(
		HttpClient client,
		File cacheFolder,
		long cacheCheckTimeInSeconds,
		boolean binary)
	{
		this.client = client;
		this.cacheFolder = cacheFolder;
		this.cacheCheckTime = cacheCheckTimeInSeconds;
		this.binary = binary;
		// mkdirs returns false when the folder already exists, so success is judged by exists()
		// afterwards, and a failure aborts construction.
		this.cacheFolder.mkdirs();
		if (!this.cacheFolder.exists()) {
			log.error("Cannot create cache folder {}", cacheFolder);
			throw new RuntimeException("Cannot create cache folder "+cacheFolder);
		}
	}

	/**
	 * Returns this so calls can be chained; duplicate names are kept and all of them are sent.
	 */
	public SmartDownloader addHeader(String name, String value) {
		this.headers.add(new BasicHeader(name, value));
		return this;
	}

	/**
	 * With a null client, getNow serves only what is cached, and updateFiles returns false without
	 * any request.
	 */
	public boolean isOnline() {
		return client!=null;
	}

	// ---------[ Logic ]-----------------------------------------------------

	public DownloadResult getNow(String urlstring)  throws IOException {
		URI uri = newURI(urlstring);
		String filename = getStandardFilename(uri);
		return getNow(urlstring, filename);
	}

	/**
	 * A null filename falls back to the path name plus a digest of the whole URI, which keeps
	 * different URLs apart.
	 */
	public DownloadResult getNow(String urlstring, String filename)  throws IOException {
		boolean fresh = false;

		URI uri = newURI(urlstring);
		if (filename==null) {
			filename = getUniqueFilename(uri);
		}

		File cachedFile = getCachedFile(filename);
		File etagFile = getEtagFile(filename);
		log.debug("etagFile: {} (exist={})", etagFile, etagFile.exists());
		log.debug("cachedFile: {} (exist={})", cachedFile, cachedFile.exists());
		try
		{
			// isFresh reads the .etag file's modification time, and only a successful download
			// rewrites that file, so once a copy is older than cacheCheckTime every call sends a
			// HEAD.
			if (cachedFile.exists() && etagFile.exists()) {
				log.debug("etagFile and cachedFile found");
				String cachedEtag = readContents(etagFile);
				// No point in making an extra call to the server is file was checked recently
				String currentEtag = isFresh(etagFile) || client == null ? cachedEtag : getEtag(uri);
				// A non-200 HEAD yields an empty tag and other IO errors a random one, so either
				// triggers a GET attempt unless the stored tag is also empty.
				if (!currentEtag.equals(cachedEtag)) {
					log.debug("etag does not match - updating contents from url {}", uri);
					fresh = updateFiles(uri, cachedFile, etagFile);
				}
				else {
					log.debug("Valid and up-to-date cached file found");
				}
			}
			else if (!etagFile.exists() || !cachedFile.exists()) {
				log.debug("etag or cache not found - updating contents from url {}", uri);
				fresh = updateFiles(uri, cachedFile, etagFile);
			}

			// updated is true only when this call wrote new contents.
			return new DownloadResult(cachedFile, fresh);
		}
		catch (NoRouteToHostException ex) {
			// getEtag throws this on a connection timeout or refusal, and the cached copy is
			// returned as not updated instead of passing the error on.
			return new DownloadResult(cachedFile, /* fresh =*/false );
		}
	}

	// ---------[ Support methods ]-------------------------------------------

	private String getUniqueFilename(URI uri) {
		// The hex digest of the full URI string goes after a dash, e.g. data.json-<hex digest>.
		String digest = DigestUtils.md2Hex(uri.toString());
		String filename =  getStandardFilename(uri);
		return filename+"-"+digest;
	}

	public String getStandardFilename(URI uri) {
		// Only the last segment of the URI path is used; host and query play no part.
		return Paths.get(uri.getPath()).getFileName().toString();
	}

	private boolean isFresh(File file) {
		// Both times are cut to whole seconds before subtracting; with cacheCheckTime 60, a file
		// changed 59 s ago is fresh and one changed 60 s ago is not, and a missing file
		// (lastModified 0) is never fresh.
		long now  = System.currentTimeMillis() / 1000; // seconds
		long when = file.lastModified() / 1000; // seconds
		return now - when < this.cacheCheckTime;
	}

	private File getEtagFile(String filename) {
		return new File(cacheFolder, filename + ".etag");
	}

	public File getCachedFile(String filename) {
		return new File(cacheFolder, filename);
	}

	public File getCacheFolder() {
		return cacheFolder;
	}

	public URI newURI(String urlstring) throws IOException {
		try {
			return new URI(urlstring);
		}
		catch ( URISyntaxException e ) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns true only once a 200 response has been written as body and then tag; other statuses,
	 * timeouts, refusals and other IO errors are logged and return false.
	 */
	private boolean updateFiles(URI uri, File cachedFile, File etagFile) throws IOException {
        if (client != null) {
			try {
			    HttpGet request = new HttpGet(uri);
			    for (Header header : this.headers) {
			    	request.addHeader(header);
			    }

				HttpResponse response = client.execute(request);
				try {
					if (status(response) == 200) {
						if ( !this.binary ) {
							writeText(cachedFile, response);
						}
						else {
							writeBinary(cachedFile, response);
						}
						// The tag is saved only after the body write succeeds; without an ETag
						// header, getEtagValue supplies a time-based placeholder instead.
						Files.write( etagFile.toPath(), getEtagValue(response).getBytes(ENCODING) );
						log.debug("Successfully updated files");
						return true;
					}
					else {
						log.debug("Unable to update files, response {}", response);
					}
				}
				finally {
					// This runs on every path after execute returned, including when a write
					// throws.
					HttpClientSource.consumeQuietly(response);
				}
			}
			catch ( ConnectTimeoutException | HttpHostConnectException ex) {
				log.error("No connectivity towards URL {}", uri);
				return false;
			}
			catch (IOException ex) {
				log.warn("Cannot update file " + cachedFile + " from uri " + uri, ex);
			}
		}
		return false;
	}

	private void writeBinary(File cachedFile, HttpResponse response) throws IOException {
		// The 1 MiB buffer is reused across reads; a read may fill only part of it, hence writing
		// just count bytes.
		byte buffer[] = new byte[1024*1024];
		int count;
		InputStream inp = response.getEntity().getContent();
		try (
			// we force closure - doesn't matter what the caller does
			OutputStream out = new BufferedOutputStream( new FileOutputStream(cachedFile) );
		) {
			while ( (count=inp.read(buffer)) != -1 ) {
				out.write(buffer, 0, count);
			}
		}
	}

	private void writeText(File cachedFile, HttpResponse response) throws IOException, ParseException {
		// EntityUtils decodes with the response's declared charset, falling back to ISO-8859-1,
		// and the text is re-encoded as UTF-8, so text files on disk are always UTF-8.
		Files.write( cachedFile.toPath(), EntityUtils.toString( response.getEntity() ).getBytes(ENCODING) );
	}

	private String readContents(File cachedEtagFile) {
		try {
			// Only the first line is the tag; an empty or unreadable file gives "", which equals
			// an empty HEAD result.
			return Files.readAllLines( cachedEtagFile.toPath(), ENCODING ).get(0);
		}
		catch (Exception any) {
			return "";
		}
	}

	private String getEtag(URI uri) throws NoRouteToHostException {
		return getEtag(uri, client);
	}

	private static String getEtag(URI uri, HttpClient cli) throws NoRouteToHostException {
		try {
			HttpHead request = new HttpHead(uri);
			HttpResponse response = cli.execute(request);
			try {
				return status(response)==200 ? getEtagValue(response) : "";
			}
			finally {
				// Draining the entity lets the connection be released whether the status was 200
				// or not.
				EntityUtils.consume( response.getEntity() );
			}
		}
		catch ( ConnectTimeoutException | HttpHostConnectException ex) {
			log.error("No connectivity towards URL {}", uri);
			throw new NoRouteToHostException("\"No connectivity towards URL "+uri);
		}
		catch ( IOException ex) {
			log.warn("Cannot collect ETAG from url "+uri, ex);
			// to attempt to force an update when the http server is not responding
			return String.valueOf(Math.random());
		}
	}

	private static String getEtagValue(HttpResponse response) {
		Header hdr = response.getFirstHeader("ETag");
		// Without an ETag header the value is FAKE- plus the current millis, so later comparisons
		// always differ and the file is fetched again whenever its .etag copy goes stale.
		return hdr != null ? hdr.getValue() : "FAKE-"+Long.toString(System.currentTimeMillis());
	}

	private static int status(HttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	// ---------[ Inner classes ]---------------------------------------------

	public class DownloadResult {

		// ---------[ Instance variables ]------------------------------------

		public final File file;
		/**
		 * True when the getNow call that built this result wrote new contents.
		 */
		public final boolean updated;

		// ---------[ Constructor ]-------------------------------------------

		public DownloadResult(File file, boolean fresh) {
			this.file = file;
			this.updated = fresh;
		}

		// ---------[ Logic ]-------------------------------------------------

		public String getFilename() {
			// The cached file's name is also the key for locating its .etag companion.
			return this.file.getName();
		}

		public void delete() {
			// Delete results are ignored, so this also works when only one of the two files
			// exists.
			getEtagFile().delete();
			getCachedFile().delete();
		}

		public File getEtagFile() {
			return SmartDownloader.this.getEtagFile( getFilename() );
		}

		public File getCachedFile() {
			return SmartDownloader.this.getCachedFile( getFilename() );
		}

		// ---------[ Overriding ]--------------------------------------------

		@Override
		public String toString() {
			return "exists:"+file.exists()+", updated:"+updated+", file:"+file;
		}

		// ---------[ Logic ]-------------------------------------------------

		public Stash stash() throws IOException {
			// Call restore to put the .etag file back, or destroy to drop it.
			return new Stash(this);
		}
	}

	public static class Stash {

		// ---------[ Instance variables ]------------------------------------

		private final DownloadResult dr;
		private final File stash;

		// ---------[ Constructor ]-------------------------------------------

		private Stash(DownloadResult dr) throws IOException {
			this.dr = dr;
			File temp = new File( System.getProperty("java.io.tmpdir"));
			// The temp name is the file name plus current millis, e.g. data.json-<millis>.tmp.
			this.stash = new File(temp, dr.getFilename()+"-"+System.currentTimeMillis()+".tmp" );
			// This throws if there is no .etag file, so a result that was never cached cannot be
			// stashed.
			Files.move( dr.getEtagFile().toPath(), this.stash.toPath());
		}

		// ---------[ Logic ]-------------------------------------------------

		public boolean restore() {
			try {
				// The move fails when a newer download has already recreated the .etag file, since
				// Files.move without options will not replace a target; the stash then stays in
				// the temp folder.
				Files.move( this.stash.toPath(), dr.getEtagFile().toPath());
				return true;
			}
			catch (IOException e) {
				log.warn("Unexpected!", e);
				return false;
			}
		}

		public void destroy() {
			// The stored tag is lost for good, so the next getNow for this name downloads again.
			this.stash.delete();
		}
	}

}
