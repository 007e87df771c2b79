/*
 * Exposes the command-line tool's settings through the Configuration interface by forwarding each
 * getter to one ReconfigurableStorage held in a single field. The field starts null, so
 * reconfigure has to run before any getter other than isSelfContained, which returns a constant
 * and never touches storage. Each getter picks the storage call that matches its return type, such
 * as getString, getBoolean, getInteger, getURI, getFile, getSet, getList or getArray, and passes
 * no key, so which stored value comes back is decided inside the storage object. After reconfigure
 * swaps the storage, every later call reads from the new one.
 */
package com.belraro.cli;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.aeonbits.owner.ReconfigurableStorage;

/**
 * Keeps no setting values of its own; apart from isSelfContained, every answer is fetched on
 * demand from the storage object, so nothing is cached here between calls.
 */
public class ConfigurationImpl implements Configuration {

 /**
  * Fixed at 1 so that, if Configuration makes this class serializable, its stream version stays
  * stable across recompiles; a different value would make previously written instances fail to
  * read back.
  */
 private static final long serialVersionUID = 1L;
 /**
  * The one piece of state shared by all getters; it is not final because reconfigure replaces it,
  * and it remains null until that first call.
  */
 private ReconfigurableStorage storage;

 /**
  * Swings a reconfiguration from the old settings to a new set.
  */
 @Override
 public void reconfigure(ReconfigurableStorage storage) {
  // Keeps the given reference as is, with no null check: passing null returns the object to its
  // initial state, where every storage-backed getter throws NullPointerException on its first
  // dereference.
  this.storage = storage;
 }

 @Override
 public URL cdnjsApiRoot() {
  return this.storage.getURL();
 }

 /**
  * The only floating-point setting, read via getDouble, so a fractional rate such as 0.5 calls per
  * second can be expressed here, which the int getters could not hold.
  */
 @Override
 public double cdnjsMaxCallsPerSecond() {
  return this.storage.getDouble();
 }

 @Override
 public String cdnjsNameMappings() {
  return this.storage.getString();
 }

 /**
  * File-typed settings come through getFile, while the lock and manifest file names elsewhere stay
  * plain strings from getString, so callers of those build any path themselves.
  */
 @Override
 public File cdnjsCacheFolder() {
  return this.storage.getFile();
 }

 /**
  * Read through getLong like getClientPollingPeriodInMillis; no unit conversion happens here, so
  * minutes and milliseconds are whatever the stored numbers already mean.
  */
 @Override
 public long cdnjsListMaxStaleTimeInMinutes() {
  return this.storage.getLong();
 }

 @Override
 public String mavenBinary() {
  return this.storage.getString();
 }

 /**
  * getArray receives String.class so the storage call can build a typed String[]; other array
  * getters below use getStringArray instead, and switching between the two changes which storage
  * method answers.
  */
 @Override
 public String[] mavenTreeParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String[] mavenInstallParameters() {
  return this.storage.getArray(String.class);
 }

 /**
  * A primitive boolean: if getBoolean hands back a boxed Boolean that is null, the automatic
  * unboxing here throws NullPointerException, whereas the getters declared with Boolean would pass
  * that null through.
  */
 @Override
 public boolean mavenForceUseConfigBinary() {
  return this.storage.getBoolean();
 }

 @Override
 public String mavenProfile() {
  return this.storage.getString();
 }

 @Override
 public String gradleBinary() {
  return this.storage.getString();
 }

 @Override
 public String[] gradleDependencyParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String gradleDependencyDirective() {
  return this.storage.getString();
 }

 @Override
 public String userNpmBinary() {
  return this.storage.getString();
 }

 @Override
 public String[] npmInstallParameters() {
  return this.storage.getArray(String.class);
 }

 /**
  * Typed as a Set, so by the Set contract each blacklist entry appears at most once; a name listed
  * twice is returned as a single element.
  */
 @Override
 public Set<String> npmDependenciesBlacklist() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String[] jsPathExclusions() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String[] jsFileExclusions() {
  return this.storage.getArray(String.class);
 }

 @Override
 public boolean jsListAllComponents() {
  return this.storage.getBoolean();
 }

