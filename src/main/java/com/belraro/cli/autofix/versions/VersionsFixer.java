package com.belraro.cli.autofix.versions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.BareStabilityAdviceForAutofix;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.concepts.utils.VersionNumberComparator;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.GsonFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a type of fixer for version problems.
 *
 */
public interface VersionsFixer {
    Logger log = LoggerFactory.getLogger(VersionsFixer.class);

    /**
     * Upgrade levels, ordered from the smallest step to the largest.
     */
    enum Semver {patch, minor, major}

    ;   // list of main semantic versions

    /**
     * A shared immutable empty list; callers must not add to it.
     */
    List<VersionsFixer.Change> NO_CHANGES = Collections.emptyList();

    VersionNumberComparator VERSION_COMPARATOR = new VersionNumberComparator();

    /**
     * Will check if the input file can be supported for
     * scanning or not for this implementation.
     *
     * @param file a file that may correspond to the dependency
     *             manifest that this instance recognizes supports.
     * @return true if this fixer supports the input file
     * @throws IOException
     */
    boolean supports(File file) throws IOException;

    /**
     * <p>Processes the report of the build and applies the fixes to the dependency manifest.
     * Supports the two modes in autofixing: unattended mode and pull requests.
     * </p>
     *
     * @param configuration the configuration for the build
     * @param build         a local build wrapper with metadata
     * @param report        the current report on the build project
     * @param program       the current autofixing program
     * @return a list of changes applied to the manifest at hand
     * @throws IOException
     */
    List<VersionsFixer.Change> process(Configuration configuration,
                                       LocalBuild build,
                                       BareStabilitySingleReport report,
                                       Autofixer.Program program) throws IOException;

    /**
     * Compares if a proposed version is greater than a current version with
     * respect to semantics of release numbers.
     *
     * @param proposedVersion
     * @param currentVersion
     * @return if the proposed version is a new version compared to the current version
     */
    static boolean isNewerVersion(String proposedVersion, String currentVersion) {
        // A null current version accepts any proposal, including a null one.
        if (currentVersion == null) {
            // we accept anything if the current version
            // does not exist at all (eg. because there is
            // no current version for the library)
            return true;
        }
        int res = VERSION_COMPARATOR.compare(proposedVersion, currentVersion);
        // Only a strictly greater version counts, so equal versions are not newer.
        return res > 0;
    }

    /**
     * Holds the information about a single fix.
     */
    static class Change {
        public final String name;
        public final String version;
        public final Language language;
        public final String newVersion;
        public final Semver what;
        public final BareStabilityAdviceForAutofix source;

        /**
         * Occurrence count; it grows through incrementTotal and merge.
         */
        private int count;

        // zeros the count, marks the change as not live and takes
        // name and current version from the advice.
        public Change(BareStabilityAdvice source, Language language, String version, Semver what, File where) {
            // The source is null when the advice is not the autofix subtype. toString copes with
            // that, but jsonReport dereferences the source.
            this(source.name, source.version, language, version, what, where, 0, false, forAutofix(source));
        }

        /**
         * Creates a new change of the given type from one version to another. Each time that
         * this change will be found, the count will increment, unless adjusted.
         */
        public Change(String name, String version, Language language, String newVersion, Semver what, File where, int count, boolean live, BareStabilityAdviceForAutofix advice) {
            // A single known location is held in an immutable singleton set.
            this(name, version, language, newVersion, what, count, live, advice, Collections.singleton(where));
        }

        private Set<File> locations;

        public Change(String name, String version, Language language, String newVersion, Semver what, int count, boolean live, BareStabilityAdviceForAutofix advice, Set<File> locations) {
            this.name = name;
            // Blank versions become null, so isAvailable treats "  " as no version at all.
            this.version = normalizeVersion(version);
            this.newVersion = normalizeVersion(newVersion);
            this.language = language;
            this.what = what;
            this.count = count;
            this.live = live;
            this.source = advice;
            this.locations = locations;
        }

        private static BareStabilityAdviceForAutofix forAutofix(BareStabilityAdvice source) {
            if (source instanceof BareStabilityAdviceForAutofix) {
                return (BareStabilityAdviceForAutofix) source;
            }
            return null;
        }

        public void incrementTotal() {
            count++;
        }

