/*
 * Exposes a resource at an HTTP URL through the Source interface using an Apache HttpClient.
 * exists sends a HEAD or GET and reports true only for status 200. openInputStream sends a GET and
 * returns a stream whose close releases the response. Each request carries the configured
 * User-Agent and, once any timeout is set, a RequestConfig copied from the client's own config
 * with the overrides applied. The static consumeQuietly and closeQuietly helpers drain and close
 * responses on every exit path, and the active network checker reuses them.
 */
package com.belraro.common.io;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientSource implements Source {

    private static final Logger log = LoggerFactory.getLogger(HttpClientSource.class);

    /**
     * Sent as User-Agent by the two-argument constructor and by the active network checker's
     * probe.
     */
    public static final String DEFAULT_BELRARO_USERAGENT = "belraro.cli-v1.0";

    private final URI uri;
    private final HttpClient httpClient;
    private final boolean useHead;
    private final String userAgent;

    /**
     * The value -1 means not set, and then the client's own timeout applies.
     */
    private int readTimeout = -1;
    private int connectTimeout = -1;

    public HttpClientSource(HttpClient httpClient, URL url) throws IOException {
        this(httpClient, url, DEFAULT_BELRARO_USERAGENT, true);
    }

    /**
     * A URL that URI syntax rejects is reported as FileNotFoundException, so callers see it the
     * same way as a missing resource.
     */
    public HttpClientSource(HttpClient client, URL url, String userAgent, boolean useHead) throws IOException {
        this.httpClient = client;
        this.userAgent = userAgent;
        this.useHead = useHead;

        try {
            this.uri = url.toURI();
        } catch (URISyntaxException ex) {
            log.debug("Invalid url: '{}'", "");
            throw new FileNotFoundException("Invalid url: " + url);
        }
    }

    public void setConnectTimeout(int timeoutInMillis) {
        this.connectTimeout = timeoutInMillis;
    }

    public void setReadTimeout(int timeoutInMillis) {
        this.readTimeout = timeoutInMillis;
    }

    @Override
    public boolean exists() throws IOException {

        // When useHead is false a GET is sent, and its body is discarded by the finally block
        // below.
        HttpRequestBase request = useHead ? new HttpHead(this.uri) : new HttpGet(this.uri);

        setUserAgent(request);
        setCustomTimeouts(request);

        // Whatever the status, the response is drained and closed in the finally block, so the
        // connection is released.
        HttpResponse response = httpClient.execute(request);

        try {

            int statusCode = response.getStatusLine().getStatusCode();
            return 200 == statusCode;
        } finally {
            consumeQuietly(response);
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {

        HttpGet request = new HttpGet(uri);
        request.addHeader("User-Agent", userAgent);
        setCustomTimeouts(request);

        // consume records whether the finally block still owns the response. It is cleared before
        // each explicit release and before the body is handed out, so it stays true only when
        // getEntity or getContent throws; the response is then released with a warning.
        boolean consume = true;
        int statusCode = 0;
        HttpResponse response = httpClient.execute(request);

        try {

            statusCode = response.getStatusLine().getStatusCode();

            // A 404 maps to FileNotFoundException and any other non-200 to HttpResponseException
            // carrying the status; both release the response first.
            if (statusCode == 404) {
                consume = false;
                consumeQuietly(response);
                throw new FileNotFoundException(uri.toString());
            } else if (statusCode != 200) {
                consume = false;
                consumeQuietly(response);
                throw new HttpResponseException(statusCode, response.getStatusLine() + ": " + uri);
            }

            final InputStream in = response.getEntity().getContent();

            consume = false;
            // The caller owns this stream and must close it; close releases the response even if
            // closing the body fails. Only single-byte read is delegated, so array reads go
            // through InputStream's default loop over read().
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
                        consumeQuietly(response);
                    }
                }
            };

        } finally {

            if (consume) {
                log.warn("Forced consumption of response at URL {} with statusCode {}", this.uri, statusCode);
                consumeQuietly(response);
            }
        }
    }

    /**
     * Only responses that implement Closeable are closed; close errors are logged at trace level
     * and swallowed.
     */
    public static void closeQuietly(HttpResponse response) throws IOException {

        if (response instanceof Closeable) {
            try {
                ((Closeable) response).close();
            } catch (Exception ex) {
                log.trace("Unexpected", ex);
            }
        }

    }

    /**
     * Drains the entity and then closes the response, and the close runs even if draining throws;
     * a null response is ignored.
     */
    public static void consumeQuietly(HttpResponse response) throws IOException {

        if (response != null) {

            try {
                EntityUtils.consumeQuietly(response.getEntity());
            } finally {

                closeQuietly(response);
            }
        }
    }

    private void setUserAgent(HttpRequestBase request) {
        if (this.userAgent != null) {
            request.addHeader("User-Agent", this.userAgent);
        }
    }

    private void setCustomTimeouts(HttpRequestBase request) {

        // With neither timeout set, the request keeps the client's defaults untouched.
        if (readTimeout == -1 && connectTimeout == -1) return;

        // Starting from a copy of the client's config keeps its other settings. For example,
        // connectTimeout 2000 with readTimeout unset changes only the connect timeout.
        RequestConfig.Builder params = crateParams();
        if(connectTimeout != -1) {
            params.setConnectTimeout(this.connectTimeout);
        }

        if(readTimeout != -1) {
            // The read timeout becomes the socket timeout, the longest wait allowed between
            // incoming data.
            params.setSocketTimeout(this.readTimeout);
        }

        RequestConfig config = params.build();
        request.setConfig(config);
    }


    private RequestConfig.Builder crateParams() {
        RequestConfig config = getRequestConfig(httpClient);
        RequestConfig.Builder params;
        if(config != null) {
            params = RequestConfig.copy(config);
        }
        else {
            log.debug("warning - no config detected on the httpclient");
            params = RequestConfig.custom();
        }
        return params;
    }


    @Override
    public URL url() throws MalformedURLException {
        return uri.toURL();
    }

    @Override
    public String toString() {
        return this.uri.toString();
    }

    /**
     * Returns null when the cast to Configurable fails, which is logged, or when the client holds
     * no config.
     */
    public static RequestConfig getRequestConfig(HttpClient httpClient) {
        RequestConfig config = null;
        try {
            config = ((Configurable) httpClient).getConfig();
        }
        catch(Exception any) {
            log.warn("Cannot get proxy information from HttpClient {}", httpClient);
        }
        return config;
    }

}
