/*
 * Implements the command line's client for a remote HTTP API. Each public method builds a URI from
 * a root taken from the HttpConfig, adds the Authorization header when credentials are set, and
 * runs the request through executeWithProcessor, which retries socket timeouts and hands the
 * response to a processor. The processors (parseResult, parseLocation, expectReturnCode,
 * getStringResult) turn the status into a parsed value, a null for tolerated codes, or a
 * ServerIOException, and drain the entity so the connection is released. Shared mutable state is
 * the current authorization, read whenever a request is built, and one cached full report kept
 * until clearCache. Bible preparation is started synchronously and then polled on a background
 * executor that reports progress through a callback.
 */
package com.belraro.cli.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.http.HttpConfig;
import com.belraro.cli.remote.serializers.BareComponentFromAssetDeserializer;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareOutcomeDetailed;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.concepts.Thresholds;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReport;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.threading.SmartExecutors;
import com.belraro.isaac.common.IsaacPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServer implements Server {

	private static final Logger log = LoggerFactory.getLogger(RemoteServer.class);

	/**
	 * Shared by every parse and serialization in this class. It adds the full report type adapters
	 * and a BareComponent deserializer to the common builder, so any BareComponent in a response,
	 * including those inside the component lookup maps, is read through that deserializer.
	 */
	public static final Gson gson;
	static {
		GsonBuilder gsonBuilder = GsonFunctions.newGsonBuilder();
		BareFullReport.registerTypeAdapters(gsonBuilder);
		gsonBuilder.registerTypeAdapter(BareComponent.class, new BareComponentFromAssetDeserializer());
		gson = gsonBuilder.create();
	}

	/**
	 * A Function whose body may throw IOException, so the response processors passed to
	 * executeWithProcessor can call the parsing helpers directly without wrapping checked
	 * exceptions.
	 */
	@FunctionalInterface
	public interface IOAwareFunction<T, R> {
		R apply(T t) throws IOException;
	}

	private final HttpClient client;
	private final HttpConfig config;
	private final ExecutorService async;

	/**
	 * Read each time authenticated() builds a request, so a change through setAuth affects only
	 * requests created afterwards; null sends requests without an Authorization header.
	 */
	private Authorization auth;
	/**
	 * Filled by loadFullReport and emptied only by clearCache; it holds a single report whichever
	 * project or branch was asked for.
	 */
	private BareFullReport fullReport;

	/**
	 * The executor created here runs the polling loop of prepareBible, and each instance gets its
	 * own.
	 */
	public RemoteServer(HttpConfig config, HttpClient client) {
		this.config = config;
		this.client = client;
		this.async = SmartExecutors.newDaemonExecutor();
	}

	@Override
	public HttpClient getHttpClient() {
		return client;
	}

	@Override
	public Server setAuth(Authorization auth) {
		this.auth = auth;
		return this;
	}

	@Override
	public Authorization getAuth() {
		return auth;
	}

	/**
	 * A 401 or 404 yields null instead of an exception; any other non-200 status throws
	 * ServerIOException.
	 */
	@Override
	public RemoteAccount getMeAccount() throws IOException {
		HttpGet request = authenticated(new HttpGet(asURI(config.getApiAccountsURI(), "really-me")));
		return executeWithProcessor(request, response -> parseResult(response, RemoteAccount.class, 401, 404));
	}

	/**
	 * Sent without credentials. A 401 or 404 becomes null, which is then raised as an IOException;
	 * on success the account is flagged as OSS before being returned.
	 */
	@Override
	public RemoteAccount getOSSAccount() throws IOException {
		HttpGet request = new HttpGet(asURI(config.getApiAccountsURI(), "oss"));
		RemoteAccount account = executeWithProcessor(request, response -> parseResult(response, RemoteAccount.class, 401, 404));
		if (account == null) {
			throw new IOException("OSS access not available");
		}
		account.setOSS(true);
		return account;
	}

	/**
	 * Returns the raw JSON status. A 404 gives null, while a 401 is not tolerated here and throws.
	 */
	@Override
	public JsonObject getBuildStatus(UUID uuid) throws IOException {
		HttpGet request = authenticated(new HttpGet(asURI(config.getApiBuildsURI(), uuid.toString())));
		return executeWithProcessor(request, response -> parseResult(response, JsonObject.class, 404));
	}

	/**
	 * The new build's id comes from the Location header of a 201 response, so this returns null
	 * when that header is missing or does not end in a UUID.
	 */
	@Override
	public UUID createBuild(ScmInfo scmInfo) throws IOException {
		HttpPost request = authenticated(new HttpPost(asURI(config.getApiBuildsURI(), "")));
		setBody(request, scmInfo.toJson());
		return executeWithProcessor(request, response -> parseLocation(response));
	}

	@Override
	public OSSBuild createOSSBuild(JsonObject data) throws IOException {
		HttpPut request = authenticated(new HttpPut(asURI(config.getApiBuildsURI(), "")));
		setBody(request, data);
		// A 404 becomes null here and is then reported as an IOException.
		final OSSBuild result = executeWithProcessor(request, response -> parseResult(response, OSSBuild.class, 404));
		if (result == null) {
			throw new IOException("Unable to create OSS build");
		}
		final String accessToken = result.accessToken;

		// add a shutdown hook so that we'll always try to get rid of the
		// accessToken we were given, while no longer needed
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				log.debug("Removing temporary project access token...");
				try {
					HttpDelete request = new HttpDelete(asURI(config.getApiTokensURI(), accessToken));
					HttpResponse response = client.execute(request);
					log.debug("Token removed: {}", response.getStatusLine());
				} catch (Exception ignore) {
					log.debug("Unexpected!", ignore);
				}
			}
		});

		return result;
	}

	/**
	 * The suffix is concatenated directly to the UUID, so it carries its own separator; for
	 * example, "/deps" gives ".../<uuid>/deps". Only a 200 response is accepted.
	 */
	@Override
	public void addFile(UUID uuid, JsonElement data, String where)
			throws UnsupportedEncodingException, IOException, ClientProtocolException {
		URI uri = asURI(config.getApiBuildsURI(), uuid.toString() + where);
		HttpPut request = authenticated(new HttpPut(uri));
		setBody(request, data);
		executeWithProcessor(request, response -> expectReturnCode(response, 200));
	}

	@SuppressWarnings("unused")
	private Closeable setBigBody(HttpEntityEnclosingRequestBase request, JsonElement data) throws IOException {
		// the data is written to a temporary file, deleted when the returned Closeable is closed
		File tmp = File.createTempFile("belraro-cli-data", ".json");
		log.debug("Saving data to temporary file {}...", tmp);
		try (JsonWriter jsonWriter = new JsonWriter(new BufferedWriter(new FileWriter(tmp)))) {
			Streams.write(data, jsonWriter);
		}
		HttpEntity entity = new FileEntity(tmp, ContentType.APPLICATION_JSON);
		request.setEntity(entity);

		return new Closeable() {
			@Override
			public void close() throws IOException {
				tmp.delete();
			}
		};
	}

	/**
	 * Serializes the whole JSON tree into one in-memory UTF-8 string and declares that charset in
	 * the content type.
	 */
	private void setBody(HttpEntityEnclosingRequestBase request, JsonElement data) throws IOException {
		StringEntity entity = new StringEntity(data.toString(), "UTF-8");
		entity.setContentType("application/json;charset=UTF-8");
		request.setEntity(entity);
	}

	@Override
	public ProjectInfo startBuild(UUID uuid, boolean forced) throws IOException {
		return startBuild(uuid, forced, Scopes.DEFAULT);
	}

	/**
	 * The force flag and scopes.toName() travel as query parameters after "/start"; 401 and 404
	 * yield null.
	 */
	@Override
	public ProjectInfo startBuild(UUID uuid, boolean forced, Scopes scopes) throws IOException {
		HttpPost request = authenticated(
				new HttpPost(asURI(config.getApiBuildsURI(), uuid.toString() + "/start?force=" + forced + "&scopes=" + scopes.toName())));
		return executeWithProcessor(request, response -> parseResult(response, ProjectInfo.class, 401, 404));
	}

	/**
	 * Posts {"url": url, "tags": tags} to the projects root with force=false; 401 and 404 yield
	 * null.
	 */
	@Override
	public ProjectInfo createEmptyProject(String url, String tags) throws IOException {
		HttpPost request = authenticated(new HttpPost(asURI(config.getApiProjectsURI(), "/?force=false")));
		JsonObject data = new JsonObject();
		data.add("url", new JsonPrimitive(url));
		data.add("tags", new JsonPrimitive(tags));
		setBody(request, data);
		return executeWithProcessor(request, response -> parseResult(response, ProjectInfo.class, 401, 404));
	}

	/**
	 * Synchronized so concurrent callers share one download. Only a non-null result is kept, so
	 * after a 401 or 404 the next call asks the server again. With a null branch the query ends in
	 * a bare "&", because createBranchParameter then returns an empty string.
	 */
	@Override
	public synchronized BareFullReport loadFullReport(String projectUuid, String branch) throws IOException {
		if (fullReport == null) {
			String path = "/" + projectUuid + "/full?includes=expanded-licenses" + "&" + createBranchParameter(branch);
			URI uri = asURI(config.getApiReportsURI(), path);
			HttpGet request = authenticated(new HttpGet(uri));
			fullReport = executeWithProcessor(request, response -> parseResult(response, BareFullReport.class, 401, 404));
		}
		return fullReport;
	}

	/**
	 * The recompute flag travels in the query string; anything but 200 throws.
	 */
	@Override
	public void uploadFullReport(String projectUuid, JsonObject data, boolean recomputeSecurityScore) throws IOException {
		HttpPut request = authenticated(
				new HttpPut(asURI(config.getApiReportsURI(), projectUuid + "/full?recomputeSecurityScore=" + recomputeSecurityScore)));
		setBody(request, data);
		executeWithProcessor(request, response -> expectReturnCode(response, 200));
	}

	/**
	 * The language is optional here and is added as a query parameter only when present.
	 */
	@Override
	public Map<String, BareComponent[]> findComponentsBySha1(Collection<String> sha1s, Language language) throws IOException {
		String path = "/bysha1";
		if (language != null) {
			path += "?language=" + language.name();
		}
		return findComponents(path, sha1s);
	}

	/**
	 * Unlike the SHA-1 lookup, the language must be non-null, since its name is read without a
	 * check.
	 */
	@Override
	public Map<String, BareComponent[]> findComponentsByName(Collection<String> names, Language language) throws IOException {
		String path = "/byname?language=" + language.name();
		return findComponents(path, names);
	}

	/**
	 * Posts the identifiers as a JSON array, for example ["a1","b2"], and reads the reply as a map
	 * from strings to component arrays; 401 and 404 yield null. The anonymous TypeToken subclass
	 * keeps the generic map type available at runtime.
	 */
	@SuppressWarnings("serial")
	private Map<String, BareComponent[]> findComponents(String path, Collection<String> idens) throws IOException {
		Type resultType = new TypeToken<Map<String, BareComponent[]>>() {
		}.getType();
		HttpPost request = authenticated(new HttpPost(asURI(config.getApiArtifactsURI(), path)));
		request.addHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(gson.toJson(idens)));
		Map<String, BareComponent[]> res = executeWithProcessor(request, response -> parseResult(response, resultType, 401, 404));
		return res;
	}

	/**
	 * 401 and 404 yield null; other non-200 statuses throw.
	 */
	@Override
	public ProjectInfo publish(String projectUuid) throws IOException {
		URI uri = asURI(config.getApiProjectsURI(), "/" + projectUuid + "/publish");
		HttpPost request = authenticated(new HttpPost(uri));
		return executeWithProcessor(request, response -> parseResult(response, ProjectInfo.class, 401, 404));
	}

	/**
	 * Returns "" for a null branch, so callers can append the result after "?" or "&" in every
	 * case; for example, "feature/x" becomes "branch=feature%2Fx".
	 */
	private String createBranchParameter(String branch) {
		branch = urlencode(branch);
		return branch == null ? "" : "branch=" + branch;
	}

	/**
	 * Form-encodes the value so that slashes, spaces or ampersands cannot break the query; null
	 * stays null.
	 */
	private String urlencode(String branch) {
		if (branch == null) {
			return null;
		}
		try {
			return URLEncoder.encode(branch, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return branch;
		}
	}

	/**
	 * Sends the same request object up to three times, retrying only on SocketTimeoutException.
	 * Any other exception, including one thrown by the processor, propagates at once, and after
	 * three timeouts the last one is rethrown. The processor runs inside the try, so a timeout
	 * while it reads the body also uses up an attempt.
	 */
	private <T> T executeWithProcessor(HttpRequestBase request, IOAwareFunction<HttpResponse, T> processor)
			throws IOException, ClientProtocolException {
		// on socket timeouts the request is retried a few times
		SocketTimeoutException sex = null;
		for (int attempt = 1; attempt <= 3; attempt++) {
			try {
				HttpResponse response = client.execute(request);
				log.debug("Status line: {}", response.getStatusLine());
				return processor.apply(response);
			} catch (java.net.SocketTimeoutException ex) {
				sex = ex;
				log.warn("Timeout detected - will retry - attempt {}", attempt);
			}
		}
		throw sex;
	}

	/**
	 * Accepts only 201. The UUID is the text after the last '/', so
	 * ".../builds/123e4567-e89b-12d3-a456-426614174000" gives that id. A missing header, a value
	 * with no slash, or a malformed id leaves the result null; the last case is also logged. The
	 * finally block drains the entity so the connection is released.
	 */
	private UUID parseLocation(HttpResponse response) throws IOException {
		UUID result = null;
		HttpEntity entity = response.getEntity();
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 201) {
				throw new ServerIOException(response);
			}
			Header locationHeader = response.getFirstHeader("location");
			log.debug("Location header: {}", locationHeader);
			if (locationHeader != null) {
				String location = locationHeader.getValue();
				int lastSlashIndex = location.lastIndexOf('/');
				if (lastSlashIndex != -1) {
					try {
						result = UUID.fromString(location.substring(lastSlashIndex + 1));
						log.debug("Parsed UUID from location: {}", result);
					} catch (Exception ex) {
						log.error("Unable to parse UUID from location {}", location);
					}
				}
			}
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		return result;
	}

	/**
	 * Has three outcomes. A 200 parses the body with the shared Gson into the requested class, a
	 * status listed in nullStatusCodes returns null, and any other status throws
	 * ServerIOException. For example, with 401 and 404 listed, a 404 gives null and a 500 throws;
	 * with no codes listed, every non-200 status throws.
	 */
	private <T> T parseResult(HttpResponse response, Class<T> classOfResult, int... nullStatusCodes) throws IOException {
		HttpEntity entity = response.getEntity();
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				Reader reader = new InputStreamReader(entity.getContent());
				T result = gson.fromJson(reader, classOfResult);
				log.debug("Result: {}", result);
				return result;
			} else {
				for (int nullStatusCode : nullStatusCodes) {
					if (statusCode == nullStatusCode) {
						return null;
					}
				}
			}
			throw new ServerIOException(response);
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
	}

	/**
	 * Same status handling as the class-based overload, used for generic targets such as maps,
	 * sets and lists described by a TypeToken.
	 */
	private <T> T parseResult(HttpResponse response, Type typeOfResult, int... nullStatusCodes) throws IOException {
		HttpEntity entity = response.getEntity();
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				Reader reader = new InputStreamReader(entity.getContent());
				T result = gson.fromJson(reader, typeOfResult);
				log.debug("Result: {}", result);
				return result;
			} else {
				for (int nullStatusCode : nullStatusCodes) {
					if (statusCode == nullStatusCode) {
						return null;
					}
				}
			}
			throw new ServerIOException(response);
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
	}

	/**
	 * With expectedStatus null, the body text is returned whatever the status, which the bible
	 * polling relies on. A mismatching status, or any failure while reading the body, returns
	 * defval instead of throwing.
	 */
	private String getStringResult(HttpResponse response, Integer expectedStatus, String defval) throws IOException {
		log.debug("status line: {}", response.getStatusLine());
		HttpEntity entity = response.getEntity();
		try {
			String text = EntityUtils.toString(entity);
			log.debug("text: {}", text);
			if (expectedStatus != null) {
				int responseStatus = response.getStatusLine().getStatusCode();
				boolean result = responseStatus == expectedStatus;
				log.debug("Result: {}", result);
				if (!result) {
					text = defval;
				}
			}
			return text;
		} catch (Exception ex) {
			return defval;
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
	}

	/**
	 * Either returns true or throws ServerIOException, so callers use it only as a check and
	 * ignore the value.
	 */
	private boolean expectReturnCode(HttpResponse response, int expectedStatus) throws IOException {
		try {
			int responseStatus = response.getStatusLine().getStatusCode();
			boolean result = responseStatus == expectedStatus;
			log.debug("Result: {}", result);
			if (!result) {
				throw new ServerIOException(response);
			}
			return true;
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	/**
	 * Mutates and returns the same request so it can wrap a constructor call inline; the header
	 * value comes from the authorization set at the moment of the call.
	 */
	private <T extends HttpRequestBase> T authenticated(T request) {
		if (auth != null) {
			log.debug("Authenticated {} request to {} via {}", request.getMethod(), request.getURI(), auth);
			request.addHeader("Authorization", auth.getAsHeader());
		} else {
			log.debug("Unauthenticated {} request to {}", request.getMethod(), request.getURI());
		}
		return request;
	}

	/**
	 * Sends the file content as text/plain. Every failure, including any non-200 status (none is
	 * tolerated here) or an unreadable file, is logged at info and becomes an empty set rather
	 * than an exception.
	 */
	@SuppressWarnings("serial")
	@Override
	public Set<BareLicensingSingleReport.XLicense> identifyLicense(File file) throws IOException {
		Set<BareLicensingSingleReport.XLicense> res = Collections.emptySet();
		try {
			URI uri = asURI(config.getApiLicensesURI(), "/identify");
			HttpPost request = authenticated(new HttpPost(uri));
			HttpEntity entity = new FileEntity(file, ContentType.TEXT_PLAIN);
			request.setEntity(entity);

			log.debug("Sending data over the wire to {}...", uri);
			Type resultType = new TypeToken<Set<BareLicensingSingleReport.XLicense>>() {
			}.getType();
			res = executeWithProcessor(request, response -> parseResult(response, resultType));
			log.debug("Done!");
		} catch (Exception any) {
			log.info("Unable to identify license on file " + file, any);
		}
		return res;
	}

	/**
	 * This form passes the outcome name as a query parameter; the detailed overload below sends
	 * the outcome as a JSON body instead. Both require a 200.
	 */
	@Override
	public void recordOutcome(String projectUuid, String branch, BareOutcome outcome) throws IOException {
		URI uri = asURI(config.getApiReportsURI(), "/" + projectUuid + "/outcome?outcome=" + outcome.name() + "&" + createBranchParameter(branch));
		HttpPost request = authenticated(new HttpPost(uri));
		executeWithProcessor(request, response -> expectReturnCode(response, 200));
	}

	@Override
	public void recordOutcome(String projectUuid, String branch, BareOutcomeDetailed outcome) throws IOException {
		URI uri = asURI(config.getApiReportsURI(), "/" + projectUuid + "/outcome?" + createBranchParameter(branch));
		HttpPost request = authenticated(new HttpPost(uri));
		request.addHeader("Content-Type", "application/json");
		request.setEntity(new StringEntity(gson.toJson(outcome)));
		executeWithProcessor(request, response -> expectReturnCode(response, 200));
	}

	/**
	 * The start request must answer 200 with an identifier in its body; otherwise an IOException
	 * is raised before any polling is scheduled.
	 */
	@Override
	public void prepareBible(String projectUuid, String branch, IntConsumer callback) throws IOException {
		// we start by starting the process
		HttpPost request = authenticated(new HttpPost(asURI(config.getApiReportsURI(), "/" + projectUuid + "/bible?" + createBranchParameter(branch))));
		String iden = executeWithProcessor(request, response -> getStringResult(response, 200, null));
		log.debug("Id returned from the server: {}", iden);
		if (iden == null) {
			throw new IOException("Unable to start processing the bible");
		}
		// once we have the identifier, we start checking for the status
		// asyncly to the current thread
		this.async.execute(() -> {
			// Reports the current percentage before each poll and sleeps 5 seconds between polls
			// until the server answers 100 or the thread is interrupted. For example, answers "40"
			// then "100" give callbacks 0, 40 and 100. A failed or non-numeric poll keeps the
			// previous percentage, and the loop continues.
			int pc = 0;
			// even if still zero, but interrupted, we stop the loop
			while (pc < 100 && !Thread.currentThread().isInterrupted()) {
				// progress report notifying the current percentage
				callback.accept(pc);
				log.debug("Checking status for id {}...", iden);
				HttpGet status = authenticated(new HttpGet(asURI(config.getApiReportsURI(), "/" + projectUuid + "/bible/" + iden)));
				try {
					// With no expected status, getStringResult returns the body even for error
					// statuses, so a non-numeric error page surfaces here as a
					// NumberFormatException.
					pc = Integer.valueOf(executeWithProcessor(status, response -> getStringResult(response, null, "0")));
					log.debug("Percentage: {}", pc);
				} catch (IOException | NumberFormatException e) {
					// it's important not to bubble this exception from inside
					// the closure to ensure clients don't inadvertently stop
					// receiving progress callbacks due to an exception
					log.debug("Unable to collect status from bible id {}", iden);
					e.printStackTrace();
				}
				// There is no sleep once 100 is reached, so completion is reported without an
				// extra delay.
				if (pc != 100) {
					log.debug("Sleeping 5s...");
					try {
						Thread.sleep(5_000L);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag lets the loop condition see it and end the
						// polling.
						Thread.currentThread().interrupt();
					}
				}
			}
			// Also sent when the loop ended because of an interruption.
			callback.accept(100);
		});
	}

	/**
	 * Unauthenticated GET on the accounts "me" path. Success requires a 200 body that parses to a
	 * non-null account; a 401 or 404 becomes a failure result, and any exception becomes a failure
	 * carrying its class name and message.
	 */
	@Override
	public Result ping() {
		Result res;
		try {
			HttpGet request = new HttpGet(asURI(config.getApiAccountsURI(), "me"));
			RemoteAccount data = executeWithProcessor(request, response -> parseResult(response, RemoteAccount.class, 401, 404));
			log.debug("Ping data: {}", data);
			if (data != null) {
				res = BareResult.asSuccess();
			} else {
				res = BareResult.asFailure("No data retrieved from the servers");
			}
		} catch (Exception any) {
			log.debug("Cannot connect to server", any);
			res = BareResult.asFailure(any.getClass().getSimpleName() + ": " + any.getMessage());
		}
		return res;
	}

	public static URI asURI(URI root, String path) {
		try {
			return root.resolve(root.getPath() + '/' + path).normalize();
		} catch (Exception e) {
			String message = "Unable to compose a valid URI from root '" + root + "' and path '" + path + "'";
			log.error(message, e);
			throw new RuntimeException(message);
		}
	}

	/**
	 * An IOException, including three timeouts or an unexpected status, is logged and replaced by
	 * MinimumScores.NONE. A 404 passes a null Thresholds to MinimumScores.fromThresholds.
	 */
	@Override
	public MinimumScores getBuildMiminumScores(UUID uuid) {
		try {
			HttpGet request = authenticated(new HttpGet(asURI(config.getApiBuildsURI(), uuid.toString() + "/thresholds")));
			Thresholds thresholds = executeWithProcessor(request, response -> parseResult(response, Thresholds.class, 404));
			return MinimumScores.fromThresholds(thresholds);
		} catch (IOException ex) {
			log.warn("Unable to collect build thresholds from server");
			return MinimumScores.NONE;
		}
	}

	/**
	 * For example, branch "main" gives "/<uuid>/pdf?branch=main" under the reports root; a null
	 * branch omits the query.
	 */
	@Override
	public File generatePDFReportFile(String projectUuid, String branch, File where) {
		String iden = branch == null ? projectUuid + "/pdf" : projectUuid + "/pdf?" + createBranchParameter(branch);
		String path = "/" + iden;
		return downloadReportToFile(where, path);
	}

	/**
	 * Picks the report path from the content type; for example, CSV maps to "/<uuid>/sbom.csv" and
	 * CycloneDX JSON to "/<uuid>/sbom-cdx.json", with "?branch=..." appended when a branch is
	 * given. An unrecognized type is logged and returns null without sending any request.
	 */
	@Override
	public File generateSbomReportFile(String projectUuid, String branch, File where, ContentType type) {
		String api = null;
		if (TEXT_CSV.equals(type)) {
			api = "/sbom.csv";
		} else if (Server.APPLICATION_JSON.equals(type)) {
			api = "/bible";
		} else if (Server.APPLICATION_PDF.equals(type)) {
			api = "/bible.pdf";
		} else if (Server.APPLICATION_CDX_XML.equals(type)) {
			api = "/sbom-cdx.xml";
		} else if (Server.APPLICATION_CDX_JSON.equals(type)) {
			api = "/sbom-cdx.json";
		} else {
			log.error("Unknown format {}", type);
			return null;
		}
		String path = "/" + (branch == null ? projectUuid + api : projectUuid + api + "?" + createBranchParameter(branch));
		return downloadReportToFile(where, path);
	}

	/**
	 * True only for a 200 answer holding a non-empty array; 401 and 404 count as not valid.
	 */
	@Override
	public boolean isValidDependency(Language language, String name) throws IOException {
		HttpGet request = authenticated(new HttpGet(asURI(config.getApiDependenciesURI(), "search/?language=" + language.name() + "&name=" + urlencode(name))));
		JsonArray arr = executeWithProcessor(request, response -> parseResult(response, JsonArray.class, 401, 404));
		if (arr == null) {
			return false;
		}
		return !arr.isEmpty();
	}

	/**
	 * Uses the configured policies URI as given, without asURI; 401 and 404 yield null.
	 */
	@SuppressWarnings({ "serial" })
	@Override
	public List<IsaacPolicy> getAllPolicies() throws IOException {
		Type resultType = new TypeToken<List<IsaacPolicy>>() {}.getType();
		HttpGet request = authenticated(new HttpGet(config.getApiIsaacPoliciesURI()));
		return executeWithProcessor(request, response -> parseResult(response, resultType, 401, 404));
	}

	/**
	 * Calls the client directly instead of executeWithProcessor, so there is no retry on timeout.
	 * On 200 the body is streamed into where, replacing any existing content, and that file is
	 * returned; another status or an IOException gives null after logging.
	 */
	private File downloadReportToFile(File where, String path) {
		try {
			URI uri = asURI(config.getApiReportsURI(), path);
			HttpGet request = authenticated(new HttpGet(uri));

			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			try {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					try (InputStream in = new BufferedInputStream(response.getEntity().getContent());
							OutputStream out = new BufferedOutputStream(new FileOutputStream(where));) {
						FileFunctions.binaryCopy(in, out);
					}
					return where;
				} else {
					log.info("Unexpected server response: {}", response.getStatusLine());
					return null;
				}
			} finally {
				EntityUtils.consumeQuietly(entity);
			}
		} catch (IOException ex) {
			log.error("Unexpected!", ex);
			return null;
		}
	}

	@Override
	public BareLatestVersions getSafeVersions(Language language, String name, String version) throws IOException {
		version = URLEncoder.encode(version, "utf-8");
		URI uri = asURI(config.getApiDependenciesURI(), language.name() + "/"
				+ URLEncoder.encode(name.replaceAll("/", "|"), "utf-8") + "/" + version + "/next");
		HttpGet request = authenticated(new HttpGet(uri));
		return executeWithProcessor(request, response -> parseResult(response, BareLatestVersions.class, 401, 404));
	}

	/**
	 * Drops the cached report, so the next loadFullReport call downloads it again.
	 */
	@Override
	public void clearCache() {
		this.fullReport = null;
	}

	/**
	 * Posts {"tags": tags} to the project. The parsed ProjectInfo is discarded, so a 401 or 404
	 * passes silently while any other non-200 status throws.
	 */
	@Override
	public void setTags(String projectUuid, String tags) throws IOException {
		HttpPost request = authenticated(new HttpPost(asURI(config.getApiProjectsURI(), "/" + projectUuid)));
		JsonObject data = new JsonObject();
		data.add("tags", new JsonPrimitive(tags));
		setBody(request, data);
		executeWithProcessor(request, response -> parseResult(response, ProjectInfo.class, 401, 404));
	}
}
