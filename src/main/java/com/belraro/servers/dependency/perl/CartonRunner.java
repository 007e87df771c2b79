/*
 * Drives the carton command-line tool as a Perl build tool. generateSnapshot runs carton install
 * in a project folder. Every stdout and stderr line goes through a gobbler that tries to parse a
 * dependency from it and adds any hit to installedDependencies. It then checks both the exit code
 * and the existence of the configured snapshot file. getVersion runs carton with --version and
 * caches the first successful answer. main takes the folder from the first argument, checks the
 * version, then generates a snapshot and prints the result.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.BuildTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CartonRunner implements BuildTool {

  public final static String NAME = "carton";

  private static final Logger log = LoggerFactory.getLogger(CartonRunner.class);

  /**
   * Finds the first dotted number with at least two components, e.g. "carton v1.0.34" yields
   * "1.0.34", while a lone "5" does not match.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(\\.\\d+)+)");

  private final OS os;
  private final Shell shell;
  private final PerlConfig config;
  private final CartonInstallOutputParser outputParser;

  /**
   * Accumulates across every generateSnapshot call and is never cleared; the getter hands out this
   * same set.
   */
  private Set<BareDependency> installedDependencies = new HashSet<>();

  /**
   * Stays null after a failed lookup, so the next getVersion call runs the command again.
   */
  private String version = null;

  public CartonRunner(PerlConfig config, Shell shell) {
    this(config, OS.get(), shell);
  }

  protected CartonRunner(PerlConfig config, OS os, Shell shell) {
    this.config = config;
    this.os = os;
    this.shell = shell;
    this.outputParser = new CartonInstallOutputParser();
  }

  public PerlConfig config() {
    return config;
  }

  /**
   * Generate a Perl snapshot
   * 
   * @param folder The folder containing Perl files
   */
  public Result generateSnapshot(File folder) throws IOException {
    // Fails with FileNotFoundException before any process is launched.
    ensureFolderAccessible(folder);
    // NO_GOBBLER is only the extra consumer; options wraps it in the gobbler that collects
    // dependencies. waitFor blocks until carton exits.
    int code = shell.exec(new String[] { config.perlCartonBinary(), "install" }, options(folder, Shell.NO_GOBBLER))
        .waitFor();
    log.debug("generateSnapshot exit code: {}", code);
    if (code != 0)
      return BareResult.asFailure("Carton install failed - exit code: " + code);
    // A zero exit code is not enough; the snapshot file named in the config must also exist in the
    // folder.
    File snapshotFile = new File(folder, config.perlCpansnapshot());
    if (!snapshotFile.exists()) {
      return BareResult.asFailure("Cpanfile snapshot was not generated: " + snapshotFile);
    }
    return BareResult.asSuccess();
  }

  public Set<BareDependency> getInstalledDependencies() {
    return installedDependencies;
  }

  private void ensureFolderAccessible(File folder) throws FileNotFoundException {
    // Accepts a readable path that is not a regular file; a nonexistent path fails canRead and
    // throws.
    if (folder.canRead() && !folder.isFile())
      return;
    throw new FileNotFoundException("Cannot read from folder " + folder);
  }

  @Override
  public String getVersion() {
    if (version == null) {
      version = doGetVersion();
    }
    return version;
  }

  private String doGetVersion() {
    // The anonymous gobbler can only capture effectively final locals, so the version goes into a
    // mutable holder; if several lines match, the last one wins.
    AtomicReference<String> version = new AtomicReference<>();
    Shell.Options options = basicOptions().withOutputGobbler(new LineGobbler() {

      @Override
      public void process(String type, String line) {
        log.info(line);
        Matcher m = VERSION_PATTERN.matcher(line);
        if (m.find()) {
          version.set(m.group(1));
        }
      }
    }).withErrorGobbler(Shell.DEBUG_GOBBLER);

    String[] commands = new String[] { config.perlCartonBinary(), "--version" };
    String result = null;
    try {
      // A version is returned only when carton exits with 0 and some output line matched; an
      // IOException also yields null.
      if (0 == shell.exec(commands, options).waitFor()) {
        if (version.get() != null) {
          result = version.get();
          log.info("Carton version found: {}", result);
        }
      }
    } catch (IOException e) {
      log.debug("Unexpected exception: ", e);
    }
    return result;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Language getLanguage() {
    return Language.perl;
  }

  private Shell.Options options(File folder, LineGobbler other) {
    // The same gobbler is installed for both streams, so dependencies printed on either stdout or
    // stderr are collected.
    LineGobbler gobbler = new LineGobbler() {

      @Override
      public void process(String type, String line) {
        log.debug("carton> \"{}\"", line);
        collectInstalledDependency(line);
        other.process(type, line);
      }

      private void collectInstalledDependency(String line) {
        BareDependency dep = outputParser.parse(line);
        if (dep != null) {
          installedDependencies.add(dep);
        }
      }

    };

    return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
  }

  private Shell.Options basicOptions() {
    // The child process receives the environment reported by os.
    Map<String, String> env = os.getenv();
    return new Shell.Options().withEnvironmentVariables(env);
  }

  public static void main(String[] args) throws Exception {
    PerlConfig config = ConfigFactory.create(PerlConfig.class);
    CartonRunner tool = new CartonRunner(config, new Shell());

    if (tool.getVersion() == null) {
      System.err.println("Cannot find carton tool");
      System.exit(-1);
    } else {
      System.err.println("Carton version: [" + tool.getVersion() + "]");
    }

    if (args.length == 0) {
      System.err.println("Please specify a folder!");
      System.exit(-1);
    }

    File folder = new File(args[0]);

    Result result = tool.generateSnapshot(folder);

    System.out.println(result);

  }

}