 /**
  * Primitive int read through getInteger with no range check here, so a zero or negative relevance
  * passes straight to callers.
  */
 @Override
 public int jsMinimumComponentsRelevance() {
  return this.storage.getInteger();
 }

 @Override
 public String sbtBinary() {
  return this.storage.getString();
 }

 @Override
 public String[] dbtDependencyParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String sbtDependencyDirective() {
  return this.storage.getString();
 }

 @Override
 public String dotnetBinary() {
  return this.storage.getString();
 }

 @Override
 public boolean useDotnetRestore() {
  return this.storage.getBoolean();
 }

 @Override
 public String[] dotnetRestoreParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String dotnetEnvvarSkipFirsTimeExperience() {
  return this.storage.getString();
 }

 /**
  * Prefixes are held in a Set, which by contract has no defined order, so callers matching against
  * them cannot rely on which prefix is tried first.
  */
 @Override
 public Set<String> dotnetSolutionTestFolderPrefixes() {
  return this.storage.getSet(String.class);
 }

 @Override
 public Set<String> dotnetSolutionSourceFolderPrefixes() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String composerLockFile() {
  return this.storage.getString();
 }

 @Override
 public String composerJsonFile() {
  return this.storage.getString();
 }

 /**
  * getEnvironment and getProtocol below both use the same keyless getString call, so the
  * distinction between them rests entirely on the storage object.
  */
 @Override
 public String getEnvironment() {
  return this.storage.getString();
 }

 @Override
 public String getProtocol() {
  return this.storage.getString();
 }

 /**
  * This and the API endpoint getters all come from getURI and are returned unchanged.
  */
 @Override
 public URI belraroCliURI() {
  return this.storage.getURI();
 }

 @Override
 public int webServerPort() {
  return this.storage.getInteger();
 }

 /**
  * The four HTTP connection numbers here are primitive ints with no bounds check, so zero or
  * negative values pass through unchanged.
  */
 @Override
 public int getHttpMaxTotalConnections() {
  return this.storage.getInteger();
 }

 @Override
 public int getHttpMaxDefaultConnectionsPerRoute() {
  return this.storage.getInteger();
 }

 @Override
 public int getHttpConnectTimeout() {
  return this.storage.getInteger();
 }

 @Override
 public int getHttpSocketTimeout() {
  return this.storage.getInteger();
 }

 @Override
 public String getHttpProxyHost() {
  return this.storage.getString();
 }

 /**
  * Unlike its int neighbours, the proxy port is a boxed Integer, so if getInteger produces null it
  * reaches callers here rather than failing in unboxing.
  */
 @Override
 public Integer getHttpProxyPort() {
  return this.storage.getInteger();
 }

 @Override
 public String getHttpUserAgent() {
  return this.storage.getString();
 }

 @Override
 public URI getApiAccountsURI() {
  return this.storage.getURI();
 }

 @Override
 public URI getApiBuildsURI() {
  return this.storage.getURI();
 }

 @Override
 public URI getApiVersionsURI() {
  return this.storage.getURI();
 }

 @Override
 public URI getApiReportsURI() {
  return this.storage.getURI();
 }

 @Override
 public URI getApiArtifactsURI() {
  return this.storage.getURI();
 }

 @Override
 public URI getApiProjectsURI() {
  return this.storage.getURI();
 }

 @Override
 public URI getServerProxyURI() {
  return this.storage.getURI();
 }

 /**
  * getClientFolder, getAuthorizationFilename and the report getters return File objects produced
  * by storage; this class does not check that they exist.
  */
 @Override
 public File getClientFolder() {
  return this.storage.getFile();
 }

 /**
  * The second long setting; nothing converts it here, so a stored 5000 means five seconds only if
  * callers treat it as milliseconds, as the name says.
  */
 @Override
 public long getClientPollingPeriodInMillis() {
  return this.storage.getLong();
 }

 @Override
 public String getBelraroBaseUrl() {
  return this.storage.getString();
 }

 @Override
 public boolean isClientMavenFast() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean isClientInteractive() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean isRunningLocally() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean isStartOnly() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean isStartForced() {
  return this.storage.getBoolean();
 }

