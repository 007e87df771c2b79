/*
 * Reads a third-party manifest line by line and turns each "name/version" line that directly
 * follows a "[dependencies]" marker line into a single-line dependency location. parse opens a
 * LineScanner on the source's stream inside try-with-resources and turns IO failures into
 * ManifestParseException. After a marker, collection stops at the first line that does not match
 * the declaration pattern.
 */
package com.belraro.metadata.manifests.belraro.thirdparty.parsers;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.ManifestParseException;
import com.belraro.metadata.manifests.general.LineScanner;
import com.belraro.metadata.manifests.belraro.thirdparty.ADependencyLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdpartyManifestParser {

  private static final Logger LOGGER = LoggerFactory.getLogger(ThirdpartyManifestParser.class);

  /**
   * Both groups are greedy, so the split falls at the last slash: "a/b/1.0" gives name "a/b" and
   * version "1.0"; a line with no slash, or with nothing before or after it, does not match.
   */
  private static final Pattern DEPENDENCY_DECLARATION = Pattern.compile("(.+)\\/(.+)");
  private static final Pattern DEPENDENCY_BLOCK_MARKER = Pattern.compile("\\[dependencies\\]");

  public List<ADependencyLocation> parse(FileSource fileSource) throws ManifestParseException {
    List<ADependencyLocation> results = new ArrayList<>();
    try (LineScanner scanner = new LineScanner(fileSource.getInputStream())) {
      LOGGER.debug("Collecting dependencies info from third party manifest file {}", fileSource);
      while (scanner.hasNextLine()) {
        if (scanner.findInLine(DEPENDENCY_BLOCK_MARKER) != null) {
          // Moves past the marker line so the inner loop starts on the first line that may hold a
          // declaration.
          scanner.nextLine();
          while (scanner.hasNextLine() && scanner.findInLine(DEPENDENCY_DECLARATION) != null) {
            List<String> groups = scanner.getCapturedGroups();
            String name = groups.get(0);
            String version = groups.get(1);
            int currLine = scanner.getCurrentLineNumber();
            // A declaration takes one line, so the same number is both its start and end line.
            ADependencyLocation dep = new ADependencyLocation(name, version, currLine, currLine);
            results.add(dep);
            LOGGER.debug("- @ line {} collected dependency {}", currLine, dep);
            scanner.nextLine();
          }
        }
        scanner.nextLine();
      }
    } catch (IOException e) {
      throw new ManifestParseException(
          "IO issue encountered while parsing thrid-party-dependency file " + fileSource, e);
    }
    LOGGER.debug("Collected {} dependencies from third-party-dependency file {}", results.size(),
        fileSource);
    return results;
  }

}