        /**
         * Registers this change as live.
         */
        public void live() {
            this.live = true;

        }

        // indicates if the change has been applied for real,
        // or in a non-live mode
        private boolean live = false;

        public boolean isLive() {
            return this.live;
        }

        private static String normalizeVersion(String newVersion) {
            // For example, "  " becomes null, while "1.2.3" and null are returned unchanged.
            if (newVersion != null && newVersion.trim().length() == 0) return null;
            return newVersion;
        }

        public boolean isApplicable(String currentVersion) {
            // Needs a target version strictly newer than the current one, or a null current
            // version.
            return isAvailable()
                    && isNewerVersion(newVersion, currentVersion);
        }

        public boolean isAvailable() {
            return newVersion != null;
        }

        public Set<File> locations() {
            return this.locations;
        }

        /**
         * Counts the number of occurrences
         *
         * @return
         */
        public int count() {
            return count;
        }     // number of occurences

        /**
         * Count is part of the hash, so incrementTotal or merge changes it. A Change inside a
         * hash-based collection must not be mutated. Language, live, source and locations are not
         * hashed.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + count;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((newVersion == null) ? 0 : newVersion.hashCode());
            result = prime * result + ((version == null) ? 0 : version.hashCode());
            result = prime * result + ((what == null) ? 0 : what.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            Change other = (Change) obj;
            // Count and live take part in equality, so two otherwise identical changes differ once
            // one is merged or marked live. Language, source and locations are ignored.
            if (count != other.count) return false;
            if (live != other.live) return false;
            if (name == null) {
                if (other.name != null) return false;
            } else if (!name.equals(other.name)) return false;
            if (newVersion == null) {
                if (other.newVersion != null) return false;
            } else if (!newVersion.equals(other.newVersion)) return false;
            if (version == null) {
                if (other.version != null) return false;
            } else if (!version.equals(other.version)) return false;
            if (what != other.what) return false;
            return true;
        }

        /**
         * Counts add, for example 2 + 3 gives 5. Locations are unioned into a fresh set because
         * the constructor's singleton set cannot be modified, for example {a} and {a,b} give
         * {a,b}.
         */
        public void merge(VersionsFixer.Change othr) {
            this.count += othr.count;
            Set<File> newLocations = new HashSet<>();
            newLocations.addAll(this.locations);
            newLocations.addAll(othr.locations);
            this.locations = newLocations;
        }

        @Override
        public String toString() {
            Object reason = source == null
                    ? null
                    : source.reason;
            return "[name=" + name + ", version=" + version + ", newVersion=" + newVersion + ", what=" + what + ", reason=" + reason + ", count=" + count + ", live=" + live + "]";
        }

        public Change withCount(int aCount) {
            // The copy shares the same locations set and source as this change.
            return new Change(name, version, language, newVersion, what, aCount, live, source, locations);
        }

        /**
         * Expects language, what, source and source.reason to be non-null. Advisories are
         * optional, and the key is omitted when they are null.
         */
        public JsonObject jsonReport() {
            JsonObject repo = new JsonObject();
            repo.addProperty("name", name);
            repo.addProperty("version", version);
            repo.addProperty("language", language.name());
            repo.addProperty("upgradedTo", newVersion);
            repo.addProperty("upgradedAs", what.name());
            repo.addProperty("reason", source.reason.name());
            repo.addProperty("live", live);
            repo.add("versions", GsonFunctions.gson.toJsonTree(source.versions));
            repo.add("locations", asJsonArray(locations));
            if (source.advisories != null) {
                JsonArray advisoriesArray = new JsonArray();
                for (BareAdvice advisory : source.advisories) {
                    JsonObject advice = (JsonObject) GsonFunctions.gson.toJsonTree(advisory);
                    // add potential CVE
                    String cve = advisory.computeCVE();
                    if (cve != null) {
                        advice.addProperty("cve", cve);
                    }
                    advisoriesArray.add(advice);
                }
                repo.add("advisories", GsonFunctions.gson.toJsonTree(advisoriesArray));
            }
            return repo;
        }

        private JsonElement asJsonArray(Set<File> locations) {
            // A null locations set yields an empty JSON array.
            JsonArray listOfLocations = new JsonArray(CollectionFunctions.length(locations));
            if (locations != null) {
                for (File location : locations) {
                    listOfLocations.add(location.getPath());
                }
            }
            return listOfLocations;
        }