 @Override
 public File getAuthorizationFilename() {
  return this.storage.getFile();
 }

 /**
  * Boxed Integer like the other minimum scores, so a null from getInteger stays distinguishable
  * from zero, which a primitive int cannot express.
  */
 @Override
 public Integer getMinStabilityScore() {
  return this.storage.getInteger();
 }

 @Override
 public Integer getMinSecurityScore() {
  return this.storage.getInteger();
 }

 @Override
 public File getReportFile() {
  return this.storage.getFile();
 }

 @Override
 public String getProjectUrl() {
  return this.storage.getString();
 }

 @Override
 public String getProjectBranch() {
  return this.storage.getString();
 }

 @Override
 public String getProjectCommit() {
  return this.storage.getString();
 }

 @Override
 public String getProjectKey() {
  return this.storage.getString();
 }

 @Override
 public boolean isConcurrent() {
  return this.storage.getBoolean();
 }

 @Override
 public File getReportJson() {
  return this.storage.getFile();
 }

 /**
  * getReportJunit is a String while the neighbouring report getters return File, so callers of
  * this one turn it into a path themselves.
  */
 @Override
 public String getReportJunit() {
  return this.storage.getString();
 }

 @Override
 public File getReportPDF() {
  return this.storage.getFile();
 }

 @Override
 public File getReportGitlab() {
  return this.storage.getFile();
 }

 @Override
 public File getReportSarif() {
  return this.storage.getFile();
 }

 /**
  * Boxed Boolean, so this scan switch can carry a third, null state if getBoolean produces one,
  * unlike the primitive boolean getters.
  */
 @Override
 public Boolean doesScanJava() {
  return this.storage.getBoolean();
 }

 /**
  * Typed as String rather than Boolean like the other scan switches, so the value arrives unparsed
  * from getString and callers interpret it.
  */
 @Override
 public String doesScanJavascript() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanNodejs() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanDotnet() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanPHP() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanRuby() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanScala() {
  return this.storage.getBoolean();
 }

 @Override
 public Integer getMinLicensingScore() {
  return this.storage.getInteger();
 }

 @Override
 public String getAutofixModestring() {
  return this.storage.getString();
 }

 @Override
 public String getDumpModestring() {
  return this.storage.getString();
 }

 @Override
 public String getHttpProxyUser() {
  return this.storage.getString();
 }

 @Override
 public String getHttpProxyPass() {
  return this.storage.getString();
 }

 @Override
 public String pipenvBinary() {
  return this.storage.getString();
 }

 @Override
 public String pipLockFile() {
  return this.storage.getString();
 }

 @Override
 public String pipFile() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanPython() {
  return this.storage.getBoolean();
 }

 /**
  * Uses getStringArray rather than getArray(String.class); both yield String[], but each is
  * answered by its own storage method.
  */
 @Override
 public String[] requirementFiles() {
  return this.storage.getStringArray();
 }

 @Override
 public String composerBinary() {
  return this.storage.getString();
 }

 @Override
 public String gemFile() {
  return this.storage.getString();
 }

 @Override
 public String gemLockFile() {
  return this.storage.getString();
 }

 @Override
 public String bundleBinary() {
  return this.storage.getString();
 }

 @Override
 public String npmLockFile() {
  return this.storage.getString();
 }

 @Override
 public String npmJsonFile() {
  return this.storage.getString();
 }

 @Override
 public String goBinary() {
  return this.storage.getString();
 }

 @Override
 public String podBinary() {
  return this.storage.getString();
 }

 @Override
 public String goModFile() {
  return this.storage.getString();
 }

 @Override
 public String podLockFile() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanGolang() {
  return this.storage.getBoolean();
 }

 @Override
 public String podFile() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanSwift() {
  return this.storage.getBoolean();
 }

 @Override
 public URI getApiLicensesURI() {
  return this.storage.getURI();
 }

 @Override
 public String antBinary() {
  return this.storage.getString();
 }

 @Override
 public String antIvyTaskName() {
  return this.storage.getString();
 }

 @Override
 public String antIvyDependencyDirective() {
  return this.storage.getString();
 }

 @Override
 public String antMatcherForLibraries() {
  return this.storage.getString();
 }

