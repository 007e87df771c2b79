/*
 * Client-side handle on a build run by the server, keyed by a server-issued UUID. create asks the
 * server for the UUID and attaches the server and SCM info. start starts the build with the chosen
 * scopes, and update replaces the cached status JSON. The status and project getters read that
 * cached JSON, and the upload methods send a result plus data JSON to the server. Transient fields
 * are left out of Gson output, so only uuid, scopes and startTime are serialized.
 */
package com.belraro.cli.builds;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.belraro.cli.remote.ProjectInfo;
import com.belraro.cli.remote.Server;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareOutcomeDetailed;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Scopes;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.BareVulnerability;
import com.belraro.common.functions.GsonFunctions;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Build {
    private static final Logger log = LoggerFactory.getLogger(Build.class);

    public static final String NOT_AVAILABLE = "N/A";

    /**
     * Dates are written as ISO-like UTC strings, and complex map keys are serialized as arrays of
     * key and value pairs rather than by toString.
     */
    protected static final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .enableComplexMapKeySerialization()
            .create();

    protected final UUID uuid;
    protected Scopes scopes = Scopes.DEFAULT;
    protected transient Server server;
    protected transient ScmInfo scmInfo;
    protected transient ProjectInfo project;
    /**
     * The last JSON returned by getBuildStatus; it stays null until update is called, and every
     * status getter then falls back.
     */
    protected transient JsonObject build;
    
    private final LocalDateTime startTime;

    public static Build create(Server remote, ScmInfo scmInfo) throws IOException {
        UUID uuid = remote.createBuild(scmInfo);
        log.debug("Build UUID from server: {}", uuid);

        Build build = new Build(uuid);
        build.setServer(remote);
        build.setScmInfo(scmInfo);

        return build;
    }

    @Override
    public String toString() {
        return "Build [uuid=" + uuid + ", build=" + build + "]";
    }

    public Build(UUID uuid) {
        this.uuid = uuid;
        startTime = LocalDateTime.now();
    }

    public UUID getUUID() {
        return uuid;
    }

    public Server getServer() {
        return server;
    }

    protected void setServer(Server server) {
        this.server = server;
    }
    
    public LocalDateTime getStartTime() {
        return startTime;
    }

    protected void setScmInfo(ScmInfo pinfo) {
        this.scmInfo = pinfo;
    }

    public ScmInfo getScmInfo() {
        return scmInfo;
    }

    /**
     * A build counts as running once the cached JSON has a status object, whatever that status
     * says.
     */
    public boolean isRunning() {
        boolean running = build != null && build.get("status") != null;
        log.debug("running: {}", running);
        return running;
    }
    
    public boolean isOpensource() {
        return getFlagFromStatus("opensource", false);
    }

    public boolean isPublic() {
        return getFlagFromStatus("public", false);
    }

    /**
     * A missing status or missing key gives the default, so before any update both isOpensource
     * and isPublic are false.
     */
    private boolean getFlagFromStatus(String name, boolean defval) {
        JsonObject status = getRemoteStatus();
        if (status != null && status.has(name)) {
            return status.get(name).getAsBoolean();
        }
        return defval;
    }

    protected JsonObject getRemoteStatus() {
        return build == null ? null : (JsonObject) build.get("status");
    }

    public String getStatus() {
        if (isRunning()) {
            JsonObject status = getRemoteStatus();
            log.debug("status: {}", status);
            // The text is "what at when", with underscores in both values replaced by spaces, so
            // a_b becomes "a b".
            return this.unquoted(status.get("what")) + " at " + this.unquoted(status.get("when"));
        } else {
            return "in preparation";
        }
    }

    private String unquoted(JsonElement jsonElement) {
        String text = jsonElement.getAsString();
        return text.replaceAll("_", " ");
    }

    public void update() throws IOException {
        build = server.getBuildStatus(this.getUUID());
    }

    protected void uploadDataFile(Language language, BareResult result, String jsonstring, String path)
            throws IOException {
        // The uploaded content is the result JSON directly followed by the data JSON with no
        // separator; the file path is always "/", and the endpoint comes from path.
        StringBuilder sb = new StringBuilder();
        sb.append(gson.toJson(result));
        sb.append(jsonstring);

        JsonObject file = new JsonObject();
        file.addProperty("path", "/");
        file.addProperty("language", language.name());
        file.addProperty("content", sb.toString());

        server.addFile(uuid, file, path);
    }

    public JsonObject getJsonResults() {
        JsonObject status = getRemoteStatus();
        if (status != null) {
            return (JsonObject) status.get("results");
        }
        return null;
    }

    public String getProjectUuid() {
        return getFromProjectStatus("uuid");
    }

    public String getProjectBranch() {
        return getFromProjectStatus("branch");
    }

    public String getProjectUrl() {
        return getFromProjectStatus("url");
    }

    public String getProjectCommit() {
        return getFromProjectStatus("commit");
    }

    public String getProjectName() {
        return getFromProjectStatus("name");
    }

    /**
     * Reads the project object of the remote status when a status exists; before that it falls
     * back to the SCM info's JSON, and null stays null when neither is present. JSON null values
     * come back as null.
     */
    private String getFromProjectStatus(String key) {
        JsonObject status = getRemoteStatus();
        if (status != null) {
            JsonObject project = (JsonObject) status.get("project");
            return asString(project, key);
        } else {
            return scmInfo != null ? asString(scmInfo.toJson(), key) : null;
        }
    }

    private String asString(JsonObject json, String key) {
        if (json == null)
            return null;
        JsonElement value = json.get(key);
        return (value != null && !value.isJsonNull()) ? value.getAsString() : null;
    }

    /**
     * Finished needs a running build whose status carries a results object.
     */
    public boolean isFinished() {
        if (!this.isRunning()) {
            return false;
        }

        return getJsonResults() != null;
    }

    public void uploadDependencies(Language language, BareResult result, Collection<BareDependency> dependencies)
            throws IOException {
        uploadDataFile(language, result, gson.toJson(dependencies), "/dependencies");
    }

    public void uploadVulnerabilities(Language language, BareResult result,
            Collection<BareVulnerability> vulnerabilities) throws IOException {
        uploadDataFile(language, result, gson.toJson(vulnerabilities), "/vulnerabilities");
    }

    public void uploadLicenses(Language language, BareResult result, Map<BareDependency, Set<BareLicense>> licenses)
            throws IOException {
                // An empty license map is not uploaded. The TypeToken keeps the generic map type
                // so the dependency keys go through complex map key serialization.
                if (licenses.isEmpty()) {
                    log.debug("No licenses to upload for lang {}", language);
                    return;
                }
                Type type = new TypeToken<Map<BareDependency, Set<BareLicense>>>() {}.getType();
                String json = gson.toJson(licenses, type);
                
                uploadDataFile(language, result, json, "/licenses");
            }

    /**
     * Uses the scopes from setScopes, or Scopes.DEFAULT, and needs a server, which create sets.
     * The returned project info is kept in project.
     */
    public ProjectInfo start(boolean forced) throws IOException {
        log.info("Using analysis scopes {}", scopes);
        project = server.startBuild(uuid, forced, this.scopes);
        if (log.isDebugEnabled()) {
            log.debug("Started build - project info: {}", GsonFunctions.prettyGson.toJson(project));
        } else {
            log.info("Started build - project uuid: {}", project.uuid);
        }
        return project;
    }

    public void setScopes(Scopes scopes) {
        this.scopes = scopes;
    }

    /**
     * The outcome is filed under the project uuid and branch, taken from the remote status or,
     * before one exists, from the SCM info.
     */
    public void recordOutcome(BareOutcome outcome) throws IOException {
        log.info("Recording outcome {}", outcome);
        server.recordOutcome(this.getProjectUuid(), this.getProjectBranch(), outcome);
    }

    public void recordOutcome(BareOutcomeDetailed outcome) throws IOException {
        log.info("Recording outcome {}", outcome);
        server.recordOutcome(this.getProjectUuid(), this.getProjectBranch(), outcome);
    }

}
