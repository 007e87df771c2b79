/*
 * Checks that the running JVM and, for a remote server, the HTTP connection are usable. The
 * constructor takes the HTTP client from the server only when it is a RemoteServer. validate then
 * runs the Java version check before the connectivity ping and stops at the first failure. A
 * failure prints a user-facing message through Tty and returns false, while details of passing
 * checks go only to the debug log.
 */
package com.belraro.cli.support;

import static com.belraro.cli.io.Tty.NEWLINE;

import com.belraro.cli.Configuration;
import com.belraro.cli.http.HttpClientFactory;
import com.belraro.cli.io.Tty;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.cli.remote.Server;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.utils.VersionNumberComparator;

import org.aeonbits.owner.ConfigFactory;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Troubleshooter {

	private static final Logger log = LoggerFactory.getLogger(Troubleshooter.class);
	/**
	 * Written with dots between segments, so the JVM's underscore form is rewritten to match
	 * before comparing.
	 */
	private static final String MIN_JAVA_VERSION = "1.8.0.101";
	private static final VersionNumberComparator COMPARATOR = new VersionNumberComparator();

	private HttpClient http;
	private Server server;

	public Troubleshooter(Server server) {
		this.server = server;
		// Null for any server that is not a RemoteServer, which makes testHttp skip the ping.
		this.http = getHttpClient(server);
	}

	private static HttpClient getHttpClient(Server server) {
		return (server instanceof RemoteServer) ? ((RemoteServer) server).getHttpClient() : null;
	}

	public boolean validate() {
		if (!testJava()) {
			return false;
		}

		if (!testHttp()) {
			return false;
		}

		return true;
	}

	private boolean testJava() {
		String sysVersion = System.getProperty("java.version");

		// Example: 1.8.0_191
		String version = sysVersion.replaceAll("_", ".");
		log.debug("Detected java version: [{}] - sysversion: [{}]", version, sysVersion);
		boolean suitable = COMPARATOR.compare(version, MIN_JAVA_VERSION) >= 0;
		log.debug("Java suitable version: [{}] (minimum version: [{}])", suitable, MIN_JAVA_VERSION);

		if (!suitable) {
			Tty.println(NEWLINE, "The minimum Java version is ", MIN_JAVA_VERSION, " while your current version is ",
					version);
			Tty.println("Please upgrade to a newer Java version!");
			return false;
		}
		return true;
	}

	private boolean testHttp() {
		// With no client there is nothing to probe, so this check counts as passed rather than
		// failed.
		if (this.http == null) {
			log.debug("This server is not connected with a valid HTTPClient");
			return true;
		}

		Result res = this.server.ping();
		if (!res.success()) {
			Tty.println(NEWLINE, "We were unable to connect to the Belraro servers!");
			// The server's own error text is shown before the proxy hint, so the user sees why the
			// ping failed.
			Tty.println(res.errorText(), NEWLINE);
			Tty.println("Please check your proxy configuration.", NEWLINE);
			return false;
		}
		return true;
	}

	// For manual checks
	public static void main(String[] args) {
		Configuration config = ConfigFactory.create(Configuration.class);
		Troubleshooter troubleshooter = new Troubleshooter(new RemoteServer(config, new HttpClientFactory().newHttpClient(config)));
		// The boolean result is discarded, so the outcome shows only through the printed messages
		// and the debug log.
		troubleshooter.validate();
	}

}