 @Override
 public String getScopes() {
  return this.storage.getString();
 }

 @Override
 public String yarnLockFile() {
  return this.storage.getString();
 }

 /**
  * Excluded npm folders come in two sets, system and user, each read separately; duplicates
  * collapse within each set but not across the two.
  */
 @Override
 public Set<String> npmSystemFoldersExcluded() {
  return this.storage.getSet(String.class);
 }

 @Override
 public Set<String> npmFoldersExcluded() {
  return this.storage.getSet(String.class);
 }

 /**
  * npmRootOnly, like gradleRootOnly and pipRootOnly, is a primitive flag that this class reads
  * independently of the matching folder-exclusion sets.
  */
 @Override
 public boolean npmRootOnly() {
  return this.storage.getBoolean();
 }

 /**
  * Timeouts counted in seconds as plain ints; zero or negative values are not rejected here.
  */
 @Override
 public int jupyterShellTimeoutSeconds() {
  return this.storage.getInteger();
 }

 @Override
 public int pipreqsShellTimeoutSeconds() {
  return this.storage.getInteger();
 }

 @Override
 public boolean doesProcessJupyterNotebooks() {
  return this.storage.getBoolean();
 }

 @Override
 public String cargoTomlFilename() {
  return this.storage.getString();
 }

 @Override
 public String cargoLockFilename() {
  return this.storage.getString();
 }

 @Override
 public String cargoBinary() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanRust() {
  return this.storage.getBoolean();
 }

 @Override
 public String[] cargoTreeParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String[] cargoLicenseParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public File getReportThreadfix() {
  return this.storage.getFile();
 }

 /**
  * Excluded and included folders are separate arrays, each fetched on its own; this class does not
  * check whether they overlap or conflict.
  */
 @Override
 public String[] getExcludedFolders() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String[] getIncludedFolders() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String poetryTomlFileName() {
  return this.storage.getString();
 }

 @Override
 public String poetryLockFileName() {
  return this.storage.getString();
 }

 @Override
 public String paketDepsFileName() {
  return this.storage.getString();
 }

 @Override
 public String paketLockFileName() {
  return this.storage.getString();
 }

 @Override
 public boolean paketEnabled() {
  return this.storage.getBoolean();
 }

 @Override
 public String mixDepsFileName() {
  return this.storage.getString();
 }

 @Override
 public String mixLockFileName() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanElixir() {
  return this.storage.getBoolean();
 }

 @Override
 public Set<String> dotnetFoldersExcluded() {
  return this.storage.getSet(String.class);
 }

 @Override
 public Set<String> dotnetSolutionTestFolderWords() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String perlMetaYamlFile() {
  return this.storage.getString();
 }

 @Override
 public String perlMetaJsonFile() {
  return this.storage.getString();
 }

 @Override
 public String perlCartonBinary() {
  return this.storage.getString();
 }

 @Override
 public String perlCpanfile() {
  return this.storage.getString();
 }

 @Override
 public String perlCpansnapshot() {
  return this.storage.getString();
 }

 @Override
 public boolean generateCpanSnapshot() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanPerl() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean isOssEnabled() {
  return this.storage.getBoolean();
 }

 @Override
 public URI getApiTokensURI() {
  return this.storage.getURI();
 }

 @Override
 public String consoleReportStyle() {
  return this.storage.getString();
 }

 @Override
 public String getProjectTags() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanUnity() {
  return this.storage.getBoolean();
 }

 @Override
 public String unityManifestFilename() {
  return this.storage.getString();
 }

 @Override
 public String unityLockFilename() {
  return this.storage.getString();
 }

 @Override
 public boolean gradleRootOnly() {
  return this.storage.getBoolean();
 }

 @Override
 public Set<String> gradleFoldersExcluded() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String conanPyFileName() {
  return this.storage.getString();
 }

 @Override
 public String conanTxtFileName() {
  return this.storage.getString();
 }

 @Override
 public String conanLockFileName() {
  return this.storage.getString();
 }

 @Override
 public String conanBinary() {
  return this.storage.getString();
 }

 @Override
 public String conanFilePyTemplate() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanCpp() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean mavenIncludeAllDependencies() {
  return this.storage.getBoolean();
 }

