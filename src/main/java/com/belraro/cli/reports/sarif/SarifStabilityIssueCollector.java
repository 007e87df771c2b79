/*
 * Turns stability reports into SARIF results and rule descriptions for outdated packages. Both
 * public methods walk every advice in every report with the same filter. A result and its rule
 * therefore share an id built from the package name and version. Severity is note when a major
 * release exists and warning when only a minor or patch release does.
 */
package com.belraro.cli.reports.sarif;

import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SarifStabilityIssueCollector {

  public List<SarifReport.Result> getIssues(List<BareStabilitySingleReport> reports) {
    List<SarifReport.Result> results = new ArrayList<>();

    for (BareStabilitySingleReport stabilityEntry : reports) {
      for (BareStabilityAdvice versionInfo : stabilityEntry.versions) {
        // An advice is kept only if some newer release is known and it has no exclusions, so an
        // outdated package with any exclusion produces nothing.
        if (isNewVersionAvailable(versionInfo) && versionInfo.exclusions.isEmpty()) {
          results.add(resultFrom(versionInfo));
        }
      }
    }

    return results;
  }

  public List<SarifReport.RuleDescription> getRules(List<BareStabilitySingleReport> reports) {
    List<SarifReport.RuleDescription> rules = new ArrayList<>();

    for (BareStabilitySingleReport stabilityEntry : reports) {
      for (BareStabilityAdvice versionInfo : stabilityEntry.versions) {
        if (isNewVersionAvailable(versionInfo) && versionInfo.exclusions.isEmpty()) {
          rules.add(toRuleDescription(versionInfo));
        }
      }
    }

    return rules;
  }

  private boolean isNewVersionAvailable(BareStabilityAdvice advice) {
    return advice.latestMajor != null || advice.latestMinor != null || advice.latestPatch != null;
  }

  private SarifReport.Result resultFrom(BareStabilityAdvice advice) {
    // The artifact location is the "name-version" text, not a file path.
    SarifReport.Location location = new SarifReport.Location(new SarifReport.ArtifactLocation(advice.name + "-" + advice.version, null), null);
    return new SarifReport.Result(getRuleId(advice),
        getLevelOfSeverity(advice),
        "[stability] " + advice.name + "-" + advice.version + " is outdated",
        Arrays.asList(location), null);
  }

  private SarifReport.Level getLevelOfSeverity(BareStabilityAdvice advice) {
    // A major release takes precedence: an advice with both a major and a patch release gets note,
    // not warning.
    if (advice.latestMajor != null) {
      return SarifReport.Level.note;
    } else {
      if (advice.latestMinor != null || advice.latestPatch != null) {
        return SarifReport.Level.warning;
      } else {
        return SarifReport.Level.none;
      }
    }
  }

  private SarifReport.RuleDescription toRuleDescription(BareStabilityAdvice advice) {
    // Patch, minor and major lines are appended in that order, each on its own line and only when
    // set.
    StringBuilder updateMessage = new StringBuilder("The package " + advice.name + "-" + advice.version + " is outdated.");

    if (advice.latestPatch != null) {
      updateMessage.append("\nA new patch release " + advice.latestPatch + " is available.");
    }

    if (advice.latestMinor != null) {
      updateMessage.append("\nA new minor release " + advice.latestMinor + " is available.");
    }

    if (advice.latestMajor != null) {
      updateMessage.append("\nA new major release " + advice.latestMajor + " is available.");
    }

    return new SarifReport.RuleDescription(getRuleId(advice),
        "[stability] " + advice.name + "-" + advice.version + " is outdated",
        null,
        updateMessage.toString(),
        new SarifReport.SecurityProperties(null, Arrays.asList("stability")));
  }

  private String getRuleId(BareStabilityAdvice advice) {
    // For name "lib" and version "1.2" this yields "update lib-1.2". Two advices with the same
    // name and version give the same id.
    return String.format("update %s-%s", advice.name, advice.version);
  }
}
