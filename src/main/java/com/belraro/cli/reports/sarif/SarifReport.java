/*
 * Builds a SARIF 2.1.0 log as a Gson tree from rule definitions and located findings. Rule,
 * Location and SarifResult each render themselves through toJson, and SarifReport.toJson places
 * every rule and every result in one run. The static helpers createSubObjects and toJsonArray are
 * shared by all three nested types. Repeated createSubObjects calls on the same path reuse the
 * object made by the first call, which is how several properties end up in one nested object. A
 * report holds the lists it is given, so their contents are read only when toJson runs.
 */
package com.belraro.cli.reports.sarif;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.metadata.base.TextRange;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SarifReport {
	
    /**
     * Walks the path one key at a time. It descends into an existing member or adds an empty
     * object under that key, then returns the innermost object. For example, path
     * ("physicalLocation", "region") on an empty root leaves {"physicalLocation":{"region":{}}}
     * and returns the inner region object. An empty path returns root itself, and getAsJsonObject
     * throws if a key already holds a non-object value.
     */
    private static JsonObject createSubObjects(JsonObject root, String... path) {
        JsonObject currObj = root;
        for (String objectName : path) {
            if (currObj.has(objectName)) {
                currObj = currObj.get(objectName).getAsJsonObject();
            } else {
                JsonObject newObject = new JsonObject();
                currObj.add(objectName, newObject);
                currObj = newObject;
            }
        }
        return currObj;
    }

    /**
     * Copies the values into a new array in the given order, keeping duplicates; the JsonObject
     * overload below works the same way.
     */
    private static JsonArray toJsonArray(String... values) {
        JsonArray jsonArray = new JsonArray();
        for (String value : values) {
            jsonArray.add(value);
        }
        return jsonArray;
    }
    
    private static JsonArray toJsonArray(JsonObject... values) {
        JsonArray jsonArray = new JsonArray();
        for (JsonObject value : values) {
            jsonArray.add(value);
        }
        return jsonArray;
    }

    /**
     * Base tags that each Rule factory merges with the caller's extra tags.
     */
    private static final List<String> SECURITY_RULE_TAGS = Arrays.asList("security", "vulnerability");
    private static final List<String> STABILITY_RULE_TAGS = Arrays.asList("stability");
    private static final List<String> LICENSING_RULE_TAGS = Arrays.asList("licensing");

    private static final String TOOL_NAME = "Belraro";
    /**
     * Written to the report's version property; the schema reference in toJson names the version
     * on its own, so both must change together.
     */
    private static final String SARIF_SCHEMA_VERSION = "2.1.0";

    /**
     * One rule definition, immutable after construction; callers outside the package build it
     * through the three factories, which fix the base tags and, for stability and licensing, the
     * score.
     */
    public static class Rule {

        public final String id;
        /**
         * Emitted as a string under properties.security-severity rather than as a JSON number.
         */
        public final int severityScore;

        public final String shortDescription;
        public final String fullDescription;

        public final String helpText;
        public final String helpTextMarkdown;

        public final String[] tags;

        Rule(
                String id,
                int severityScore,
                String shortDescription,
                String fullDescription,
                String helpText,
                String helpTextMarkdown,
                String[] tags) {
            this.id = id;
            this.severityScore = severityScore;
            this.shortDescription = shortDescription;
            this.fullDescription = fullDescription;
            this.helpText = helpText;
            this.helpTextMarkdown = helpTextMarkdown;
            this.tags = tags;
        }

        /**
         * The two createSubObjects calls on "help" return the same object, so help ends up holding
         * both text and markdown. The three calls on "properties" likewise fill one object. The
         * score is converted to a string, so 7 is written as "7", and precision is always
         * "very-high".
         */
        public JsonObject toJson() {
            JsonObject rule = new JsonObject();

            rule.addProperty("id", id);
            createSubObjects(rule, "shortDescription")
                    .addProperty("text", shortDescription);

            createSubObjects(rule, "fullDescription")
                    .addProperty("text", fullDescription);

            createSubObjects(rule, "help")
                    .addProperty("text", helpText);

            createSubObjects(rule, "help")
                    .addProperty("markdown", helpTextMarkdown);

            // specified keys
            createSubObjects(rule, "properties")
                    .add("tags", toJsonArray(tags));

            createSubObjects(rule, "properties")
                    .addProperty("precision", "very-high");

            createSubObjects(rule, "properties")
                    .addProperty("security-severity", Integer.toString(severityScore));

            return rule;
        }

        /**
         * Only the security factory takes the score from the caller. fullDescription repeats
         * shortDescription, and the help builder supplies both the plain-text and markdown help.
         * Tags come from a HashSet, so their order in the output is not fixed.
         */
        public static Rule createSecurityRule(
                String id,
                int severityScore,
                String shortDescription,
                HelpTextBuilder helpText,
                String... additionalTags) {

            final Set<String> allTags = addAdditionalTags(SECURITY_RULE_TAGS, additionalTags);
            return new Rule(
                    id,
                    severityScore,
                    shortDescription,
                    shortDescription,
                    helpText.getAsPlainText(),
                    helpText.getAsMarkdown(),
                    allTags.toArray(new String[allTags.size()]));
        }

        /**
         * Every stability rule gets the score BareAdvice computes for LOW severity, whatever the
         * advice says.
         */
        public static Rule createStabilityRule(
                String id,
                String shortDescription,
                HelpTextBuilder helpText,
                String... additionalTags) {

            final Set<String> allTags = addAdditionalTags(STABILITY_RULE_TAGS, additionalTags);
            return new Rule(
                    id,
                    BareAdvice.computeScore(BareAdvice.Severity.LOW).intValue(),
                    shortDescription,
                    shortDescription,
                    helpText.getAsPlainText(),
                    helpText.getAsMarkdown(),
                    allTags.toArray(new String[allTags.size()]));
        }

        /**
         * Every licensing rule gets the score BareAdvice computes for CRITICAL severity.
         */
        public static Rule createLicensingRule(
                String id,
                String shortDescription,
                HelpTextBuilder helpText,
                String... additionalTags) {

            final Set<String> allTags = addAdditionalTags(LICENSING_RULE_TAGS, additionalTags);
            return new Rule(
                    id,
                    BareAdvice.computeScore(BareAdvice.Severity.CRITICAL).intValue(),
                    shortDescription,
                    shortDescription,
                    helpText.getAsPlainText(),
                    helpText.getAsMarkdown(),
                    allTags.toArray(new String[allTags.size()]));
        }

        /**
         * Merging into a set drops duplicates, so passing "security" as an extra tag to
         * createSecurityRule still yields it once; an empty additionalTags leaves only the base
         * tags.
         */
        private static Set<String> addAdditionalTags(
                List<String> originalTags,
                String... additionalTags) {
            final Set<String> allTags = new HashSet<>();
            allTags.addAll(originalTags);
            allTags.addAll(Arrays.asList(additionalTags));
            return allTags;
        }
    }

    /**
     * A file path plus a text range; the fields are public and mutable.
     */
    public static class Location {

        public File relPath;
        public TextRange textRange;

        public Location(File relPath, TextRange textRange) {
            this.relPath = relPath;
            this.textRange = textRange;
        }

        /**
         * Nests artifactLocation.uri and the region under a single physicalLocation object, and
         * the four region calls share one region object. The uri is the File's path string as
         * stored, so a relative File stays relative. Line and offset values are copied from the
         * TextRange without conversion.
         */
        public JsonObject toJson() {
            JsonObject location = new JsonObject();
            createSubObjects(location, "physicalLocation", "artifactLocation")
                    .addProperty("uri", relPath.getPath());

            createSubObjects(location, "physicalLocation", "region")
                    .addProperty("startLine", textRange.getStart().getLine());

            createSubObjects(location, "physicalLocation", "region")
                    .addProperty("startColumn", textRange.getStart().getLineOffset());

            createSubObjects(location, "physicalLocation", "region")
                    .addProperty("endLine", textRange.getEnd().getLine());

            createSubObjects(location, "physicalLocation", "region")
                    .addProperty("endColumn", textRange.getEnd().getLineOffset());

            return location;
        }
    }

    public static class SarifResult {

        public Rule rule;
        public String severity;
        public Location location;
        public String message;

        public SarifResult(
                Rule rule,
                Location location,
                String message) {
            // Leaves severity null; addProperty then stores a JSON null under level.
            this(rule, null, location, message);
        }

        public SarifResult(
                Rule rule,
                String severity,
                Location location,
                String message) {
            this.rule = rule;
            this.severity = severity;
            this.location = location;
            this.message = message;
        }

        /**
         * The rule is referenced only by its id, while its full definition is written once in the
         * driver's rules array. The locations array always holds exactly one element.
         */
        public JsonObject toJson() {
            JsonObject result = new JsonObject();

            result.addProperty("ruleId", rule.id);

            createSubObjects(result, "message")
                    .addProperty("text", message);

            result.addProperty("level", severity);
            result.add("locations", toJsonArray(location.toJson()));

            return result;
        }
    }

    public List<Rule> rules;
    public List<SarifResult> results;

    public SarifReport(List<Rule> rules, List<SarifResult> results) {
        this.rules = rules;
        this.results = results;
    }

    /**
     * Writes $schema and version, then a runs array with exactly one run. Driver name and rules
     * land in the same tool.driver object through createSubObjects. Rules and results keep the
     * order of their lists.
     */
    public JsonObject toJson() {
        JsonObject report = new JsonObject();

        report.addProperty("$schema", "https://json.schemastore.org/sarif-2.1.0.json");

        report.addProperty("version", SARIF_SCHEMA_VERSION);

        JsonObject run = new JsonObject();

        createSubObjects(run, "tool", "driver")
                .addProperty("name", TOOL_NAME);

        createSubObjects(run, "tool", "driver")
                .add("rules", toJsonArray(listRules()));

        run.add("results", toJsonArray(listResults()));

        report.add("runs", toJsonArray(run));

        return report;
    }

    /**
     * Maps each rule through Rule.toJson and turns the list into an array for the varargs
     * toJsonArray overload.
     */
    private JsonObject[] listRules() {
        List<JsonObject> list = this.rules
                .stream()
                .map(rule -> rule.toJson())
                .collect(Collectors.toList());

        return list.toArray(new JsonObject[list.size()]);
    }

    /**
     * Same conversion for results; a result whose rule is null throws when its id is read.
     */
    private JsonObject[] listResults() {
        List<JsonObject> list = this.results
                .stream()
                .map(res -> res.toJson())
                .collect(Collectors.toList());

        return list.toArray(new JsonObject[list.size()]);
    }
}
