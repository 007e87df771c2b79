/*
 * Reads the request body as form parameters. It accepts only a non-empty access_token from the
 * login page's own scheme, host and port, saves it through Authorization.save and answers with a
 * bare status. Whether the save succeeds or fails, the flow's Runnable is then run to release the
 * waiting login; 400 and 403 answers do not release it.
 */
package com.belraro.cli.auth;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the browser callback: stores the received <code>access_token</code>
 * as a bearer authorization and redirects the browser back to the portal.
 */
public class CallbackHandler implements HttpHandler {

    /**
     * Matched case-insensitively among the semicolon-separated parts of Content-Type.
     */
    private static final String CHARSET_STRING = "charset=";

    private static final Logger log = LoggerFactory.getLogger(Authorization.class);
    
    private final Runnable callback;
    private final AuthConfig config;
    
    
    public CallbackHandler(AuthConfig config, Runnable callback) {
        this.config = config;
        this.callback = callback;
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        log.debug("Call {} received", exchange.hashCode()); 
        Map<String, String> params = extractFormParameters(exchange);
        
        if (log.isDebugEnabled())
            log.debug("params: {}", params.keySet());

        int status;
        String bearer = params.get("access_token");
        if (log.isDebugEnabled())
            log.debug("token={}", isEmpty(bearer) ? "<none>" : "<redacted>");
        
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // Order matters: a missing token gives 400 before the origin is checked, a foreign origin
        // gives 403, and only then is anything written to disk.
        if (isEmpty(bearer)) {
            status = 400; // 400: BAD REQUEST
            log.warn("Invalid request from the browser! params='{}'", params);
        }
        else if (!isExpectedOrigin(origin)) {
            status = 403; // 403: FORBIDDEN
            log.warn("Request from unexpected origin '{}' rejected", origin);
        }
        else {
            // Only the bearer is set, so getAsHeader will use the Bearer scheme for it.
            Authorization auth = new Authorization(" -belraro.browser- ", null, bearer);
            if (Authorization.save(config, auth)) {
                Headers headers = exchange.getResponseHeaders();
                // Echoes the accepted origin, or * when the request had none. Location is the
                // login page with ?close appended.
                headers.add("Access-Control-Allow-Origin",  origin != null ? origin : "*");
                headers.add("Access-Control-Allow-Headers", "*");
                headers.add("Access-Control-Allow-Methods", "*");
                headers.add("Location", config.belraroCliURI() + "?close");
                status = 302; // FOUND (temporary redirect)
                log.info("Authorization successfully saved!");
            }
            else {
                status = 500;   // 500: SERVER ERROR
                log.warn("Unable to store authorization!");
            }
            // Runs after the save attempt whether or not it succeeded, so the flow is released
            // even when the answer is 500.
            this.callback.run();
        }
        

        // A length of 0 means a chunked body of unknown size. Closing at once sends it empty, so
        // only the status and headers reach the browser.
        exchange.sendResponseHeaders(status, 0);
        exchange.close();
        log.debug("Call {} served with status {}", exchange.hashCode(), status); 
    }

    private boolean isEmpty(String text) {
        return (text == null || text.isEmpty());
    }

    /**
     * A request without Origin is accepted. Otherwise the scheme and host must match
     * case-insensitively, the effective ports must be equal, and the path is ignored. Example: an
     * expected https URI with no port gives 443, so an https Origin for the same host with :443
     * matches. The same host over http gives 80 and is rejected, and an unparsable origin is
     * rejected too.
     */
    private boolean isExpectedOrigin(String origin) {
        if (origin == null)
            return true;
        try {
            URI actual = new URI(origin.trim());
            URI expected = config.belraroCliURI();
            return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                && expected.getHost() != null && expected.getHost().equalsIgnoreCase(actual.getHost())
                && effectivePort(expected) == effectivePort(actual);
        }
        catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * An explicit port wins; otherwise the scheme's default is used, and -1 for any other scheme.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1)
            return uri.getPort();
        if ("https".equalsIgnoreCase(uri.getScheme()))
            return 443;
        if ("http".equalsIgnoreCase(uri.getScheme()))
            return 80;
        return -1;
    }

    /**
     * An unknown charset name in Content-Type makes decoding throw, and the exception leaves
     * handle before any status is chosen.
     */
    private Map<String, String> extractFormParameters(HttpExchange exchange) throws UnsupportedEncodingException, IOException {
        // Get the encoding specified in the request
        String encoding = getRequestEncoding(exchange, "UTF-8");
        // Read the content body of the request
        String body = getRequestBody(exchange, encoding);
        // Parse the body to fetch the parameters
        return extractFormParameters(body);
    }

    private String getRequestBody(HttpExchange exchange, String encoding) throws IOException, UnsupportedEncodingException {
        String body = ""; 
        try(InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream. The whole body is buffered before
            // decoding, so multi-byte characters split across reads decode intact.
            for(int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            byte[] bodyBytes = out.toByteArray();
            if (log.isDebugEnabled())
                log.debug("Content body (binary): {} bytes", bodyBytes.length);
            body = new String(bodyBytes, encoding);
        }
        
        log.debug("Content body: {} chars", body.length());
        return body;
    }

    private String getRequestEncoding(HttpExchange exchange, String defval) {
        Headers reqHeaders = exchange.getRequestHeaders();
        String contentType = reqHeaders.getFirst("Content-Type");

        String encoding = defval;
        if (contentType != null) {
            // Example: "text/plain; Charset=ISO-8859-1" splits in two; the second part trims and
            // lowercases to match, and ISO-8859-1 is taken from the original text.
            String[] values = contentType.split(";");
            for (String value : values) {
                value = value.trim();
                 if (value.toLowerCase().startsWith(CHARSET_STRING)) {
                     encoding = value.substring(CHARSET_STRING.length());
                     break;
                 }
            }
        }
        
        log.debug("Content type header: {}, encoding: {} ", contentType, encoding);
        
        return encoding;
    }

    private Map<String, String> extractFormParameters(String body) {
        Map<String, String> params = new HashMap<>();
        if (body != null) {
            // Values are kept as sent, without percent-decoding, and a repeated key keeps its last
            // value. An empty body yields one entry with an empty key. "key=" yields an empty
            // value because split drops trailing empty strings.
            for (String param : body.split("&")) {
                String[] keyval = param.split("=");
                String key = keyval[0];
                if (keyval.length > 1) {
                    log.debug("param {} set", key);
                    params.put(key, keyval[1]);
                }
                else {
                    params.put(key, "");
                    log.debug("param {} empty", key);
                }
            }
        }
        return params;
    }
}
