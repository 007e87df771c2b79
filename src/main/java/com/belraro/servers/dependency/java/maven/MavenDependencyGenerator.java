/*
 * Produces the dependency list of a Maven project. It runs Maven into a temporary DOT file, parses
 * it, and keeps the root-scoped entries. When configured to include everything, it merges in
 * direct dependencies read straight from the pom.xml files. If that mode is on and the Maven run
 * fails, it falls back to those pom-derived dependencies alone as a partial result. The last
 * result is kept for getDependencies after circular links are removed. Being a prototype marked
 * not thread-safe, each scan uses its own instance.
 */
package com.belraro.servers.dependency.java.maven;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.io.FileFinder;
import com.belraro.common.io.FileSource;
import com.belraro.common.tools.maven.PomScanner;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.CircularDependencyKiller;
import com.belraro.servers.dependency.DependencyGenerator;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.ScanResult;
import com.belraro.servers.dependency.java.DotDependencyParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@NotThreadSafe
@Scope("prototype")
public class MavenDependencyGenerator extends AbstractDependencyGenerator {

  private static final Logger log = LoggerFactory.getLogger(MavenDependencyGenerator.class);

  private final Reporter reporter;
  private final MavenRunner maven;
  private final DotDependencyParser parser;
  private final EnumSet<MavenRunner.Step> mode;

  /**
   * Null until run completes; holds the dependencies of the last run.
   */
  private Collection<BareDependency> dependencies;

  public MavenDependencyGenerator(
          MavenRunner maven,
          DotDependencyParser parser,
          Reporter reporter,
          EnumSet<MavenRunner.Step> mode) {
    super();
    this.maven = maven;
    this.parser = parser;
    this.reporter = reporter;
    this.mode = mode;
  }

  @Override
  public Result run(File folder) throws IOException {
    if (includeAllDependencies()) log.info("Generation will include all dependencies");
    ScanResult result = generateAndParseDependencies(folder);
    // The fallback applies only in include-all mode; otherwise a failed Maven run is returned as
    // it is.
    if (!result.success() && includeAllDependencies()) {
      result = generateDirectDependenciesOnly(folder);
    }
    dependencies = result.getDependencies();
    // Circular links are removed from the shared collection before it is exposed through
    // getDependencies.
    CircularDependencyKiller.apply(dependencies);
    return result.toBare();
  }

  private ScanResult generateDirectDependenciesOnly(File folder) throws IOException {
    Set<BareDependency> directDependencies = collectDirectDependencies(folder);
    String pomPath = DependencyGenerator.asRelativeForFile(folder, new File(folder, "pom.xml"));
    DependencyGenerator.updateAllLocations(directDependencies, Collections.singleton(pomPath));
    // The result is partial: it carries the pom-derived dependencies and a compile failure
    // message.
    return ScanResult.asPartial("Could not compile project.", directDependencies);
  }

  private ScanResult generateAndParseDependencies(File folder)
      throws IOException, FileNotFoundException {
    // A fresh temporary file per run; the finally block deletes it whether Maven or parsing
    // succeeds, fails or throws.
    File output = File.createTempFile("belraro-dp", ".dot");
    ScanResult result;
    try {
      Result res = generateDependencies(folder, output, mode);
      if (res.success()) {
        parser.process(output);
        // Only entries with root scope are kept; they carry their trees below them.
        Set<BareDependency> depes = parser.dependencies(BareDependency.Scope.root);
        if (includeAllDependencies()) {
          log.info("Adding other dependencies as per configuration");
          depes = addDirectDependencies(folder, depes);
        }
        String pomPath = DependencyGenerator.asRelativeForFile(folder, new File(folder, "pom.xml"));
        DependencyGenerator.updateAllLocations(depes, Collections.singleton(pomPath));
        result = new ScanResult(res, depes);
      } else result = new ScanResult(res);
    } finally {
      output.delete();
    }
    log.debug("Result: {}", result);
    return result;
  }

