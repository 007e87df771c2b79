package com.belraro.common.io;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This network checker will probe internet connection on its construction
 * and, when the watchdog is enabled, it will periodically re-assess internet connectivity.
 * In this way it is possible to detect whether the internet changes its
 * access while the library is in execution.
 * You can control the time interval to re-assess by setting system
 * property "internet.access.checker.period.seconds" to a number of seconds.
 */
public class NetworkCheckerActive implements NetworkChecker {

    public static final String HTTPS_TEST_URL = System.getProperty("internet.access.https.test.url", "https://www.google.com");

    /**
     * Applied to the connection-request, connect and socket timeouts of each probe.
     */
    private static final int TIMEOUT_IN_MILLIS = Integer.getInteger("internet.access.checker.timeout.millis", 5000);

    private static int testPeriodInSeconds = Integer.getInteger("internet.access.checker.period.seconds", 30); // reassesses every 30 seconds

    private static final Logger log = LoggerFactory.getLogger(NetworkCheckerActive.class);

    /**
     * Starts as restricted. A probe that gives no clear result leaves the state unchanged.
     */
    private final AtomicBoolean isRestricted = new AtomicBoolean(true);

    private final HttpClient client;

    private final String httpsTestUrl;

    public NetworkCheckerActive(HttpClient client) {
        this(client, HTTPS_TEST_URL, true);
    }

    public NetworkCheckerActive(HttpClient client, String httpsTestUrl, boolean useWatchdog) {

        // A malformed URL fails construction with a RuntimeException before any probe is made.
        this.httpsTestUrl = validateURL(httpsTestUrl);

        this.client = client;

        // The first probe runs synchronously, so construction can block for up to two probe
        // attempts.
        assessConnectivity();

        if(useWatchdog) {
            installWatchdog();
        }
    }

    private String validateURL(String url) {
        try {
            return new URL(url).toString();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private void installWatchdog() {
        // create a thread that runs every testPeriodInSeconds
        // seconds

        Thread watchdog = new Thread(() -> {
            // Interrupting the thread ends the loop. The interrupt flag is restored so that the
            // while condition also sees it.
            while (!Thread.interrupted()) {

                try {
                    // The long multiplication avoids int overflow when the period is large.
                    Thread.sleep(testPeriodInSeconds * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                assessConnectivity();
            }
        }, "internet-access");

        // As a daemon thread, the watchdog never keeps the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();

        log.info("Connectivity checker enabled - will run every {} seconds", testPeriodInSeconds);
    }

    @Override
    public boolean isHTTPSRestricted() {
        return isRestricted.get();
    }

    private void assessConnectivity() {

        log.debug("Assessing internet connectivity...");
        boolean oldAccessible = !isRestricted.get();
        Boolean newAccessible = isAccessible();

        if(newAccessible != null) {
            isRestricted.set(!newAccessible);
        }
        // The null check must come first: comparing boolean with a null Boolean unboxes it and
        // throws NullPointerException. An undecided probe is logged every time, showing the
        // current state.
        if(newAccessible==null || oldAccessible != newAccessible) {

            if (isRestricted.get()) {
                log.warn("Internet HTTPS access is now RESTRICTED ({})", httpsTestUrl);
            } else {
                log.info("Internet HTTPS access is now unrestricted ({})", httpsTestUrl);
            }
        }

        log.debug("Internet HTTPS access restricted: {}", isRestricted.get());
    }

    /**
     * This returns null if the isAccessible is still fuzzy, for example because
     * of networking issues in the localhost or because the checker ran out of
     * attempts and still no clear-cut result has arrived.
     */
    public Boolean isAccessible() {

        // Pre-decrement gives two attempts, numbered 2 and then 1. An IOException or a non-200
        // status settles the answer at once. Only other exceptions lead to a retry.
        int attempts = 3;
        while(--attempts > 0) {

            try {
                log.debug("Attempting connection - attempts {}...", attempts);
                boolean res = isAccessibleNow();
                log.debug("Attempted connection - attempts {} - result: {}", attempts, res);

                return res;
            } catch (IOException ioex) {
                log.debug("No connectivity towards " + httpsTestUrl);
                return Boolean.FALSE;
            } catch(Exception ex) {
                log.warn("Undecided on connectivity towards " + httpsTestUrl + " - will try again another {} attempts", attempts);
                log.debug("Unexpected exception looking into url " + httpsTestUrl, ex);
            }
        }

        log.warn("Unable to determine connectivity - dunno if HTTPS restricted or not");
        return null; // means don't know what to say as there have been networking issues when checking
    }

    protected boolean isAccessibleNow() throws IOException {

        HttpRequestBase request = new HttpGet(this.httpsTestUrl);
        request.addHeader("User-Agent", HttpClientSource.DEFAULT_BELRARO_USERAGENT);
        // Asking for the connection to be closed means each probe opens a fresh connection.
        request.setHeader("Connection", "close"); // avoids connection caching mechanisms

        // set a super low timeout
        RequestConfig clientConfig = HttpClientSource.getRequestConfig(client);
        RequestConfig.Builder params = clientConfig != null ? RequestConfig.copy(clientConfig) : RequestConfig.custom();
        params.setConnectionRequestTimeout(TIMEOUT_IN_MILLIS);
        params.setConnectTimeout(TIMEOUT_IN_MILLIS);
        params.setSocketTimeout(TIMEOUT_IN_MILLIS);
        RequestConfig config = params.build();
        request.setConfig(config);


        HttpResponse response = client.execute(request);

        try {

            int statusCode = response.getStatusLine().getStatusCode();
            return 200 == statusCode;
        } finally {
           HttpClientSource.consumeQuietly(response);
        }
    }


    /**
     * Manual check. It shortens the static period for the whole class and watches the output for
     * two minutes.
     */
    public static void main(String[] args) throws Exception {

        testPeriodInSeconds = 10;
        new NetworkCheckerActive(HttpClients.createDefault());
        Thread.sleep(120000);
    }

    @Override
    public String toString() {
        return "Active network checker" +
                " - url=" + httpsTestUrl +
                ", testPeriodInSeconds=" + testPeriodInSeconds +
                ", restricted(now)=" + isRestricted;
    }
}
