/*
 * Downloads a vulnerability repository in retire.js format through SmartDownloader, which keeps
 * its files under CACHE_FOLDER, then parses the cached file and wraps the result in
 * OurVulnerabilitiesRepository. load drives the flow: it fetches first, then reads from disk, and
 * JSON parse errors are rethrown as IOException.
 */
package com.belraro.scanners.javascript;

import com.h3xstream.retirejs.repo.VulnerabilitiesRepositoryLoader;
import com.belraro.common.io.SmartDownloader;
import com.belraro.scanners.javascript.h3xe.OurVulnerabilitiesRepository;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetirejsRepositoryLoader {

    private static final Logger log = LoggerFactory.getLogger(RetirejsRepositoryLoader.class);

    /**
     * Per-user cache folder in the home directory, shared by every instance of this loader.
     */
    public final static File CACHE_FOLDER = new File(System.getProperty("user.home"), ".belraro");

    private final SmartDownloader downloader;

    private final VulnerabilitiesRepositoryLoader repojsLoader;

    public RetirejsRepositoryLoader(HttpClient client) {
        this.downloader = new SmartDownloader(client, CACHE_FOLDER);
        this.repojsLoader = new VulnerabilitiesRepositoryLoader();
    }

    public OurVulnerabilitiesRepository load(String urlstring) throws IOException {
        File cachedFile = downloader.getNow(urlstring).file;
        log.debug("loading contents from file {}", cachedFile);
        return loadFromFile(cachedFile);
    }

    private OurVulnerabilitiesRepository loadFromFile(File cachedFile) throws IOException {
        // try-with-resources closes the file stream whether parsing succeeds or throws.
        try (InputStream in = new BufferedInputStream(new FileInputStream(cachedFile))) {
            return new OurVulnerabilitiesRepository(repojsLoader.loadFromInputStream(in));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