  private Set<BareDependency> addDirectDependencies(File folder, Set<BareDependency> depes)
      throws IOException {
    // Only the set is new. The roots in it are the same objects the parser returned, so the
    // addDependency calls below change them in place.
    Set<BareDependency> clone = new HashSet<>(depes);
    Map<String, BareDependency> nameToDependency = createNameToDependencyMap(clone);
    // Roots are matched by name. For a matched root, each pom-declared child missing by name is
    // added. For example, tree root A with children {x}, whose pom declares {x, y}, gains y. An
    // unmatched root is added only when it has children.
    for (BareDependency directTreeRoot : getDirectDependencyTree(folder)) {
      if (nameToDependency.containsKey(directTreeRoot.name())) {
        BareDependency fullTreeRoot = nameToDependency.get(directTreeRoot.name());
        Set<String> children = asKeyList(fullTreeRoot.dependencies());
        for (BareDependency maybeMissing : directTreeRoot.dependencies()) {
          if (!children.contains(maybeMissing.name())) {
            log.warn("Added missing direct dependency {}", maybeMissing);
            fullTreeRoot.addDependency(maybeMissing);
          }
        }
      } else if (!directTreeRoot.dependencies().isEmpty()) {
        clone.add(directTreeRoot);
        log.warn("Added missing direct root {}", directTreeRoot);
      }
    }
    return clone;
  }

  private Set<BareDependency> collectDirectDependencies(File folder) throws IOException {
    Set<BareDependency> directDependencies = getDirectDependencyTree(folder);
    dependencies = directDependencies;
    return directDependencies;
  }

  private Map<String, BareDependency> createNameToDependencyMap(Set<BareDependency> roots) {
    Map<String, BareDependency> results = new HashMap<>();
    for (BareDependency root : roots) {
      results.put(root.name(), root);
    }
    return results;
  }

  private Set<String> asKeyList(Collection<BareDependency> dependencies) {
    Set<String> results = new HashSet<>();
    for (BareDependency dep : dependencies) {
      results.add(dep.name());
    }
    return results;
  }

  /**
   * If the top-level pom yields no tree, the result is empty even when module poms exist.
   * Otherwise every folder the finder reports as holding a pom.xml adds its own root, and folders
   * whose pom yields nothing are skipped.
   */
  private Set<BareDependency> getDirectDependencyTree(File root) throws IOException {
    Set<BareDependency> tree = new HashSet<>();
    PomScanner scanner = new PomScanner();
    BareDependency rootDep =
        scanner.extractDirectDependencyTree(getContext(scanner, pomFile(root)));
    if (rootDep == null) {
      return Collections.emptySet();
    }
    rootDep.updateScope(BareDependency.Scope.root);
    tree.add(rootDep);
    for (File folder : findValidFolders(root)) {
      BareDependency dep =
          scanner.extractDirectDependencyTree(getContext(scanner, pomFile(folder)));
      if (dep != null) {
        dep.updateScope(BareDependency.Scope.root);
        tree.add(dep);
      }
    }
    return tree;
  }

  private PomScanner.Context getContext(PomScanner scanner, File pomFile) throws IOException {
    return scanner.start(new FileSource(pomFile));
  }

  private File pomFile(File folder) {
    return new File(folder, "pom.xml");
  }

  private List<File> findValidFolders(File root) {
    FileFinder finder = new FileFinder(file -> supports(file));
    List<File> folders = finder.search(root);
    log.debug("Found {} files: {}", folders.size(), folders);
    return folders;
  }

  @Override
  public Collection<BareDependency> getDependencies() {
    return dependencies;
  }

  @Override
  public BuildTool tool(File folder) {
    return maven;
  }

  @Override
  public boolean canProcess(File folder) {
    return supports(folder);
  }

  @Override
  public Language language() {
    return Language.java;
  }

  public static boolean supports(File folder) {
    return new File(folder, "pom.xml").exists();
  }

  private Result generateDependencies(
      File inputFolder, File outputFile, EnumSet<MavenRunner.Step> mode) throws IOException {
    Result result = null;
    log.info("Generating dependencies using maven on file {}...", outputFile);
    result = maven.generateDependencies(inputFolder, outputFile, reporter, mode);
    // Progress is reported once Maven returns, whatever its result.
    reporter.onProgress("dependencies generated");
    return result;
  }

  private boolean includeAllDependencies() {
    return maven.config().mavenIncludeAllDependencies();
  }
}
