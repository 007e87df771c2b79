/*
 * Exposes a resource at a URL through the Source interface using the JDK's HttpURLConnection.
 * Every connection comes from openHttpURLConnection with the current connect and read timeouts,
 * which default from system properties. Each request then gets the optional User-Agent and
 * Authorization headers. exists sends HEAD or GET and disconnects at once, while openInputStream
 * sends GET and returns a stream whose close disconnects. Only status 200 counts as success.
 */
package com.belraro.common.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteSource implements Source {

    private static final Logger log = LoggerFactory.getLogger(RemoteSource.class);

    /**
     * Values are in milliseconds; the system properties override 9000 for connect and 45000 for
     * read.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = Integer.getInteger("java.http.connect.timeout", 9000);
    public static final int DEFAULT_READ_TIMEOUT = Integer.getInteger("java.http.read.timeout", (1500 * 30)); // 45 seconds

    private final URL url;
    private final String userAgent;
    private final boolean useHead;

    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    /**
     * Sent verbatim as the Authorization header when not null.
     */
    private String auth;

    /**
     * No User-Agent header is sent, and exists uses a HEAD request.
     */
    public RemoteSource(URL aurl) {
        this(aurl, null, true);
    }

    public RemoteSource(URL aurl, String userAgent, boolean useHead) {
        this.url = aurl;
        this.userAgent = userAgent;
        this.useHead = useHead;
    }

    public void setAuthorization(String auth) {
        this.auth = auth;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    @Override
    public boolean exists() throws IOException {

        HttpURLConnection huc = openHttpURLConnection();
        try {
            if (useHead) {
                huc.setRequestMethod("HEAD");
            }

            if (userAgent != null) {
                huc.setRequestProperty("User-Agent", userAgent);
            }

            if (auth != null) {
                huc.setRequestProperty("Authorization", auth);
            }
            huc.connect();
            int res = huc.getResponseCode();
            log.debug("{} head response for {}", res, this.url);

            // Only 200 counts as present, and the connection is disconnected in finally whatever
            // the outcome.
            return res == 200;
        } finally {
            huc.disconnect();
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {

        HttpURLConnection con = openHttpURLConnection();

        if (userAgent != null) {
            con.setRequestProperty("User-Agent", userAgent);
        }

        if (auth != null) {
            con.setRequestProperty("Authorization", auth);
        }

        // getResponseCode sends the default GET request itself, so no explicit connect call is
        // needed.
        int responseCode = con.getResponseCode();
        if (responseCode == 404) {
            con.disconnect();
            // A 404 becomes FileNotFoundException naming the URL, and other statuses become a
            // plain IOException; both disconnect first.
            throw new FileNotFoundException(toString());
        }

        if (responseCode != 200) {
            con.disconnect();
            throw new IOException("Unable to connect to url " + url + ", response=" + responseCode);
        }

        final InputStream in = con.getInputStream();
        // The caller must close this stream to disconnect.
        return new InputStream() {

            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public void close() throws IOException {
                try {
                    in.close();
                } finally {
                    con.disconnect();
                }
            }
        };
    }

    private HttpURLConnection openHttpURLConnection() throws IOException {

        HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        huc.setConnectTimeout(connectTimeout);
        huc.setReadTimeout(readTimeout);
        return huc;
    }

    @Override
    public String toString() {
        return url.toString();
    }

    @Override
    public URL url() {
        return url;
    }

    /**
     * Uses GET instead of HEAD and the same timeout for connect and read, so 3000 allows 3 s for
     * each. A malformed string throws MalformedURLException.
     */
    public static boolean isUrlAccessible(String url, String userAgent, int timeoutInMillis) throws MalformedURLException, IOException {

        RemoteSource source = new RemoteSource(new URL(url), userAgent, false); // does not use HEAD
        source.setConnectTimeout(timeoutInMillis);
        source.setReadTimeout(timeoutInMillis);
        return source.exists();
    }

}
