/*
 * Reads a cpanfile line by line and turns each requires statement into a compile-scope dependency
 * under a fake root. A line is tried first with the versioned pattern and then with the
 * unversioned one, and any other line is ignored. The file path is remembered only after a read
 * without errors.
 */
package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.bare.BareDependency;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses cpanfile files.
 *
 * <p>The cpanfile typically looks like this:
 * <code>
 * # Comments are stripped
 *
 *  requires 'Module::Name',                '0';
 *  requires 'Authen::TacacsPlus',          '0.28';
 *  requires 'Baz::Bar::Boo',               '0.4';
 *  requires 'Quux',                        '1.0.2';
 *  requires 'Returns::Okay',               '1.0.1';
 * </code>
 * </p>
 */
public class CpanfileParser implements PerlManifestParser {

  private static final Logger log = LoggerFactory.getLogger(CartonRunner.class);

  /**
   * Example: requires 'Quux', '1.0.2'; gives name Quux and version 1.0.2. Single or double quotes
   * are accepted, and either a comma or => separates the two values. The semicolon must follow the
   * closing quote directly.
   */
  private static final Pattern REQUIRES_VERSION_PATTERN = Pattern
      .compile("^\\s*requires\\s+['\"](.*)['\"]\\s*(,|=>)\\s*['\"](.*?)['\"];");

  /**
   * Example: requires 'Foo::Bar'; gives Foo::Bar with a null version.
   */
  private static final Pattern REQUIRES_NOVERSION_PATTERN = Pattern.compile("^\\s*requires\\s+['\"](.*?)['\"];");

  private File originalManifest;

  private PerlConfig config;

  public CpanfileParser(PerlConfig config) {
    this.config = config;
  }

  @Override
  public MetaInfo parse(File folder) {
    if (!this.supports(folder)) {
      return null;
    }
    Set<BareDependency> dependencies = new HashSet<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(this.cpanfile(folder)))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher matcher = REQUIRES_VERSION_PATTERN.matcher(line);
        // The ^\s* anchor means only lines beginning with requires match, so commented-out lines
        // starting with # are skipped.
        if (matcher.find()) {
          String name = matcher.group(1);
          String version = matcher.group(3);
          // Hyphenated names such as "Foo-Bar" are stored as "Foo::Bar".
          name = CpansnapshotParser.toModuleName(name);
          dependencies.add(new BareDependency(name, version, BareDependency.Scope.compile));
        } else {
          matcher = REQUIRES_NOVERSION_PATTERN.matcher(line);
          if (matcher.find()) {
            String name = matcher.group(1);
            name = CpansnapshotParser.toModuleName(name);
            dependencies.add(new BareDependency(name, null, BareDependency.Scope.compile));
          }
        }
      }
    } catch (Exception e) {
      // Any read or parse error returns null and leaves the previously recorded manifest
      // unchanged.
      log.warn("Unexpected exception parsing cpan file in folder " + folder, e);
      return null;
    }
    this.originalManifest = this.cpanfile(folder);
    BareDependency root = BareDependency.createFakeRoot(dependencies);
    MetaInfo meta = new MetaInfo(root, Collections.emptySet());

    return meta;
  }

  @Override
  public File originalManifest() {
    return this.originalManifest;
  }

  private File cpanfile(File folder) {
    return new File(folder, config.perlCpanfile());
  }

  public boolean supports(File folder) {
    return cpanfile(folder).exists();
  }

}