 @Override
 public String getReportSBOM() {
  return this.storage.getString();
 }

 @Override
 public File getReportTree() {
  return this.storage.getFile();
 }

 @Override
 public String[] gradleKtsDependencyParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public String gradleKtsDependencySet() {
  return this.storage.getString();
 }

 /**
  * Constant false and the only getter that never reads storage, so it works even before
  * reconfigure and no stored value can change it.
  */
 @Override
 public boolean isSelfContained() {
  return false;
 }

 @Override
 public boolean workspacesEnabled() {
  return this.storage.getBoolean();
 }

 @Override
 public String rDescriptionFile() {
  return this.storage.getString();
 }

 @Override
 public String renvLockFile() {
  return this.storage.getString();
 }

 @Override
 public String rBinary() {
  return this.storage.getString();
 }

 @Override
 public String[] rExpressionExecParams() {
  return this.storage.getStringArray();
 }

 @Override
 public String renvBinary() {
  return this.storage.getString();
 }

 @Override
 public String renvVersionCommand() {
  return this.storage.getString();
 }

 @Override
 public String renvInitCommand() {
  return this.storage.getString();
 }

 @Override
 public String renvInstallCommand() {
  return this.storage.getString();
 }

 @Override
 public String renvSnapshotCommand() {
  return this.storage.getString();
 }

 @Override
 public String renvInstallExpression() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanR() {
  return this.storage.getBoolean();
 }

 @Override
 public URI getApiDependenciesURI() {
  return this.storage.getURI();
 }

 @Override
 public String cdnjsLibrariesFilename() {
  return this.storage.getString();
 }

 @Override
 public String pnpmLockFile() {
  return this.storage.getString();
 }

 /**
  * Read fresh on each call, so a reconfigure between two calls can change the set of manifest
  * names returned.
  */
 @Override
 public Set<String> nodejsManifestFiles() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String getDomainName() {
  return this.storage.getString();
 }

 @Override
 public URI getServerProxyURILegacy() {
  return this.storage.getURI();
 }

 @Override
 public String[] mavenExtraParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public String[] npmExtraParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public URI getApiIsaacPoliciesURI() {
  return this.storage.getURI();
 }

 @Override
 public String yarnBinary() {
  return this.storage.getString();
 }

 @Override
 public String[] yarnUpgradeParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public String[] yarnExtraParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public boolean pipRootOnly() {
  return this.storage.getBoolean();
 }

 @Override
 public Set<String> pipFoldersExcluded() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String getPullRequestReportingMode() {
  return this.storage.getString();
 }

 @Override
 public String[] npmListParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public String npmModulesFolder() {
  return this.storage.getString();
 }

 @Override
 public boolean npmListEnabled() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanClojure() {
  return this.storage.getBoolean();
 }

 /**
  * The enabled scanners come back as a Set of names beside the individual doesScan switches; this
  * class does not reconcile the two.
  */
 @Override
 public Set<String> getEnabledScanners() {
  return this.storage.getSet(String.class);
 }

 @Override
 public String tpdFilePrefix() {
  return this.storage.getString();
 }

 @Override
 public Boolean doesScanThirdParty() {
  return this.storage.getBoolean();
 }

 @Override
 public String spmPackageSwiftFilename() {
  return this.storage.getString();
 }

 @Override
 public String spmPackageResolvedFilename() {
  return this.storage.getString();
 }

 @Override
 public boolean spmPackageSwiftEnabled() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean spmPackageResolvedEnabled() {
  return this.storage.getBoolean();
 }

 /**
  * Typed as a List, so unlike the Set getters it can keep order and repeated entries, as the array
  * getters can.
  */
 @Override
 public List<String> antExtraParameters() {
  return this.storage.getList(String.class);
 }

 @Override
 public String swiftBinary() {
  return this.storage.getString();
 }

 @Override
 public String exiftoolBinary() {
  return this.storage.getString();
 }

 @Override
 public String[] getExcludedDllFolders() {
  return this.storage.getStringArray();
 }

 @Override
 public String[] getIncludedDllFolders() {
  return this.storage.getStringArray();
 }

