/*
 * Runs the Server interface entirely in-process. A single ContainedBuild, held in a field, does
 * the build work, and every build-scoped call ignores its UUID and acts on that field. The
 * expected order is createBuild, then addFile for each input, then startBuild; after that,
 * getBuildStatus and loadFullReport read from the same build. Before createBuild the field is
 * null, so those calls need it first. Advisory databases are loaded once in the constructor, and
 * only when analyze is true. Remote-only operations throw UnsupportedOperationException, while
 * lookups answer with empty collections, null or nothing at all.
 */
package com.belraro.cli.contained;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.cli.contained.advisories.AdvisoriesDatabases;
import com.belraro.cli.remote.ProjectInfo;
import com.belraro.cli.remote.RemoteAccount;
import com.belraro.cli.remote.Server;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareOutcomeDetailed;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicensingSingleReport;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.isaac.common.IsaacPolicy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntConsumer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainedServer implements Server {
  private static final Logger log = LoggerFactory.getLogger(ContainedServer.class);

  private final AdvisoriesDatabases advisories;
  /**
   * Decides whether the constructor loads advisory databases, and is passed on to each build
   * created by createBuild.
   */
  private final boolean analyze;

  /**
   * The only build this server knows; each createBuild replaces it, so one instance handles one
   * build at a time.
   */
  private ContainedBuild build;
  private Authorization auth;
  /**
   * Filled lazily by getMeAccount; status responses carry whatever is here, so it is null in them
   * until getMeAccount has been called.
   */
  private RemoteAccount account;

  public ContainedServer(boolean analyze) {
    this.analyze = analyze;
    advisories = new AdvisoriesDatabases(analyze);
  }

  @Override
  public Set<Language> getSupportedLanguages() {
    // With analysis on, the languages are those for which at least one advisory was ingested;
    // otherwise every language from Language.forComponents is offered.
    return analyze ? advisories.getSupportedLanguages() : CollectionFunctions.asSet(Language.forComponents());
  }

  @Override
  public Server setAuth(Authorization auth) {
    // The argument is discarded; getAuth always builds its own local authorization instead.
    return this;
  }

  @Override
  public Authorization getAuth() {
    // Created on first use and validated against this server. IOException is wrapped unchecked
    // because this getter's signature declares no checked exceptions.
    if (auth == null) {
      auth = new Authorization("local", null, null);
      try {
        Authorization.validate(this, auth);
      } catch (IOException e) {
        log.error("Unexpected!", e);
        throw new RuntimeException(e);
      }
    }
    return auth;
  }

  @Override
  public RemoteAccount getMeAccount() throws IOException {
    if (account == null) {
      // A fixed constant, so every call and every instance reports the same account id.
      UUID uuid = UUID.fromString("cafecafe-cafe-cafe-cafe-cafecafecafe");
      account = RemoteAccount.create(uuid, "Local Account");
    }
    return account;
  }

  @Override
  public RemoteAccount getOSSAccount() throws IOException {
    throw new UnsupportedOperationException("OSS operations are not allowed!");
  }

  @Override
  public UUID createBuild(ScmInfo scminfo) throws IOException {
    // Any earlier build is dropped here; later calls only reach the new one.
    build = new ContainedBuild(scminfo, advisories, analyze);
    return build.getUUID();
  }

  @Override
  public OSSBuild createOSSBuild(JsonObject data) throws IOException {
    throw new UnsupportedOperationException("OSS operations are not allowed!");
  }

  @Override
  public void addFile(UUID uuid, JsonElement data, String where) throws UnsupportedEncodingException, IOException, ClientProtocolException {
    // The UUID is ignored; the data goes to the current build under the given location.
    build.addFile(where, data);
  }

  @Override
  public ProjectInfo startBuild(UUID uuid, boolean forced) throws IOException {
    // Scopes.DEFAULT is supplied only to satisfy the overload, since the three-argument version
    // uses neither forced nor scopes.
    return startBuild(uuid, forced, Scopes.DEFAULT);
  }

  @Override
  public ProjectInfo startBuild(UUID uuid, boolean forced, Scopes scopes) throws IOException {
    return build.start();
  }

  @Override
  public JsonObject getBuildStatus(UUID uuid) throws IOException {
    // StatusResponse's two fields become the members of the returned JSON object, so callers read
    // the account and the build status side by side.
    return GsonFunctions.asJsonObject(GsonFunctions.gson.toJsonTree(withAccountInfo(build.status())));
  }

  private StatusResponse withAccountInfo(ContainedStatus status) {
    // The account is passed as it stands and may still be null.
    return new StatusResponse(account, status);
  }

  @Override
  public ProjectInfo createEmptyProject(String url, String tags) throws IOException {
    throw new UnsupportedOperationException("Not allowed: create empty project");
  }

  @Override
  public File generatePDFReportFile(String projectUuid, String branch, File where) {
    throw new UnsupportedOperationException("Not available: generate report file");
  }
  
  @Override
  public BareFullReport loadFullReport(String projectUuid, String branch) throws IOException {
    // Project UUID and branch are ignored; the report comes from the current build.
    return build.getFullReport();
  }

  @Override
  public void uploadFullReport(String projectUuid, JsonObject data, boolean recomputeSecurityScore) throws IOException {
    throw new UnsupportedOperationException("Not allowed: upload full report");
  }

  @Override
  public Map<String, BareComponent[]> findComponentsBySha1(Collection<String> sha1s, Language language) throws IOException {
    // Returns an empty map whatever is asked, so callers never find a match by checksum or, below,
    // by name.
    return Collections.emptyMap();
  }

  @Override
  public Map<String, BareComponent[]> findComponentsByName(Collection<String> names, Language language) throws IOException {
    return Collections.emptyMap();
  }

  @Override
  public ProjectInfo publish(String projectUuid) throws IOException {
    throw new UnsupportedOperationException("Not allowed: publish report");
  }

  @Override
  public Result ping() {
    // Reports success without any check, since there is no connection to test.
    return BareResult.asSuccess();
  }

  @Override
  public Set<BareLicensingSingleReport.XLicense> identifyLicense(File file) throws IOException {
    // No license identification is done here; the result is always empty.
    return Collections.emptySet();
  }

  @Override
  public HttpClient getHttpClient() {
    throw new UnsupportedOperationException("Not allowed: HTTP operations");
  }

  @Override
  public void recordOutcome(String projectUuid, String branch, BareOutcome outcome) throws IOException {
  }

  @Override
  public void recordOutcome(String projectUuid, String branch, BareOutcomeDetailed outcome) throws IOException {
  }

  @Override
  public MinimumScores getBuildMiminumScores(UUID uuid) {
    // No minimum scores are imposed on local builds.
    return MinimumScores.NONE;
  }

  @Override
  public File generateSbomReportFile(String projectUuid, String branch, File where, ContentType type) {
    throw new UnsupportedOperationException("Not available: SBOM reports");
  }

  @Override
  public void prepareBible(String projectUuid, String branch, IntConsumer callback) throws IOException {
    throw new UnsupportedOperationException("Not available: bible reports");
  }

  @Override
  public boolean isValidDependency(Language language, String name) throws IOException {
    throw new UnsupportedOperationException("Not available: dependency validator");
  }

  @Override
  public String toString() {
    return "[analyze=" + analyze + "]";
  }

  @Override
  public List<IsaacPolicy> getAllPolicies() throws IOException {
    throw new UnsupportedOperationException("Not available: ISAAC policies");
  }

  /**
   * Plain holder shaped for Gson serialization in getBuildStatus.
   */
  private static class StatusResponse {
    public final RemoteAccount account;
    public final ContainedStatus status;

    public StatusResponse(RemoteAccount account, ContainedStatus status) {
      this.account = account;
      this.status = status;
    }
  }

  @Override
  public BareLatestVersions getSafeVersions(Language language, String name, String version) throws IOException {
    // Returns null rather than an empty result, so callers must handle null.
    return null;
  }

  @Override
  public void clearCache() {
  }
  
  @Override
  public void setTags(String projectUuid, String tags) {
    throw new UnsupportedOperationException("Not allowed: update project tags");
    
  }
}
