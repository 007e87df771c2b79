/*
 * Turns the JSON analysis results of a build into a verdict against minimum security, stability
 * and licensing scores. The Build-based constructors pull the results, uuid, branch and name from
 * the build and delegate, and all paths end in the last constructor. That constructor reads the
 * scores and flags, lists each failing score, builds a bit-flag exit code, and decides validity
 * and the report URL. outcome() then maps validity and exit code to PASS, FAIL or UNDECLARED,
 * carrying the thresholds along. Every field is final and set once there.
 */
package com.belraro.cli.builds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.BareOutcome;
import com.belraro.common.concepts.BareOutcomeDetailed;
import com.belraro.common.functions.GsonFunctions;

import java.util.ArrayList;
import java.util.List;

public class BelraroAnalysisResult {

    public final String projectUuid;
    public final String projectBranch;
    
    public final Number securityScore;
    public final Number stabilityScore;
    public final Number licensingScore;

    public final int exitcode;
    public final List<String> failures;
    
    public final String timestamp;
    public final JsonObject json;
    public final String url;
    public final String name;
    public final boolean valid;

    public final int minStabilityScore;
    public final int minLicensingScore;
    public final int minSecurityScore;
    public final boolean contained;
    public final boolean unprobed;
    

    public BelraroAnalysisResult(Build build, String belraroBaseUrl, int minimumSecurityScore, int minimumStabilityScore, int minimumLicensingScore ) {
        this(build.getJsonResults(), 
             build.getProjectUuid(), 
             build.getProjectBranch(),
             belraroBaseUrl, 
             minimumSecurityScore, 
             minimumStabilityScore, 
             minimumLicensingScore,
             build.getProjectName());
    }

    public BelraroAnalysisResult(Build build, String belraroBaseUrl, int minimumSecurityScore, int minimumStabilityScore, int minimumLicensingScore, boolean publik ) {
        this(build.getJsonResults(), 
             build.getProjectUuid(), 
             build.getProjectBranch(),
             belraroBaseUrl, 
             minimumSecurityScore, 
             minimumStabilityScore, 
             minimumLicensingScore,
             build.getProjectName(),
             publik);
    }

    /**
     * Passes publik as false, as does the Build constructor without it, so a valid non-contained
     * result gets the URL ending in "&mode=eli".
     */
    public BelraroAnalysisResult(JsonObject json, String projectUuid, String projectBranch, String belraroBaseUrl, int minimumSecurityScore, int minimumStabilityScore, int minimumLicensingScore, String projectName ) {
        this(json, projectUuid, projectBranch, belraroBaseUrl, minimumSecurityScore, minimumStabilityScore, minimumLicensingScore, projectName, false);
    }


    public BelraroAnalysisResult(JsonObject json, String projectUuid, String projectBranch, String belraroBaseUrl, int minimumSecurityScore, int minimumStabilityScore, int minimumLicensingScore, String projectName, boolean publik) {
        this.projectUuid = projectUuid;
        this.projectBranch = projectBranch;
        this.json = json;

        this.timestamp = GsonFunctions.asString(json.get("timestamp"));
        // asNumber truncates each score to an int; a missing or non-numeric value becomes null,
        // which the checks below treat differently for each score.
        this.securityScore = asNumber(json.get("security"), null);
        this.stabilityScore = asNumber(json.get("stability"), null);
        this.licensingScore = asNumber(json.get("licensing"), null);
        this.unprobed = GsonFunctions.asBoolean(json.get("unprobed"), false);
        this.contained = GsonFunctions.asBoolean(json.get("contained"), false);

        // analyse all minimums
        int code = 0;
        List<String> fails = new ArrayList<>();
        // Each failing score adds its name and one bit: security 1, stability 2, licensing 4.
        // Example: not contained, security 40 against a minimum of 50, stability missing and
        // licensing 20 against 30 gives failures [security, stability, licensing] and code 7. A
        // missing security or stability score fails, but a missing licensing score does not.
        if (securityScore == null || (securityScore.intValue() < minimumSecurityScore)) {
            fails.add("security");
            code = code | 1;
        }
        // A contained result is checked on security only.
        if (!contained) {
            if (stabilityScore == null || (stabilityScore.intValue() < minimumStabilityScore)) {
                fails.add("stability");
                code = code | 2;
            }
            if (licensingScore != null && (licensingScore.intValue() < minimumLicensingScore)) {
                fails.add("licensing");
                code = code | 4;
            }
        }
        this.failures = fails;
        
        // A non-contained result is valid only with both security and stability present, and the
        // project uuid is appended straight to the base URL with no separator. A contained result
        // never gets a URL and is valid whenever security is present.
        if (!contained) {
            if (securityScore != null && stabilityScore != null) {
                if (publik)
                    url = belraroBaseUrl + projectUuid + "&branch=" + projectBranch;
                else
                    url = belraroBaseUrl + projectUuid + "&branch=" + projectBranch + "&mode=eli"; 
                valid = true;
            } else {
                url = null;
                valid = false;
            }
        } else {
            url = null;
            valid = securityScore != null;
        }

        this.name = projectName;
        
        // Failures are still listed for an unprobed project, but its exit code is 0, so outcome()
        // reports PASS when the result is valid.
        this.exitcode = this.unprobed ? 0 : code; // disable exit code in the case of unprobed projects
        this.minSecurityScore = minimumSecurityScore;
        this.minStabilityScore = minimumStabilityScore;        
        this.minLicensingScore = minimumLicensingScore;
    }    
    
    /**
     * A valid result with exit code 0 gives PASS, and a valid result with any failure bit gives
     * FAIL. An invalid result gives UNDECLARED whatever its failures.
     */
    public BareOutcomeDetailed outcome() {
        if (valid)
            return (exitcode == 0) ? withTresholds(BareOutcome.PASS) : withTresholds(BareOutcome.FAIL);
        else
            return withTresholds(BareOutcome.UNDECLARED);
    }
    
    private BareOutcomeDetailed withTresholds(BareOutcome outcome) {
        return new BareOutcomeDetailed(outcome, minSecurityScore, minStabilityScore, minLicensingScore);
    }

    /**
     * Any exception, such as one for a missing key (null element) or a value that is not a number,
     * yields defval; a fractional value is truncated, e.g. 72.9 becomes 72.
     */
    private static Number asNumber(JsonElement val, Number defval) {
        try {
            return val.getAsNumber().intValue();
        } catch (Exception any) { }
        return defval;
    }    
}
