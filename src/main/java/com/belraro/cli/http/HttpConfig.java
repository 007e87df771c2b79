/*
 * Declares the HTTP and endpoint settings as an Owner Config interface. Each getter reads the
 * property named by its @Key and falls back to its @DefaultValue when the property is absent.
 * ${...} placeholders expand to other keys' values, so every API and proxy URI is composed from
 * proto, env and domain. Changing env alone therefore retargets all of them.
 */
package com.belraro.cli.http;

import java.net.URI;

import org.aeonbits.owner.Config;

/**
 * Contains all configurable httpclient and outgoung http properties.
 * 
 * @see Config
 */
public interface HttpConfig extends Config {

	/**
	 * These key names are shared with HttpClientFactory, which uses them as the keys of the map
	 * parsed from the proxy environment variables.
	 */
	String HTTP_PROXY_PASS = "http.proxy.pass";
	String HTTP_PROXY_USER = "http.proxy.user";
	String HTTP_PROXY_PORT = "http.proxy.port";
	String HTTP_PROXY_HOST = "http.proxy.host";
	String SSL_X509_CERTFILES = "ssl.x509.certfiles";
	String HTTP_PROXY_PROTOCOL = "http.proxy.protocol";

	@DefaultValue("www")
	@Key("env")
	String getEnvironment();

	@DefaultValue("https")
	@Key("proto")
	String getProtocol();

	@DefaultValue("10")
	@Key("http.max.total.connections.num")
	int getHttpMaxTotalConnections();

	@DefaultValue("10")
	@Key("http.max.default.connections.per.route.num")
	int getHttpMaxDefaultConnectionsPerRoute();

	@DefaultValue("10000")
	@Key("http.connect.timeout.millis")
	int getHttpConnectTimeout();

	@DefaultValue("10000")
	@Key("http.socket.timeout.millis")
	int getHttpSocketTimeout();

	/**
	 * There is no default here, so the value is null unless set, and HttpClientFactory then
	 * configures no proxy.
	 */
	@Key(HTTP_PROXY_HOST)
	String getHttpProxyHost();

	/**
	 * An Integer rather than an int, so an absent port reads as null instead of failing
	 * conversion.
	 */
	@Key(HTTP_PROXY_PORT)
	Integer getHttpProxyPort();

	@Key(HTTP_PROXY_USER)
	String getHttpProxyUser();

	@Key(HTTP_PROXY_PASS)
	String getHttpProxyPass();

	@DefaultValue("belraro.cli-v1.0")
	@Key("http.user.agent")
	String getHttpUserAgent();

	@DefaultValue("belraro.com")
	@Key("domain")
	String getDomainName();

	/**
	 * With the defaults, this expands to the https scheme, the "www" host prefix and the default
	 * domain, followed by /api/v1/accounts.
	 */
	@DefaultValue("${proto}://${env}.${domain}/api/v1/accounts")
	@Key("api.accounts.uri")
	URI getApiAccountsURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/builds")
	@Key("api.builds.uri")
	URI getApiBuildsURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/versions")
	@Key("api.versions.uri")
	URI getApiVersionsURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/reports")
	@Key("api.reports.uri")
	URI getApiReportsURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/artifacts")
	@Key("api.artifacts.uri")
	URI getApiArtifactsURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/projects")
	@Key("api.projects.uri")
	URI getApiProjectsURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/licenses")
	@Key("api.licenses.uri")
	URI getApiLicensesURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/tokens")
	@Key("api.tokens.uri")
	URI getApiTokensURI();

	@DefaultValue("${proto}://${env}.${domain}/api/v1/dependency")
	@Key("api.dependencies.uri")
	URI getApiDependenciesURI();
	
	@DefaultValue("${proto}://${env}.${domain}/api/v1/isaac/me/policies")
	@Key("api.isaac.policies.uri")
	URI getApiIsaacPoliciesURI();
	

	@DefaultValue("${proto}://${env}.${domain}/api/proxy")
	@Key("server.proxy.uri")
	URI getServerProxyURI();

	@DefaultValue("${proto}://${env}.${domain}/proxy")
	@Key("server.proxy.legacy.uri")
	URI getServerProxyURILegacy();

	/**
	 * Kept as a String rather than a URI because it ends in a query-parameter prefix.
	 */
	@DefaultValue("${proto}://${env}.${domain}/projects/?pid=")
	@Key("web.report.urlstring")
	String getBelraroBaseUrl();

	/**
	 * An array property, which Owner splits on commas by default, giving one certificate file path
	 * per element.
	 */
	@DefaultValue("")
	@Key(SSL_X509_CERTFILES)
	String[] getUserSSLCertfiles();

	/**
	 * Used as the scheme of the proxy HttpHost and also as the fallback scheme when an environment
	 * proxy URL has none.
	 */
	@DefaultValue("http")
	@Key(HTTP_PROXY_PROTOCOL)
	String getHttpProxyProtocol();

}
