/*
 * Builds Apache HttpClient instances from an HttpConfig. Each client gets a pooled connection
 * manager whose https sockets trust the user X509 certificate files that load, falling back to the
 * standard factory otherwise. It also gets a request config with timeouts and an optional proxy,
 * proxy credentials when both user and password are set, and retries on I/O failures and on 5xx
 * responses. Separately, extractSystemProxyProperties turns an https_proxy or http_proxy
 * environment variable into a map keyed by the HttpConfig proxy property names.
 */
package com.belraro.cli.http;

import com.belraro.common.functions.StringFunctions;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for HTTP clients with proxy (if set, along with credentials) and SSL
 * user certificates (if present to be loaded)
 */
public class HttpClientFactory {

	private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);

	/**
	 * Returns an http client (basically we must remember to call {@code close()} on
	 * returned instances)
	 */
	public HttpClient newHttpClient(HttpConfig config) {
		// The connection manager is built first; this is where the certificate files are read, and
		// any that fail to load are dropped.
		HttpClientConnectionManager connectionManager = newConnectionManager(config);
		RequestConfig requestConfig = newRequestConfig(config);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

		// The credentials are scoped to the proxy host and port, so they are offered only to that
		// proxy and never to target servers.
		if (isProxyAuthConfigured(config)) {
			log.info("Using proxy auth with user '{}'", config.getHttpProxyUser());

			credentialsProvider.setCredentials(new AuthScope(config.getHttpProxyHost(), config.getHttpProxyPort()),
					new UsernamePasswordCredentials(config.getHttpProxyUser(), config.getHttpProxyPass()));
		}

		// HttpClients builds a CloseableHttpClient that owns this pool, so closing the client
		// releases its pooled connections.
		return HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider)
				.setDefaultRequestConfig(requestConfig).setRetryHandler(new StubbornRetryHandler())
				.setServiceUnavailableRetryStrategy(newServiceUnavailableStrategy()).setConnectionManager(connectionManager)
				.setUserAgent(config.getHttpUserAgent()).build();
	}

	private ServiceUnavailableRetryStrategy newServiceUnavailableStrategy() {
		return new ServiceUnavailableRetryStrategy() {

			@Override
			public boolean retryRequest(HttpResponse response, int executionCount, HttpContext context) {
				// executionCount starts at 1, so responses on executions 1 and 2 are retried and
				// the third is final. That makes at most three executions per request for any
				// status of 500 or more.
				int statusCode = response.getStatusLine().getStatusCode();
				return ((statusCode >= 500) && (executionCount < 3));
			}

			@Override
			public long getRetryInterval() {
				// Zero means a retry is sent immediately, with no pause.
				return 0;
			}
		};
	}

	private RequestConfig newRequestConfig(HttpConfig config) {
		// Both timeouts are in milliseconds, as the HttpConfig key names say, and each defaults to
		// 10000.
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
				.setConnectTimeout(config.getHttpConnectTimeout()).setSocketTimeout(config.getHttpSocketTimeout());
		// A proxy is used only when both host and port are set; a proxy user and password alone do
		// not enable one.
		if (isProxyConfigured(config)) {
			HttpHost proxy = getProxyHost(config);
			requestConfigBuilder.setProxy(proxy);
			log.info("Using proxy {}", proxy);
		}
		return requestConfigBuilder.build();
	}

	public boolean isProxyConfigured(HttpConfig config) {
		return config.getHttpProxyHost() != null && config.getHttpProxyPort() != null;
	}

	public boolean isProxyAuthConfigured(HttpConfig config) {
		return config.getHttpProxyUser() != null && config.getHttpProxyPass() != null;
	}

	public HttpHost getProxyHost(HttpConfig config) {
		// The protocol comes from http.proxy.protocol, which defaults to "http".
		return new HttpHost(config.getHttpProxyHost(), config.getHttpProxyPort(), config.getHttpProxyProtocol());
	}

	public List<File> getSSLUserCertificateFiles(HttpConfig config) {
		String[] paths = config.getUserSSLCertfiles();
		if (paths == null || paths.length == 0)
			return Collections.emptyList();

		List<File> certfiles = new ArrayList<>();
		for (String path : paths) {
			// Each path is test-loaded here and loaded again when the SSL context is built.
			// Unreadable files are only logged, so the result holds just the files that loaded.
			try {
				File file = new File(path);
				SSLContextBuilder.loadCertificateFromFile(file);
				certfiles.add(file);
				log.debug("Can load X509 certificate from file {}", path);
			} catch (Exception ex) {
				log.error("Cannot load X509 certificate from file {}", path);
			}
		}

		log.debug("Loaded {} certfiles: {}", certfiles.size(), certfiles);
		return certfiles;
	}

	private PoolingHttpClientConnectionManager newConnectionManager(HttpConfig appconfig) {
		// Maps each URL scheme to its socket factory; only the "https" entry can carry user
		// certificates.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("https", getSSLSocketFactory(appconfig))
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
		// Both pool limits come from config and default to 10 each.
		cm.setMaxTotal(appconfig.getHttpMaxTotalConnections());
		cm.setDefaultMaxPerRoute(appconfig.getHttpMaxDefaultConnectionsPerRoute());
		return cm;
	}

	public static final class StubbornRetryHandler extends DefaultHttpRequestRetryHandler {

		public StubbornRetryHandler() {
			// This allows up to 3 retries after an I/O failure. Because requestSentRetryEnabled is
			// true, requests already sent are retried too. The list of non-retriable exception
			// classes is empty, so any IOException type is retried.
			super(3, true, Collections.emptyList());
		}
	}

	/**
	 * If http|https proxy is set from environment, it returns all properties found
	 * 
	 * @return Map with system proxy properties
	 * 
	 */
	public static Map<String, String> extractSystemProxyProperties() {
		String httpsProxy = System.getenv("https_proxy");
		String httpProxy = System.getenv("http_proxy");

		// https_proxy takes precedence over http_proxy. Only these lowercase names are read, and
		// when neither is set the result is an empty mutable map.
		if (!StringFunctions.isEmpty(httpsProxy)) {
			log.debug("parsing https proxy url from environment");
			return setProxyProperties(httpsProxy);
		}

		if (!StringFunctions.isEmpty(httpProxy)) {
			log.debug("parsing http proxy url from environment");
			return setProxyProperties(httpProxy);
		}

		return new HashMap<>();
	}

	protected static Map<String, String> setProxyProperties(String maybeProxyURL) {
		Map<String, String> result = new HashMap<>();
		try {
			// When there is no scheme, the value is passed as the URI authority. For example,
			// "proxy.example:1234" yields host "proxy.example" and port 1234.
			boolean hasScheme = maybeProxyURL.startsWith("http") || maybeProxyURL.startsWith("https");
			// if we don't have URI scheme, it means the URI constructor is falling over for
			// URLs with this form: proxy.example:1234 (as a valid URL with a scheme would be
			// http://proxy.example:1234.
			URI uri = hasScheme ? new URI(maybeProxyURL) : new URI(null, maybeProxyURL, null, null, null);

			putIfNotEmpty(result, HttpConfig.HTTP_PROXY_HOST, uri.getHost());
			putIfNotEmpty(result, HttpConfig.HTTP_PROXY_PORT, String.valueOf(uri.getPort()));
			String scheme = hasScheme ? uri.getScheme() : "http"; // if no scheme, default "http"
			putIfNotEmpty(result, HttpConfig.HTTP_PROXY_PROTOCOL, scheme);
			String uinfo = uri.getUserInfo();
			if (uinfo != null) {
				// Split at the first colon only. "bob:pa:ss" gives user "bob" and password "pa:ss".
				String[] tokens = uinfo.split(":", 2);
				putIfNotEmpty(result, HttpConfig.HTTP_PROXY_USER, tokens[0]);
				if (tokens.length > 1) {
					putIfNotEmpty(result, HttpConfig.HTTP_PROXY_PASS, tokens[1]);
				}
			}

			// Only the keys are logged here, so the password value never reaches this message.
			log.debug("Parsed proxy properties from environment proxy: {}", result.keySet());
		} catch (URISyntaxException e) {
			// Only a URI constructor throws, and it does so before any entry is added, so a failed
			// parse returns an empty map.
			log.warn("Unexpected exception. could not parse proxy info from {}", maybeProxyURL);
			log.warn(" ", e);
		}

		return result;
	}

	// -------------------------------------------------------------------------------
	// Privates
	// -------------------------------------------------------------------------------

	private SSLConnectionSocketFactory getSSLSocketFactory(HttpConfig config) {
		List<File> certfiles = getSSLUserCertificateFiles(config);
		if (certfiles.isEmpty()) {
			log.debug("Using standard SSLConnectionSocketFactory");
			return defaultSSLSocketFactory();
		}
		try {
			SSLContextBuilder builder = new SSLContextBuilder();
			for (File certfile : certfiles) {
				// All usable certificates are added to one SSL context.
				builder.addCertificateFromFile(certfile);
			}
			log.debug("Using SSLConnectionSocketFactory with user certicates: {}", certfiles);
			return new SSLConnectionSocketFactory(builder.build());
		} catch (Exception ex) {
			log.error("Unable to setup SSL context using certificates " + certfiles, ex);
			// Any failure falls back to the default factory, so a client is still built, just
			// without the user certificates.
			return defaultSSLSocketFactory();
		}
	}

	private SSLConnectionSocketFactory defaultSSLSocketFactory() {
		return SSLConnectionSocketFactory.getSocketFactory();
	}

	private static void putIfNotEmpty(Map<String, String> result, String key, String val) {
		if (!StringFunctions.isEmpty(val)) {
			// The password value is masked in the log, while the other values are logged as they
			// are.
			log.info("Using {}={}", key, HttpConfig.HTTP_PROXY_PASS.equals(key) ? "****" : val);
			result.put(key, val);
		}
	}

}
