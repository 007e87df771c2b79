package com.belraro.common.github;

import static com.belraro.common.functions.GsonFunctions.asString;
import static com.belraro.common.functions.GsonFunctions.getValueUsingPath;
import static com.belraro.common.functions.GsonFunctions.gson;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.google.common.base.Objects;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubFS {
	private static final Logger log = LoggerFactory.getLogger(GithubFS.class);
	private static final String LFS_REQUESTURL_TEMPLATE = "https://github.com/%s/%s.git/info/lfs/objects/batch";
	private static final String LFS_REQUESTBODY_TEMPLATE = "{\"operation\": \"download\", \"transfer\": [\"basic\"], \"objects\": [{\"oid\": \"%s\", \"size\": %s}]}";
	private static final String LFS_OID = "oid";
	private static final String LFS_SIZE = "size";
	
	private final HttpClient cli;

	public GithubFS(HttpClient cli) {
		this.cli = cli;
	}
	
	/**
	 *  This method for downloading file is LFS aware in that it will avoid 
	 *  downloading data if the repository is using LFS and there are no changes
	 *  to the requested file. 
	 */
	public File downloadFile(String url, File where) throws IOException {
		// The download always lands in a temp file first, because its content decides whether it
		// is an LFS pointer.
		File tmpFile = downloadFileTo(url, File.createTempFile("belraro-tmp",".tmp"));
		
		Map<String,String> contents = parseLFSPointers(tmpFile);
		log.debug("LFS pointer contents: {}",contents);
		
		// An empty map means the content is not an LFS pointer, so it replaces the target
		// directly.
		if (contents.isEmpty()) {
			Files.move(tmpFile.toPath(), where.toPath(), REPLACE_EXISTING);
			log.info("Non LFS file at URL {} downloaded to {}",url, where);
			return where;
		} 

		// Equal oids mean the target was already fetched for this pointer, so no download is made.
		if (isUpdToDate(where, contents)) {
			log.info("LFS file at url {} appears to be uptodate in {}",url, where);
			return where;
		} 
		
		// The pointer is kept beside the target as "<name>.lsf" so the next call can compare oids.
		File newRefFile = asRefFile(where);
		Files.move(tmpFile.toPath(), newRefFile.toPath(), REPLACE_EXISTING);
		log.debug("Created LSF reference file: {}",newRefFile);
		
		String infoUrl = composeLFSRequestUrl(url);
		String infoBody = composeLFSRequestBody(contents);
		
		JsonObject lfsInfo = getLFSInfo(infoUrl, File.createTempFile("lfs-data",".json"), infoBody);
		log.debug("LFS information: {}",lfsInfo);
		
		// Takes the first object's download href; a missing path gives null.
		String realUrl = asString(getValueUsingPath(lfsInfo, "objects","0","actions","download", "href"));
		log.debug("Final url: {}",realUrl);
		
		downloadFileTo(realUrl, where);
		log.info("LFS file referenced at URL {} downloaded to {}",url, where);
		return where;
	}
	
	/**
	 * With no reference file the old sha is "", which never matches a valid pointer's oid, so the
	 * first download always proceeds.
	 */
	private boolean isUpdToDate(File where, Map<String, String> newContents) throws IOException {
		Map<String, String> oldcontents = parseLFSPointers(asRefFile(where));
		return Objects.equal(getSha(oldcontents), getSha(newContents));	
	}

	private String composeLFSRequestBody(Map<String, String> contents) {
		return String.format(LFS_REQUESTBODY_TEMPLATE, getSha(contents), getSize(contents));
	}

	private String composeLFSRequestUrl(String githubUrl) {
		String[] tokens = githubUrl.replaceAll("https://","").split("/");
		String org = tokens[1];
		String prj = tokens[2];
		return String.format(LFS_REQUESTURL_TEMPLATE, org, prj);
	}

	private Map<String, String> parseLFSPointers(File lsfFile) throws IOException {
		if (!lsfFile.exists()) {
			log.debug("File not present: {}",lsfFile);
			return Collections.emptyMap();
		}
		
		// Files over 240 bytes are taken as real content, not pointers.
		if (lsfFile.length() > 240) {
			 log.debug("This is not an LSF pointer File: {} size={}",lsfFile,lsfFile.length());
			return Collections.emptyMap();
		}
		
		Map<String, String> contents = new HashMap<>();
		
		List<String> lines = Files.readAllLines(lsfFile.toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.trim().length()==0) {
				continue;
			}
			// Only "key value" lines are kept; lines with any other token count are ignored.
			String[] tokens = line.split("\\s+");
			if (tokens.length == 2) {
				contents.put(tokens[0], tokens[1]);
			} else {
				log.debug("invalid line: [{}]",line);
			}
		}
		
		// A pointer needs both oid and size for the batch request.
		if (contents.containsKey(LFS_OID) && contents.containsKey(LFS_SIZE)) {
			return contents;
		} else {
			log.warn("Not enough content: {}",contents);
			return Collections.emptyMap();
		}
	}
	
	private String getSha(Map<String, String> contents) {
		String oid = contents.get(LFS_OID);
		// Strips the algorithm prefix: "sha256:abc" gives "abc"; a missing oid gives "".
		return oid != null ? oid.substring(oid.indexOf(":")+1) : "";
	}
	
	private String getSize(Map<String, String> contents) {
		return contents.get(LFS_SIZE);
	}
	
	private File downloadFileTo(String url, File where) throws IOException {
		HttpGet get = new HttpGet(url);
		log.debug("downloading url {}",get);
		File file = cli.execute(get, new ResponseHandler<File>() {
			@Override
			public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				Files.copy(response.getEntity().getContent(), where.toPath(), REPLACE_EXISTING);
				return where;
			}
		});
		log.debug("downloaded file from {} to {}",url, file);
		return file;
	}
	
	private JsonObject getLFSInfo(String url, File where, String body) throws IOException {
		HttpPost req = new HttpPost(url);
		HttpEntity entity = new ByteArrayEntity(body.getBytes("UTF-8"));
		req.setEntity(entity);
		// Media type required by the Git LFS batch API.
		req.addHeader("Accept", "application/vnd.git-lfs+json");
		req.addHeader("Content-type", "application/json");
		
		log.debug("downloading url {}",req);
		JsonObject info = cli.execute(req, new ResponseHandler<JsonObject>() {
			@Override
			public JsonObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				return gson.fromJson(
						new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8), 
						JsonObject.class);
			}
		});
		log.debug("collected LFS info from {}:  {}",url, info);
		return info;
	}

	static File asRefFile(File where) {
		return new File(where.getParent(), where.getName()+".lsf");
	}

	/**
	 * Returns only the last path segment; the query is ignored and a malformed URI becomes an
	 * IOException.
	 */
	public static String getFileName(String urlstring) throws IOException {
		try {
			URI uri = new URI(urlstring);
			return new File(uri.getPath()).getName();
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}
	}
	
}
