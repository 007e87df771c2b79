/*
 * A build tied to the local project folder: it is created on the server, or recovered from
 * build.json in the Belraro local folder, and then used to upload manifests, dependencies,
 * licenses and metadata and to fetch results, reports and PDFs. Per-run state lives in transient
 * fields, which Gson skips by default, so save() writes only the non-transient fields such as the
 * folder. The transient fields hold dependencies by tool and by language, the tools, the licenses
 * found in files, the account, autofix and manifests info, version changes and a PR counter.
 * create, createOSS and current set the server and SCM info and then call initialize(), which
 * scans the folder for license files; uploadLicenses needs that scan first, because addFSLicenses
 * reads its result.
 */
package com.belraro.cli.builds;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.belraro.cli.Configuration;
import com.belraro.cli.auth.Authorization;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.extras.FSLicenseIdentifier;
import com.belraro.cli.io.ClientFS;
import com.belraro.cli.remote.ProjectInfo;
import com.belraro.cli.remote.RemoteAccount;
import com.belraro.cli.remote.Server;
import com.belraro.cli.scminfo.ExtendedScmInfo;
import com.belraro.cli.scminfo.ScmInfo;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLatestVersions;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.reports.BareDependencyReport;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareLicensingReportV2;
import com.belraro.common.concepts.bare.reports.BareSecurityReportV2;
import com.belraro.common.concepts.bare.reports.BareStabilityReport;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.concepts.exclusions.DotBelraro;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.ManifestsInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalBuild extends Build {

    static final Logger log = LoggerFactory.getLogger(LocalBuild.class);

    /**
     * Not transient, so it is written to and restored from build.json; the factories set it to the
     * client folder.
     */
    private File projectFolder;

    // keep track of what tools have been run so far and the relative dependencies, split by tool
    private transient Map<String, BuildTool> toolsByName = new HashMap<>();  
    /**
     * Keyed by the name the build tool reports, which may join several names with "/". A later
     * upload from the same tool replaces its collection, while the language map below merges into
     * one set across tools.
     */
    private transient Map<String, Collection<BareDependency>> dependenciesByTool = new HashMap<>(); 
    private transient Map<Language, Collection<BareDependency>> dependenciesByLanguage = new HashMap<>();

    // keep track of licenses from files 
    private transient Set<BareLicense> licensesFromFS;

    // keep track of the remote account status
    private transient RemoteAccount account = new RemoteAccount();

    private transient Autofixer.AutofixResult autofixOutcome;
    /**
     * Created in the constructor rather than here; because the Gson constructor chains to it, a
     * restored build has this map too.
     */
    private transient Map<String, Set<ManifestsInfo>> manifestsInfoByTool;

    /**
     * Starts as an empty immutable list, so hasChange works before recordChanges is called.
     */
    private transient List<VersionsFixer.Change> changes = Collections.emptyList();

    /**
     * Starts at 1; see currentPRFinished.
     */
    private transient int prcounter = 1;

    private LocalBuild(UUID uuid, File localFolder) {
        super(uuid);
        projectFolder = localFolder;
        manifestsInfoByTool = new HashMap<>();
    }

    /**
     * Used by Gson when current() reads a saved build, so the transient fields get the same start
     * values as in a new build; the saved fields are then set from the file.
     */
    private LocalBuild() {
        this(null, null);
    }

    /**
     * Must run before uploadLicenses, because addFSLicenses reads licensesFromFS without a null
     * check. It needs both the server and projectFolder to be set already.
     */
    private void initialize() {
        loadLicensesFromFS();
    }

    /**
     * Returns the local project folder
     * 
     * @return the projectFolder
     */
    public File getProjectFolder() {
        return projectFolder;
    }

    public void save() throws IOException {
        // Closing the FileWriter at the end of the try flushes what the JsonWriter wrote;
        // current() reads this same file back.
        try (FileWriter fileWriter = new FileWriter(currentBuildFile())) {
            JsonWriter writer = new JsonWriter(fileWriter);
            gson.toJson(this, LocalBuild.class, writer);
        }
    }

    /**
     * Upload a manifest file to Belraro servers
     * 
     * @param config
     *            the configuration, providing the client folder
     * @param buildFile
     *            the local manifest file
     * @throws IOException
     */
    public void uploadManifestFile(Configuration config, File buildFile) throws IOException {
        JsonObject file = new JsonObject();
        // The path is relative to the client folder, and the content is decoded with the platform
        // default charset; every manifest goes to "/poms" whatever the tool.
        file.addProperty("path", calculateRelativePath(config.getClientFolder(), buildFile));
        file.addProperty("content", new String(Files.readAllBytes(buildFile.toPath())));
        server.addFile(uuid, file, "/poms");
    }

    /**
     * Upload the dependencies to Belraro servers
     * 
     * @param language
     * @param buildTool
     * @param result
     * @param dependencies
     * @throws IOException
     */
    public void uploadDependencies(Language language, BuildTool buildTool, BareResult result, Collection<BareDependency> dependencies)
            throws IOException { 
        // The language map copies the elements into its own set before the circular-dependency
        // pass, while the tool map keeps this same collection object and so sees whatever that
        // pass does to it.
        dependenciesByLanguage.computeIfAbsent(language, x -> new HashSet<>()).addAll(dependencies);
        dependenciesByTool.put(buildTool.getName(), dependencies);
        toolsByName.put(buildTool.getName(), buildTool);
        killCircularDependencies(buildTool, dependencies);
        uploadDependencies(language, result, dependencies);
    }

    private void killCircularDependencies(BuildTool buildTool, Collection<BareDependency> dependencies) {
        // A non-zero count is logged as a warning; the deduped tree is dumped only when debug
        // logging is on.
        int killed = CircularDependencyKiller.apply(dependencies);
        if (killed != 0) {
            log.warn("Unexpected: killed {} dependencies generated by buildtool {} - should not happen!", killed, buildTool.getName());
        }
        if (log.isDebugEnabled()) {
            BareDumper.dump("Deduped tree for " + buildTool.getName(), dependencies);
        }
    }

    /**
     * Upload the licenses to Belraro servers
     * 
     * @param language
     * @param result
     * @param licenses
     * @param dependencies
     * @throws IOException
     */
    public void uploadLicenses(Language language, BareResult result, Map<BareDependency, Set<BareLicense>> licenses, Collection<BareDependency> dependencies) throws IOException {
        // flattenLicenses returns a fresh map, empty for null input, so the file-system licenses
        // are added to a copy and the caller's map is left as it was.
        licenses = flattenLicenses(licenses);
        addFSLicenses(licenses, dependencies);
        uploadLicenses(language, result, licenses);
    }

    /**
     * Upload the metadata to Belraro servers
     * 
     * @param metadata
     * @throws IOException
     */
    public void uploadMetadata(DotBelraro metadata) throws IOException {
        JsonObject file = new JsonObject();
        // Metadata is sent as a single file with path "/" whose content is the JSON text of the
        // DotBelraro.
        file.addProperty("path", "/");
        file.addProperty("content", metadata.toJson().toString());
        server.addFile(uuid, file, "/metadata");
    }

    public BelraroAnalysisResult getResults(Configuration config, MinimumScores scores) {
        // Returns null until the build has JSON results. All three minimums must be set, because
        // intValue() is called on each. The public URL form is used when the build is public, or
        // when it is open source under an OSS account.
        if (getJsonResults() != null) 
            return new BelraroAnalysisResult(this, config.getBelraroBaseUrl(), 
                scores.security.intValue(), 
                scores.stability.intValue(), 
                scores.licensing.intValue(),
                isPublic() || (isOpensource() && getAccount().isOSS()));
        return null;
    }

    @Override
    public String toString() {
        return "LocalBuild [uuid=" + uuid + ", localFolder=" + projectFolder + ", build=" + build + "]";
    }

    private String calculateRelativePath(File clientFolder, File buildFile) {
        // Both paths must be of the same kind, absolute or relative, or relativize throws
        // IllegalArgumentException; e.g. client folder /p and file /p/sub/pom.xml give
        // sub/pom.xml.
        return clientFolder.toPath().relativize(buildFile.toPath()).toString();
    }
    

    public File generatePDFReportFile(File where) {
        // Parent folders are created first; an IOException is logged and turns into a null return.
        try {
            FileFunctions.mkdirs(where.getParentFile());
            return server.generatePDFReportFile(getProjectUuid(), getProjectBranch(), where);
        } catch (IOException e) {
            log.warn("Unexpected", e);
            return null;
        }
    }

    public BuildTool getTool(String name) {
        BuildTool result = null;
        // Each recorded tool is asked for the name and the first non-null answer wins. HashMap
        // order decides which tool is asked first, and null means no tool knows the name.
        for (BuildTool tool: toolsByName.values()) {
            result = tool.getTool(name);
            if (result != null)
                break;            
        }
        return result;
    }

    public Set<String> getToolNames() {
        Set<String> recordedNames = dependenciesByTool.keySet();
        Set<String> names =  new HashSet<>();
        // Each recorded key is split on "/", so "pipenv/virtualenv" yields both pipenv and
        // virtualenv.
        for (String recordedName: recordedNames) {
            names.addAll(CollectionFunctions.asSet(recordedName.split("\\/")));
        }
        return new HashSet<>(names);
    } 

    /**
     * Null for a tool that never uploaded dependencies. A tool is found also by one of the names
     * that getToolNames splits a recorded name into ("pipenv/virtualenv/poetry/uv").
     */
    public Collection<BareDependency> getDependencies(String toolName) {
        // If two recorded names share a part, the entry met first in HashMap order is returned.
        for (Map.Entry<String, Collection<BareDependency>> entry : dependenciesByTool.entrySet())
            if (CollectionFunctions.asSet(entry.getKey().split("\\/")).contains(toolName))
                return entry.getValue();
        return null;
    }

    private void loadLicensesFromFS() {
        log.debug("Loading licenses from FS...");
        FSLicenseIdentifier scanner = new FSLicenseIdentifier(server);
        // Replaces any earlier set; the scan uses the server as well as the folder.
        licensesFromFS = scanner.find(projectFolder);
        log.debug("Done: {}", licensesFromFS);
    }

    /**
     * We inject the {@code licenses} found in the file system into the root
     * {@code dependencies}, adding them where missing and overriding the ones
     * already present
     * 
     * @param allLicenses
     * @param dependencies
     */
    private void addFSLicenses(Map<BareDependency, Set<BareLicense>> allLicenses, Collection<BareDependency> dependencies) {
        // Nothing -> return immediately
        if (licensesFromFS.isEmpty() || dependencies.isEmpty())
            return;

        // Set the file system licenses on every root dependency
        try {
            // Every root dependency gets the very same set instance, so both branches below store
            // the same value and differ only in their log message.
            for (BareDependency bd : dependencies) {
                if (bd.scope() == BareDependency.Scope.root) {
                    Set<BareLicense> licenses = allLicenses.get(bd);

                    if (licenses == null) {
                        allLicenses.put(bd, licensesFromFS);
                        log.debug("Added missing license for {} from FS: {}", bd ,licensesFromFS);
                    } else {
                        allLicenses.put(bd, licensesFromFS);
                        log.debug("Overridden existing licenses for {} from FS: {}", bd, licensesFromFS);
                    }
                }
            } 
        } catch (Exception ex) {
            // A failure part way through is only logged, so root dependencies after it keep the
            // licenses they had.
            log.warn("Unexpected", ex);
        }
    }

    private Map<BareDependency, Set<BareLicense>> flattenLicenses(Map<BareDependency, Set<BareLicense>> current) {
        Map<BareDependency, Set<BareLicense>> result = new HashMap<>();
        if (current != null) {
            for (BareDependency bd: current.keySet()) {
                Set<BareLicense> licenses = current.get(bd);
                // Each key is rebuilt from only its name, version and scope; the license sets
                // themselves are reused, not copied.
                result.put(new BareDependency(bd.name(), bd.version(), bd.scope()), licenses);
            }
        }
        return result;
    }

    /* ----------------------------------------------------------------------------------- REPORTS -- */

    public BareStabilityReport getStabilityReport() throws IOException {
        // Each report getter fetches the whole full report from the server again and keeps one
        // part, so calling several getters makes several requests.
        return server.loadFullReport(getProjectUuid(), getProjectBranch()).stability;
    }

    public BareSecurityReportV2 getSecurityReport() throws IOException {
        return server.loadFullReport(getProjectUuid(), getProjectBranch()).security;
    }

    public BareLicensingReportV2 getLicensingReport() throws IOException {
        return server.loadFullReport(getProjectUuid(), getProjectBranch()).licensing;
    }

    public BareFullReport getFullReport() throws IOException {
        return server.loadFullReport(getProjectUuid(), getProjectBranch());
    }

    public ProjectInfo publish() throws IOException {
        return server.publish(getProjectUuid());
    }

    public Server server() {
        return server;
    }

    public void setAccount(RemoteAccount account) {
        this.account = account;
    }

    public BareLatestVersions getSafeVersions(Language language, String name, String version) throws IOException {
        return server.getSafeVersions(language, name, version);
    }

    public RemoteAccount getAccount() {
        return account;
    }

    public static LocalBuild create(Configuration config, Server remote, ScmInfo scmInfo) throws IOException {
        log.debug("Project key: {}", config.getProjectKey());
        log.debug("Project tags: {}", config.getProjectTags());
        ScmInfo request = createExtendedScmInfo(config.getClientFolder(), scmInfo, config.getProjectKey(), config.getProjectTags());
        // The request carries the project key, the tags and a license URL; the server returns the
        // build uuid.
        UUID uuid = remote.createBuild(request);
        log.info("Created build {}", uuid);
        LocalBuild build = new LocalBuild(uuid, config.getClientFolder());
        build.setServer(remote);
        build.setScmInfo(scmInfo);
        // In concurrent mode no build.json is written, which matches current(), since current()
        // never recovers a build in that mode.
        if (!config.isConcurrent())
            build.save();
        // initialize() only fills transient state, so running it after save() leaves the saved
        // file unchanged.
        build.initialize();
        return build;
    }

    public static LocalBuild createOSS(Configuration config, Server server, ScmInfo scmInfo) throws IOException {

        // no project key or tags are sent for OSS builds
        ScmInfo exinfo = createExtendedScmInfo(config.getClientFolder(), scmInfo, null, null);
        // The server answers with a build uuid and an access token, and the token becomes the
        // server's "OSS" authorization for later calls. This build is never saved, so current()
        // cannot recover it.
        Server.OSSBuild buildInfo = server.createOSSBuild(exinfo.toJson());
        Authorization auth = new Authorization("OSS", buildInfo.accessToken, null);
        server.setAuth(auth);

        // UUID.fromString throws IllegalArgumentException if the server's value is not a UUID.
        UUID buildUuid = UUID.fromString(buildInfo.buildUuid);
        LocalBuild build = new LocalBuild(buildUuid, config.getClientFolder());
        build.setServer(server);
        build.setScmInfo(scmInfo);
        build.initialize();
        return build;
    }

    private static ScmInfo createExtendedScmInfo(File clientFolder, ScmInfo scmInfo, String projectKey, String projectTags) {
        List<File> files = FSLicenseIdentifier.findLicenseFileNames(clientFolder);
        String licenseUrl = null;
        if (!files.isEmpty()) {
            log.debug("Detected license files: {}", files);
            // The URL is the SCM URL, a slash and the name of the first license file found; e.g.
            // SCM URL "U" and file LICENSE give "U/LICENSE".
            licenseUrl = scmInfo.url + "/" + CollectionFunctions.first(files).getName();
            log.debug("Final license url: : {}", licenseUrl);
        } else {
            log.debug("No license files found");
        }
        return new ExtendedScmInfo(scmInfo, licenseUrl, projectKey, projectTags);
    }

    public static LocalBuild current(Configuration config, Server remote, ScmInfo scmInfo) throws IOException {
        // Concurrent runs never reuse a saved build.
        if (config.isConcurrent())
            return null;

        // let's try to recover an existing build...
        LocalBuild localBuild = loadCurrentLocalBuild();

        // local build is actually here?
        if (localBuild == null || localBuild.getUUID() == null) {
            return null;
        }

        localBuild.setServer(remote);

        // it is... so does it have SOME remote counterpart?
        log.info("Local build found, checking remote build...");
        JsonObject status = remote.getBuildStatus(localBuild.getUUID());
        if (status != null) {
            log.info("Remote build found, status {}", status);

            // The server's status replaces the saved build data, and the SCM info of this run is
            // used, not the saved one.
            localBuild.build = status;
            localBuild.setScmInfo(scmInfo);
            localBuild.initialize();

            return localBuild;
        } else {
            log.info("Local file found, but no remote build was found");
            // A saved build with no remote counterpart is stale, so its file is removed and null
            // is returned.
            deleteCurrent();
            return null;
        }
    }

    public static void deleteCurrent() {
        File buildFile = currentBuildFile();
        //noinspection ResultOfMethodCallIgnored
        buildFile.delete();
    }

    private static LocalBuild loadCurrentLocalBuild() {
        File buildFile = currentBuildFile();
        try (FileReader fileReader = new FileReader(buildFile)) {
            JsonReader reader = new JsonReader(fileReader);
            return gson.fromJson(reader, LocalBuild.class);
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            log.error("Unexpected exception accessing current build at {}", buildFile);
            return null;
        }
    }

    private static File currentBuildFile() {
        return ClientFS.belraroLocalFile("build.json");
    }

    public void recordAutofixResult(Autofixer.AutofixResult autofixOutcome) {
        this.autofixOutcome = autofixOutcome;
    }

    public Autofixer.AutofixResult getAutofixResult() {
        return autofixOutcome;
    }

    public BareDependencyReport getBareDependencyReport() throws IOException {
        // Any exception, including an IOException from getFullReport, is logged and yields null,
        // so the declared IOException does not escape from this body.
        try {
            BareFullReport fullReport = getFullReport();

            // Try to inline project info 
            BareDependencyReport dependencyReport = new BareDependencyReport();
            dependencyReport.project = fullReport.project;
            dependencyReport.timestamp = fullReport.timestamp;
            // The report holds this build's live map, not a copy.
            dependencyReport.dependenciesByLaguage = dependenciesByLanguage;

            log.debug("Dependency report: {}", dependencyReport);

            return dependencyReport;
        } catch(Exception ex) {
            log.warn("Cannot compute dependency report", ex);
            return null;
        }
    }

    public void recordManifestsInfo(DependencyGenerator generator) {
        // Infos are grouped under the name of the generator's tool for the project folder, so
        // repeated calls for one tool add to the same set.
        Set<ManifestsInfo> manifests = manifestsInfoByTool.computeIfAbsent(generator.tool(projectFolder).getName(), k -> new HashSet<>());
        manifests.addAll(generator.getManifestInfo());
    }

    public Set<ManifestsInfo> getManifestsInfoByTool(String toolName) {
        // An unknown tool gets an immutable empty set.
        return manifestsInfoByTool.getOrDefault(toolName, Collections.emptySet());
    }

    public Set<ManifestsInfo> getManifestsInfo() {
        Set<ManifestsInfo> all = new HashSet<>();
        // The sets of all tools are merged into a new set, so changing the result leaves the
        // stored sets alone.
        manifestsInfoByTool.values().forEach( manifests -> all.addAll(manifests));
        return all;
    }

    public void recordChanges(List<VersionsFixer.Change> changes) {
        // Replaces the recorded list rather than appending to it.
        this.changes = changes;
    }

    /**
     * A match needs both the same change and its locations among those already recorded (changes
     * merged by dedup hold the locations of all the files they were made in).
     */
    public boolean hasChange(VersionsFixer.Change proposed) {
        for (VersionsFixer.Change change: changes) {
            if (change.isSame(proposed) && change.locations().containsAll(proposed.locations()))
                return true;
        }
        return false;
    }

    public Object getChanges() {
        return changes;
    }

    public int currentPRFinished() {
        // Returns the current number and then advances it; e.g. starting from 1 it returns 1, and
        // currentPR() then gives 2.
        return prcounter++;
    }
    
    public int currentPR() {
        return prcounter;
    }
 
}