 @Override
 public boolean doesProcessDlls() {
  return this.storage.getBoolean();
 }

 /**
  * Certificate files come back as String[] paths rather than File objects, so resolving each entry
  * to a file is left to the caller.
  */
 @Override
 public String[] getUserSSLCertfiles() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String getHttpProxyProtocol() {
  return this.storage.getString();
 }

 @Override
 public boolean doesIgnoreExclusions() {
  return this.storage.getBoolean();
 }

 /**
  * A single File rather than a list, read through getFile like the report outputs.
  */
 @Override
 public File getExternalExclusions() {
  return this.storage.getFile();
 }

 @Override
 public boolean dotnetUseDeps() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean dotnetTreeAdjustment() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean mavenVerbose() {
  return this.storage.getBoolean();
 }

 @Override
 public Set<String> getExcludeRoots() {
  return this.storage.getSet(String.class);
 }

 /**
  * Configuration names as a Set, so their iteration order is not defined by the Set contract.
  */
 @Override
 public Set<String> gradleConfigurations() {
  return this.storage.getSet(String.class);
 }

 @Override
 public boolean isReportTreeIncluded() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean useOnlyAntIvyGenerator() {
  return this.storage.getBoolean();
 }

 @Override
 public String antBuildFile() {
  return this.storage.getString();
 }

 @Override
 public String antIvyBuildFile() {
  return this.storage.getString();
 }

 @Override
 public List<String> cargoAddParameters() {
  return this.storage.getList(String.class);
 }

 @Override
 public List<String> cargoUpdateParameters() {
  return this.storage.getList(String.class);
 }

 @Override
 public String pomFile() {
  return this.storage.getString();
 }

 @Override
 public String buildGradleStd() {
  return this.storage.getString();
 }

 @Override
 public String buildGradleKts() {
  return this.storage.getString();
 }

 @Override
 public String[] gradleListProjectsParameters() {
  return this.storage.getArray(String.class);
 }

 @Override
 public String settingsGradle() {
  return this.storage.getString();
 }

 @Override
 public String settingsGradleKts() {
  return this.storage.getString();
 }

 @Override
 public String pubspecYamlFilename() {
  return this.storage.getString();
 }

 @Override
 public String pubspecLockFilename() {
  return this.storage.getString();
 }

 @Override
 public String dartBinary() {
  return this.storage.getString();
 }

 /**
  * A command returned as String[] through getStringArray, so each element stays a separate token
  * instead of one string to split.
  */
 @Override
 public String[] dartTreeCommand() {
  return this.storage.getStringArray();
 }

 @Override
 public Boolean doesScanDart() {
  return this.storage.getBoolean();
 }

 @Override
 public String[] poetryPackageUpgradeParameters() {
  return this.storage.getStringArray();
 }

 @Override
 public boolean poetryRunQuietly() {
  return this.storage.getBoolean();
 }

 @Override
 public String poetryBinary() {
  return this.storage.getString();
 }

 @Override
 public boolean directDependencyWinsOverridesEnabled() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanBazel() {
  return this.storage.getBoolean();
 }

 @Override
 public Boolean doesScanYocto() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean doesProcessNodemodules() {
  return this.storage.getBoolean();
 }

 @Override
 public boolean runtimeLibsIngestionEnabled() {
  return this.storage.getBoolean();
 }

 /**
  * Plugin paths come as a String[] from getStringArray, independent of the doesProcessUnityPlugins
  * flag below, which this class does not consult.
  */
 @Override
 public String[] unityPluginsPaths() {
  return this.storage.getStringArray();
 }

 @Override
 public boolean doesProcessUnityPlugins() {
  return this.storage.getBoolean();
 }

 @Override
 public String uvTomlFileName() {
  return this.storage.getString();
 }

 @Override
 public String uvLockFileName() {
  return this.storage.getString();
 }

 @Override
 public String uvBinary() {
  return this.storage.getString();
 }

 /**
  * A single String through getString, whereas poetryPackageUpgradeParameters returns String[]; any
  * splitting into separate arguments is left to callers.
  */
 @Override
 public String uvPackageUpgradeParameters() {
  return this.storage.getString();
 }
}
