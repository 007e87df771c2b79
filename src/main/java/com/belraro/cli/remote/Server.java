/*
 * Contract for talking to the backend: authentication, account lookup, build creation and status,
 * file upload, report download and upload, component and license lookup, outcomes, policies and
 * tags. createBuild returns a UUID of the same type that getBuildStatus, addFile, startBuild and
 * getBuildMiminumScores take. The content-type and path constants are shared values for
 * implementations and callers. getSupportedLanguages is the only default method.
 */
package com.belraro.cli.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareOutcomeDetailed;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReport;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.isaac.common.IsaacPolicy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.apache.http.Consts;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ContentType;

public interface Server {

	/**
	 * Every content type carries a UTF-8 charset; the two cdx types fit the format argument of
	 * generateSbomReportFile.
	 */
	public static final ContentType TEXT_CSV         = ContentType.create("text/csv", Consts.UTF_8);
	public static final ContentType APPLICATION_PDF  = ContentType.create("application/pdf", Consts.UTF_8);
	public static final ContentType APPLICATION_JSON = ContentType.create("application/json", Consts.UTF_8);
	public static final ContentType APPLICATION_CDX_XML = ContentType.create("application/cdx+xml", Consts.UTF_8);
	public static final ContentType APPLICATION_CDX_JSON = ContentType.create("application/cdx+json", Consts.UTF_8);

	/**
	 * Path segments, each starting with a slash.
	 */
	public static final String PATH_FOR_VULNERABILITIES = "/vulnerabilities";
	public static final String PATH_FOR_DEPENDENCIES = "/dependencies";
	public static final String PATH_FOR_LICENSES = "/licenses";
	public static final String PATH_FOR_METADATA = "/metadata";
	public static final String PATH_FOR_POMS = "/poms";

	/**
	 * Defaults to the languages returned by Language.forComponents, as a set; implementations may
	 * override it.
	 */
	public default Set<Language> getSupportedLanguages() {
		return CollectionFunctions.asSet(Language.forComponents());
	}

	/**
	 * Returns a Server so the call can be chained.
	 */
	public Server setAuth(Authorization auth);

	public Authorization getAuth();


	public RemoteAccount getMeAccount() throws IOException;

	public RemoteAccount getOSSAccount() throws IOException;

	public JsonObject getBuildStatus(UUID buildUuid) throws IOException;

	public UUID createBuild(ScmInfo belraroFolder) throws IOException;

	/**
	 * Pairs the access token and build UUID returned by createOSSBuild, both kept as strings,
	 * unlike the UUID from createBuild.
	 */
	public static class OSSBuild {

		public String accessToken;
		public String buildUuid;

	}

	/**
	 * Takes raw repository JSON rather than ScmInfo.
	 */
	public OSSBuild createOSSBuild(JsonObject repoInfo) throws IOException;

	/**
	 * UnsupportedEncodingException and ClientProtocolException are both IOException subclasses, so
	 * catching IOException covers all three.
	 */
	public void addFile(UUID uuid, JsonElement jsonElement, String filename)
			throws UnsupportedEncodingException, IOException, ClientProtocolException;

	/**
	 * Both overloads return ProjectInfo, as do createEmptyProject and publish.
	 */
	public ProjectInfo startBuild(UUID uuid, boolean overwrite) throws IOException;
	
	public ProjectInfo startBuild(UUID uuid, boolean overwrite, Scopes scopes) throws IOException;

	public ProjectInfo createEmptyProject(String name, String url) throws IOException;

	/**
	 * The two report-file methods declare no IOException, so failures cannot surface from them as
	 * checked exceptions.
	 */
	public File generatePDFReportFile(final String reportUuid, final String downloadKey, final File dir) ;
	
	public File generateSbomReportFile(final String reportUuid, final String downloadKey, final File dir, final ContentType format) ;

	public BareFullReport loadFullReport(String report, String downloadKey) throws IOException;

	public void uploadFullReport(String uuid, JsonObject bom, boolean delta)
			throws IOException;

	/**
	 * Find components on the backend using their sha1 hashes
	 * 
	 * @param sha1s
	 * @return a map of the results keyed on the sha1s
	 */
	public Map<String, BareComponent[]> findComponentsBySha1(Collection<String> sha1s, Language language)
			throws IOException;

	/**
	 * Find components on the backend using their names
	 * 
	 * @param names
	 * @return a map of the results keyed on the names
	 */
	public Map<String, BareComponent[]> findComponentsByName(Collection<String> names, Language language)
			throws IOException;

	public ProjectInfo publish(String uuid) throws IOException;

	/**
	 * Reports through its Result return value and declares no checked exception.
	 */
	public Result ping();

	public Set<BareLicensingSingleReport.XLicense> identifyLicense(File f) throws IOException;

	public HttpClient getHttpClient();

	public void recordOutcome(String buildUuid, String projectUuid, BareOutcome outcome) throws IOException;

	public void recordOutcome(String uuid, String name, BareOutcomeDetailed detailed) throws IOException;

	/**
	 * Declares no IOException, unlike getBuildStatus for the same kind of UUID.
	 */
	public MinimumScores getBuildMiminumScores(UUID buildUuid);

	public void prepareBible(String uuid, String report, IntConsumer onProgress) throws IOException;

	public boolean isValidDependency(Language language, String string) throws IOException;

	public List<IsaacPolicy> getAllPolicies() throws IOException;

	public BareLatestVersions getSafeVersions(Language language, String library, String version) throws IOException;

	public void clearCache();

	/**
	 * Set the optional tags for a build
	 * @param buildUuid
	 * @param tags
	 * @throws IOException
	 */
	public void setTags(String buildUuid, String tags) throws IOException;

}
