/*
 * Declares every CLI setting as a typed accessor bound to a property key, using the Owner library,
 * which generates the implementation at runtime. Values come from a cli.properties file in the
 * .belraro folder of the user's home directory. Each call looks up its @Key, converts the text to
 * the return type, and falls back to @DefaultValue when the key is absent. The interface also
 * inherits the accessors of the auth, HTTP and per-ecosystem scanner configs, so a single proxy
 * serves all of them. Reconfigurable lets properties be changed after loading.
 */
package com.belraro.cli;

import com.belraro.cli.auth.AuthConfig;
import com.belraro.cli.http.HttpConfig;
import com.belraro.scanners.javascript.JsConfig;
import com.belraro.scanners.javascript.cdnjs.CdnjsConfig;
import com.belraro.servers.dependency.conan.ConanConfig;
import com.belraro.servers.dependency.dotnet.DotnetConfig;
import com.belraro.servers.dependency.dotnet.dll.DllScannerConfig;
import com.belraro.servers.dependency.elixir.mix.MixConfig;
import com.belraro.servers.dependency.flutter.FlutterConfig;
import com.belraro.servers.dependency.go.GolangConfig;
import com.belraro.servers.dependency.java.ant.AntConfig;
import com.belraro.servers.dependency.java.gradle.GradleConfig;
import com.belraro.servers.dependency.java.maven.MavenConfig;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;
import com.belraro.servers.dependency.perl.PerlConfig;
import com.belraro.servers.dependency.php.composer.ComposerConfig;
import com.belraro.servers.dependency.python.PythonConfig;
import com.belraro.servers.dependency.python.uv.UvConfig;
import com.belraro.servers.dependency.r.RConfig;
import com.belraro.servers.dependency.ruby.RubyConfig;
import com.belraro.servers.dependency.rust.CargoConfig;
import com.belraro.servers.dependency.scala.sbt.SbtConfig;
import com.belraro.servers.dependency.swift.PodConfig;
import com.belraro.servers.dependency.swift.SwiftPmConfig;
import com.belraro.servers.dependency.third_party.ThirdPartyDependencyConfig;
import com.belraro.servers.dependency.unity.UnityConfig;

import java.io.File;
import java.util.Set;

import org.aeonbits.owner.Config;
import org.aeonbits.owner.Reconfigurable;

/**
 * Only one source is declared, so any key this file does not set resolves to its default, or to
 * null where no default is given.
 */
@Config.Sources("file:~/.belraro/cli.properties")
public interface Configuration extends Config, Reconfigurable, AuthConfig, HttpConfig, CdnjsConfig, MavenConfig, GradleConfig, NpmConfig, JsConfig, SbtConfig, DotnetConfig, RubyConfig, ComposerConfig, PythonConfig, GolangConfig, PodConfig, CargoConfig, MixConfig, PerlConfig, UnityConfig, ConanConfig, AntConfig, RConfig, ThirdPartyDependencyConfig, SwiftPmConfig, DllScannerConfig, FlutterConfig, UvConfig {

    /**
     * Every accessor here that returns a primitive type carries a default, because an unset key
     * has no value to unbox; keep that when adding one.
     */
    @DefaultValue("false")
    @Key("cli.self-contained")
    public boolean isSelfContained();

    /**
     * The ${user.dir} placeholder is expanded by Owner's variable substitution when a property of
     * that name is available to it.
     */
    @DefaultValue("${user.dir}")
    @Key("cli.param.folder")
    public File getClientFolder();

    /**
     * The value is in milliseconds, so the default of 1500 is one and a half seconds.
     */
    @DefaultValue("1500")
    @Key("cli.param.polling.period.millis")
    public long getClientPollingPeriodInMillis();

    @DefaultValue("false")
    @Key("cli.param.maven.fast")
    public boolean isClientMavenFast();

    @DefaultValue("true")
    @Key("cli.param.interactive")
    public boolean isClientInteractive();

    @DefaultValue("true")
    @Key("cli.param.run.locally")
    public boolean isRunningLocally();

    @DefaultValue("false")
    @Key("cli.param.start-only")
    public boolean isStartOnly();

    @DefaultValue("false")
    @Key("cli.param.start-forced")
    public boolean isStartForced();

    /**
     * Object return types without a default, such as these three minimum scores, come back null
     * when unset, so callers can tell an unset minimum apart from zero.
     */
    @Key("cli.param.stability.score.min")
    public Integer getMinStabilityScore();
    
    @Key("cli.param.security.score.min")
    public Integer getMinSecurityScore();

    @Key("cli.param.licensing.score.min")
    public Integer getMinLicensingScore();
    
    @Key("cli.param.report.file")
    public File getReportFile();

    @Key("cli.param.project.url")
    public String getProjectUrl();

    @Key("cli.param.project.branch")
    public String getProjectBranch();

    @Key("cli.param.project.commit")
    public String getProjectCommit();

    @Key("cli.param.project.key")
    public String getProjectKey();
    
    /**
     * The mode is on unless the key is set to false.
     */
    @Key("cli.param.concurrent-mode")
    @DefaultValue("true")
    public boolean isConcurrent();
    
    
    @Key("cli.param.report.json")
    public File getReportJson();
    
    /**
     * Unlike most report accessors, the JUnit and SBOM targets are returned as raw strings rather
     * than File, so no path conversion happens for them.
     */
    @Key("cli.param.report.junit")
    public String getReportJunit();
    
