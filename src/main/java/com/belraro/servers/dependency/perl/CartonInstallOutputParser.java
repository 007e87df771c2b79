package com.belraro.servers.dependency.perl;

import com.belraro.common.concepts.bare.BareDependency;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CartonInstallOutputParser {

  private static final Logger log = LoggerFactory.getLogger(CartonInstallOutputParser.class);

  public CartonInstallOutputParser() {
  }

  /**
   * Parses a typical line of the carton output and extracts a dependency if one is
   * found.
   * 
   * @param line
   * @return A dependency if present on the line or null otherwise
   */
  public BareDependency parse(String line) {
    log.debug("Parsing from line {}", line);
    return parseDependencyFromOutputLine(line);
  }

  /**
   * Parses a dependency from a line of the output
   */
  private BareDependency parseDependencyFromOutputLine(String line) {
    // A trailing period is dropped so that "Foo-Bar-1.23." still yields version "1.23".
    line = line.trim().replaceFirst("\\.$", "");
    Set<String> declaredNames = toDeclaredNames(line);
    log.debug("Parsing dependency from declared names {}", declaredNames);
    BareDependency dep = null;
    // The first declared name that parses wins. HashSet order does not follow the token order on
    // the line.
    for (String declaredName : declaredNames) {
      dep = CpanParser.parseDependencyFromDeclaredName(declaredName);
      if (dep != null)
        break;
    }
    log.debug("Obtained {}", dep);
    return dep;
  }

  /**
   * Given a string representing the 'logical line' of the output of carton, it
   * returns a set of potential <i>declared names</i> (see {@link CpanParser}) for
   * the representation of a Perl dependency
   */
  private Set<String> toDeclaredNames(String line) {
    String[] parts = line.split("\\s");
    Set<String> declaredNames = new HashSet<String>();
    for (int i = 0; i < parts.length; i++) {
      if (isModuleDeclaredNameLikely(parts[i]))
        declaredNames.add(parts[i]);
    }
    return declaredNames;
  }

  /**
   * A token is kept when splitting on dashes gives two or more parts. "Foo-Bar-1.0" is kept, but
   * "install" and "Foo-" are not, because split drops trailing empty strings.
   */
  private boolean isModuleDeclaredNameLikely(String text) {
    return text.split("-").length > 1;
  }

}