        /**
         * Matches on name, current version and target version only; language, what and count are
         * ignored. This change's name must be non-null.
         */
        public boolean isSame(VersionsFixer.Change other) {
            return this.name.equals(other.name)
                    && Objects.equals(this.version, other.version)
                    && Objects.equals(this.newVersion, other.newVersion);
        }

        public static void addWithDedup(List<VersionsFixer.Change> changes, List<VersionsFixer.Change> newChanges) {
            for (VersionsFixer.Change newChange : newChanges) {
                addWithDedup(changes, newChange);
            }
        }

        /**
         * When a change is similar (name, new version and old version) to another change already in the
         * list, it will not be added, but merged.
         *
         * @param changes
         * @param newChange
         * @return true if the input change was actually added to the list
         */
        public static boolean addWithDedup(List<VersionsFixer.Change> changes, VersionsFixer.Change newChange) {
            // The first matching change absorbs the new one and the list keeps its size. The list
            // is mutated in place.
            for (VersionsFixer.Change change : changes) {
                if (change.isSame(newChange)) {
                    change.merge(newChange);
                    return false;
                }
            }
            // No match was found, so the change is appended as-is and keeps its own identity.
            changes.add(newChange);
            return true;
        }

        public boolean hasSameLocations(VersionsFixer.Change othr) {
            Collection<File> thisLocations = CollectionFunctions.parseNull(this.locations);
            Collection<File> othrLocations = CollectionFunctions.parseNull(othr.locations);
            // Compares the two location collections after parseNull, so null locations do not
            // break the check.
            return Objects.equals(thisLocations, othrLocations);
        }

        /**
         * @param changes a list of proposed changes
         * @return true if another change for the same dependency already proposes
         * this new version or a newer one.
         */
        public boolean isDowngrade(List<Change> changes) {
            // Any change for the same language and name whose target is equal or newer makes this
            // one redundant. For example, if 2.1.0 is already proposed, 2.0.5 or 2.1.0 returns
            // true.
            for (Change change : changes) {
                if (change.language == this.language
                        && change.name.equals(this.name)
                        && VersionNumberComparator.DEFAULT.compare(change.newVersion, this.newVersion) >= 0) {
                    // it means we are trying to downgrade to a version that's old compared to
                    // a version already proposed for this dependency!
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An interface for factories of new changes
     */
    public interface ChangeMaker {
        /**
         * Builds a change for one upgrade level from the advice, recording where the dependency
         * was found.
         */
        Change create(BareStabilityAdvice info, File where, Language language);
    }

    /**
     * Targets latestPatch. A null or blank latestPatch gives a change that is not available.
     */
    public static ChangeMaker FOR_PATCHES = new ChangeMaker() {
        @Override
        public VersionsFixer.Change create(BareStabilityAdvice info, File where, Language language) {
            return new VersionsFixer.Change(
                    info,
                    language,
                    info.latestPatch,
                    VersionsFixer.Semver.patch,
                    where
            );
        }

        @Override
        public String toString() {
            // Label used when this maker is printed.
            return "PATCHES";
        }
    };

    /**
     * Targets latestMinor. A null or blank value gives an unavailable change.
     */
    public static ChangeMaker FOR_MINORS = new ChangeMaker() {
        @Override
        public VersionsFixer.Change create(BareStabilityAdvice info, File where, Language language) {
            return new VersionsFixer.Change(
                    info,
                    language,
                    info.latestMinor,
                    VersionsFixer.Semver.minor,
                    where
            );
        }

        @Override
        public String toString() {
            return "MINORS";
        }
    };

    /**
     * Targets latestMajor. A null or blank value gives an unavailable change.
     */
    public static ChangeMaker FOR_MAJORS = new ChangeMaker() {
        @Override
        public VersionsFixer.Change create(BareStabilityAdvice info, File where, Language language) {
            return new VersionsFixer.Change(
                    info,
                    language,
                    info.latestMajor,
                    VersionsFixer.Semver.major,
                    where
            );
        }

        @Override
        public String toString() {
            return "MAJORS";
        }
    };

}