    @Key("cli.param.report.pdf")
    public File getReportPDF();
   
    @Key("cli.param.report.tfx")
    public File getReportThreadfix();
    
    @Key("cli.param.report.gitlab")
    public File getReportGitlab();
    
    @Key("cli.param.report.sarif")
    public File getReportSarif();

    @DefaultValue("none")
    @Key("cli.param.report.console")
    public String consoleReportStyle();

    @Key("cli.param.report.sbom")
    public String getReportSBOM();

    /**
     * Because the default is converted to File, an unset key yields a File whose path is the word
     * none rather than null.
     */
    @DefaultValue("none")
    @Key("cli.param.report.tree")
    public File getReportTree();
    
    /**
     * These Boolean flags have no default, so each returns null when unset, which is distinct from
     * an explicit false.
     */
    @Key("cli.param.scan.java")
    public Boolean doesScanJava();
    
    /**
     * Returned as a String rather than Boolean, so the text is passed through unparsed; its
     * default is the literal text false.
     */
    @DefaultValue("false")
    @Key("cli.param.scan.javascript")
    public String doesScanJavascript();
    
    @Key("cli.param.scan.nodejs")
    public Boolean doesScanNodejs();
    
    @Key("cli.param.scan.dotnet")
    public Boolean doesScanDotnet();
    
    @Key("cli.param.scan.php")
    public Boolean doesScanPHP();
    
    @Key("cli.param.scan.ruby")
    public Boolean doesScanRuby();
    
    @Key("cli.param.scan.scala")
    public Boolean doesScanScala();
    
    @Key("cli.param.scan.python")
    public Boolean doesScanPython();
    
    @Key("cli.param.scan.golang")
    public Boolean doesScanGolang();
    
    @Key("cli.param.scan.swift")
    public Boolean doesScanSwift();
    
    @Key("cli.param.scan.rust")
    public Boolean doesScanRust();
        
    @Key("cli.param.scan.elixir")
    public Boolean doesScanElixir();

    @Key("cli.param.scan.dart")
    public Boolean doesScanDart();
    
    @Key("cli.param.scan.perl")
    public Boolean doesScanPerl();

    @Key("cli.param.scan.cpp")
    public Boolean doesScanCpp();

    @Key("cli.param.scan.clojure")
    public Boolean doesScanClojure();
    
    @Key("cli.param.scan.r")
    public Boolean doesScanR();
    
    /**
     * These four flags default to false and so never return null, unlike the flags above.
     */
    @DefaultValue("false")
    @Key("cli.param.scan.unity")
    public Boolean doesScanUnity();
    
    @DefaultValue("false")
    @Key("cli.param.scan.third-party")
    public Boolean doesScanThirdParty();

    @DefaultValue("false")
    @Key("cli.param.scan.bazel")
    public Boolean doesScanBazel();

    @DefaultValue("false")
    @Key("cli.param.scan.yocto")
    public Boolean doesScanYocto();

    /**
     * Autofix returns null when unset, whereas dump and scopes below default to an empty string.
     */
    @Key("cli.param.autofix")
    public String getAutofixModestring();

    @DefaultValue("")
    @Key("cli.param.dump")
    public String getDumpModestring();
    
    @DefaultValue("")
    @Key("cli.param.scopes")
    public String getScopes();
    
    @DefaultValue("false")
    @Key("cli.param.process.jupyter.notebooks")
    public boolean doesProcessJupyterNotebooks();

    /**
     * Owner splits array values on commas by default; the default text holds no comma, so it
     * becomes a one-element array.
     */
    @DefaultValue("***")
    @Key("cli.param.excluded.folders")
    public String[] getExcludedFolders();
    
    @DefaultValue("")
    @Key("cli.param.included.folders")
    public String[] getIncludedFolders();
    
    @DefaultValue("false")
    @Key("cli.oss.enabled")
    public boolean isOssEnabled();
    
    @DefaultValue("")
    @Key("cli.param.project.tags")
    public String getProjectTags();

    @Key("cli.param.pullreqs.reporting.mode")
    public String getPullRequestReportingMode();

    /**
     * The comma separator is stated explicitly, and Owner collects the split values into a Set, so
     * duplicate entries are dropped.
     */
    @Separator(",")
    @Key("cli.param.scanners.enabled")
    @DefaultValue("")
    public Set<String> getEnabledScanners();

    @DefaultValue("false")
    @Key("cli.param.process.dlls")
    public boolean doesProcessDlls();
    
    @DefaultValue("false")
    @Key("cli.param.ignore.exclusions")
    public boolean doesIgnoreExclusions();
    
    /**
     * With no default, this returns null unless an exclusions file path is configured.
     */
    @Key("cli.param.external.exclusions")
    public File getExternalExclusions();
    
    @Separator(",")
    @Key("cli.param.excluded.roots")
    @DefaultValue("")
    public Set<String> getExcludeRoots();
    
    @DefaultValue("false")
    @Key("cli.param.report.tree.included")
    public boolean isReportTreeIncluded();

    /**
     * These processing switches default to false and change only when their keys are set to true.
     */
    @DefaultValue("false")
    @Key("cli.param.process.nodemodules")
    public boolean doesProcessNodemodules();

    @DefaultValue("false")
    @Key("cli.param.process.unity.plugins")
    public boolean doesProcessUnityPlugins();

}
