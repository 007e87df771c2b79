/*
 * Parses the text layout of a cpanfile snapshot with a four-state machine. After the DISTRIBUTIONS
 * header, a line at entry indent declares a distribution, which becomes a child of a fake root.
 * The entry's other fields are skipped until "requirements:". The following equally indented "Name
 * version" lines become children of that distribution. Dependencies are shared by name through a
 * map, so a module seen several times is one node whose version rises to the newest seen.
 * CircularDependencyKiller then runs over the finished tree.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.servers.dependency.CircularDependencyKiller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses cpansnapshot files
 */
public class CpansnapshotParser implements PerlManifestParser {

  private static final Logger log = LoggerFactory.getLogger(CpansnapshotParser.class);

  /**
   * noop skips lines until the header. entry_start treats the line as a declaration, and
   * waiting_requirements skips fields until "requirements:". parsing_requirements reads name and
   * version pairs.
   */
  private static enum ParsingStatus {
    noop, entry_start, waiting_requirements, parsing_requirements
  }

  private final PerlConfig config;


  /**
   * Set only after a successful parse; stays null otherwise.
   */
  private File originalManifest;

  public CpansnapshotParser(PerlConfig config) {
    this.config = config;
  }

  @Override
  public MetaInfo parse(File folder) {
    File snapFile = cpansnapshot(folder);
    if (!snapFile.exists()) {
      return null;
    }
    BareDependency root = BareDependency.createFakeRoot(new HashSet<BareDependency>());
    try (BufferedReader reader = new BufferedReader(new FileReader(snapFile))) {
      parseContents(reader, root);

    } catch (Exception e) {
      log.warn("Unexpected exception parsing cpan snapshot in folder " + folder, e);
      return null;
    }

    CircularDependencyKiller.apply(root);

    this.originalManifest = cpansnapshot(folder);
    MetaInfo info = new MetaInfo(root, Collections.emptySet(), false);
    return info;
  }

  @Override
  public File originalManifest() {
    return this.originalManifest;
  }

  private Map<String, BareDependency> parseContents(BufferedReader reader, BareDependency root) throws IOException {
    Map<String, BareDependency> nameToDependencies = new HashMap<>();
    ParsingStatus status = ParsingStatus.noop;
    BareDependency current = null;
    int lineno = 0;
    int misses = 0;
    int entryIndent = 0, requirementsIndent = 0;
    String line = null;
    // A non-null line at the top of the loop means a state change asked for the same line to be
    // handled again under the new state. Only reading a fresh line resets misses.
    while (true) {
      if (line == null) {
        misses = 0;
        ++lineno;
        line = reader.readLine();
        if (line == null)
          break;
      } else {
        // Stops after more than 100 reprocessings of one line, returning whatever was parsed so
        // far.
        if (misses++ > 100) {
          log.warn("Detected infinite loop in parsing the file at line " + lineno + " - aborting");
          break;
        }
      }
      int indent = computeIndent(line);
      switch (status) {
      case noop:
        if ("DISTRIBUTIONS".equals(line.trim())) {
          status = ParsingStatus.entry_start;
        }
        line = null;
        continue;
      case entry_start:
        current = parseBareDependencyFromDeclaration(nameToDependencies, line);
        root.addDependency(current);
        entryIndent = indent;
        status = ParsingStatus.waiting_requirements;
        line = null;
        continue;
      case waiting_requirements:
        // Returning to entry indent before "requirements:" means the next distribution has
        // started. The line is kept rather than nulled so entry_start parses it.
        if (indent == entryIndent) {
          // no requirements!
          log.warn("No requirements detected for dependency {}", current);
          status = ParsingStatus.entry_start;
          continue;
        }
        if ("requirements:".equals(line.trim())) {
          status = ParsingStatus.parsing_requirements;
        }
        line = null;
        continue;
      case parsing_requirements:
        // a line on a different indent level ends the requirements and is parsed as a new entry
        if (requirementsIndent == 0) {
          requirementsIndent = indent;
        } else if (requirementsIndent != indent) {
          status = ParsingStatus.entry_start;
          continue;
        }
        BareDependency child = parseBareDependencyFromRequirement(nameToDependencies, line);
        if (child != null) {
          current.addDependency(child);
        }
        line = null;
        continue;
      }
    }
    return nameToDependencies;
  }

  private BareDependency parseBareDependencyFromRequirement(Map<String, BareDependency> nameToDependencies,
      String line) {
    // Example: "    Moose 2.0" gives Moose with 2.0; a "0" version becomes null, and lines without
    // exactly two tokens are logged and skipped.
    String[] parts = line.trim().split("\\s+");
    if (parts.length != 2) {
      log.warn("Cannot parse line {}", line);
      return null;
    }
    String name = parts[0];
    String version = "0".equals(parts[1]) ? null : parts[1];
    BareDependency bare = new BareDependency(name, version, BareDependency.Scope.compile);
    return createOrUpdateDependency(nameToDependencies, bare);
  }

  private BareDependency parseBareDependencyFromDeclaration(Map<String, BareDependency> nameToDependencies,
      String line) {

    String text = line.trim();

    // Perhaps we can extract them like in CPAN file?
    BareDependency bare = CpanParser.parseDependencyFromDeclaredName(text);

    if (bare == null) {
      String name = text;
      // Happy path for simple names: can be converted as module
      name = toModuleName(name);
      // Version is undefined: dependency should always come from a requirements line
      bare = new BareDependency(name, null, BareDependency.Scope.compile);
    }

    return createOrUpdateDependency(nameToDependencies, bare);
  }

  private BareDependency createOrUpdateDependency(Map<String, BareDependency> nameToDependencies,
      BareDependency proposal) {
    // The first occurrence of a name is stored, and later ones return that stored object, raising
    // its version when the proposal is newer. A module required by several distributions is
    // therefore one shared node.
    BareDependency result = proposal;
    BareDependency curr = nameToDependencies.get(proposal.name());
    if (curr != null) {
      String selectedVersion = selectNewestVersion(curr.version(), proposal.version());
      if (!Objects.equals(selectedVersion, curr.version())) {
        log.debug("Updated required dependency {} from version {} to version {}", proposal.name(), curr.version(),
            selectedVersion);
        curr.updateVersion(selectedVersion);
      }
      result = curr;
    } else {
      nameToDependencies.put(proposal.name(), proposal);
      result = proposal;
      log.debug("Created required dependency {}", proposal);
    }
    return result;
  }

  public static String selectNewestVersion(String v1, String v2) {
    int res = VersionNumberComparator.DEFAULT.compare(v1, v2);
    // Returns v1 only when it compares strictly greater; on a tie v2 is returned.
    return res > 0 ? v1 : v2;
  }

  private int computeIndent(String line) {
    // Counts leading whitespace characters, with a tab counting as one, like a space.
    int c = 0;
    while (line.length() > c && Character.isWhitespace(line.charAt(c)))
      c++;
    return c;
  }

  public File cpansnapshot(File folder) {
    return new File(folder, config.perlCpansnapshot());
  }

  public boolean supports(File folder) {
    return cpansnapshot(folder).exists();
  }

  /**
   * E.g. "Foo-Bar" becomes "Foo::Bar"; toDeclaredName does the reverse.
   */
  public static final String toModuleName(String name) {
    return name.replaceAll("-", "::");
  }

  public static final String toDeclaredName(String name) {
    return name.replaceAll("::", "-");
  }

}
