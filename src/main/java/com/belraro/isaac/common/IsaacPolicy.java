/*
 * Describes a policy identified by one or more tool-specific PolicyIds, together with its
 * severity, tags, languages, platforms, url and links. Instances are mutable. merge combines two
 * policies, taking this policy's non-null single values first and taking the union of the
 * collections. apply returns a copy with a PolicyOverride's severity, tags and enabled flag laid
 * over it. equals compares every field except links, while hashCode uses only the ids, so equal
 * policies always hash alike.
 */
package com.belraro.isaac.common;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.utils.Tags;
import com.belraro.common.functions.CollectionFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public class IsaacPolicy {

    public enum Platform {
        alibaba, azure, aws, digitalocean, gcp, github, gitlab, general, linode, k8s, openstack, oci,
    }

    private String sysid;
    private BareAdvice.Severity severity;
    private String description;
    private String tags;
    /**
     * Sorted by PolicyId.compareTo, so iteration order, and with it hashCode and toString, follows
     * tool order and then id.
     */
    private TreeSet<PolicyId> ids;
    private Set<Language> languages;
    private Set<Platform> platforms;
    /**
     * No constructor sets this. It changes only through setEnabled or apply, and merge always
     * produces a policy with the default true.
     */
    private boolean enabled = true;
    private String url;
    private List<String> links;

    /**
     * Null ids are dropped. Languages and platforms become empty sets, and every other field is
     * null.
     */
    public IsaacPolicy(PolicyId... ids) {
        this(null, new TreeSet<>(withNoNulls(ids)), null, null, null, null, null, null);
    }

    /**
     * ids must not be null, because withNoNulls copies it into a HashSet. It is then copied again
     * into a new TreeSet, so the caller's set is never shared.
     */
    public IsaacPolicy(String sysid, Set<PolicyId> ids, BareAdvice.Severity severity, String decription, String tags,
            Set<Language> languages, Set<Platform> platforms, String url) {
        this.sysid = sysid;
        this.severity = severity;
        this.description = decription;
        this.tags = tags;
        // TreeSet: this will keep items sorted, and facilitate equality checks
        this.ids = new TreeSet<PolicyId>(withNoNulls(ids));
        // An empty set is replaced by a fresh HashSet, but a non-empty one is kept as the same
        // instance. Later addLanguage calls therefore write into the caller's set.
        this.languages = CollectionFunctions.isEmpty(languages) ? new HashSet<>() : languages;
        this.platforms = CollectionFunctions.isEmpty(platforms) ? new HashSet<>() : platforms;
        this.url = url;
        // Starts as an unmodifiable empty list, which is why merge and apply call setLinks after
        // constructing.
        this.links = Collections.emptyList();
    }

    public String getSysid() {
        return sysid;
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BareAdvice.Severity getSeverity() {
        return severity;
    }

    public void setSeverity(BareAdvice.Severity severity) {
        this.severity = severity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String decription) {
        this.description = decription;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * Returns the live TreeSet, so changing it changes equals and hashCode. A policy stored in a
     * hash-based collection should not have its ids changed.
     */
    public Set<PolicyId> getIds() {
        return ids;
    }

    /**
     * Unlike the constructors, this does not filter null, and TreeSet rejects a null element with
     * NullPointerException.
     */
    public void addId(PolicyId id) {
        this.ids.add(id);
    }

    public Set<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(Set<Language> languages) {
        this.languages = CollectionFunctions.isEmpty(languages) ? new HashSet<>() : languages;
    }

    public Set<Platform> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(Set<Platform> platforms) {
        this.platforms = CollectionFunctions.isEmpty(platforms) ? new HashSet<>() : platforms;
    }

    /**
     * Null values are ignored, so the languages set never holds null through this path.
     */
    public void addLanguage(Language language) {
        if (language != null)
            languages.add(language);
    }

    public void addPlatform(Platform platform) {
        if (platform != null)
            platforms.add(platform);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getLinks() {
        return this.links;
    }

    public void setLinks(List<String> links) {
        this.links = links;
    }

    /**
     * Returns the first match in sorted order, or null when no id has the tool. Tools are compared
     * by enum identity.
     */
    public PolicyId findPolicyIdByTool(IsaacTool tool) {
        return ids.stream().filter(x -> x.tool() == tool).findFirst().orElse(null);
    }

    @Override
    public int hashCode() {
        // Only the id strings of the ids feed the hash; tools and all other fields are ignored.
        // Each step computes result = 32*result + hash, so a single id with hash h gives 32 + h.
        int result = 1;
        for (PolicyId eid: ids) {
            result += 31*result + eid.id().hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Links are deliberately left out of this comparison. Every other field must match, with
        // null matching only null.
        IsaacPolicy other = (IsaacPolicy) obj;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (enabled != other.enabled)
            return false;
        if (ids == null) {
            if (other.ids != null)
                return false;
        } else if (!ids.equals(other.ids))
            return false;
        if (languages == null) {
            if (other.languages != null)
                return false;
        } else if (!languages.equals(other.languages))
            return false;
        if (platforms == null) {
            if (other.platforms != null)
                return false;
        } else if (!platforms.equals(other.platforms))
            return false;
        if (severity != other.severity)
            return false;
        if (sysid == null) {
            if (other.sysid != null)
                return false;
        } else if (!sysid.equals(other.sysid))
            return false;
        if (tags == null) {
            if (other.tags != null)
                return false;
        } else if (!tags.equals(other.tags))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "[" + //
               "sysid=" + sysid + ", " + //
               "ids=" + ids + ", " + //
               "severity=" + severity + ", " + //
               "on=" + enabled + ", " + //
               "plafs=" + platforms + ", " + //
               "langs=" + languages + ", " + //
               "url=" + url + ", " + //
               "description=" + description + ", " + //
               "tags=" + tags + ", " + //
               "links=" + links + //
               "]";
    }

    /**
     * Finds the first non-null value amongst a collection of IsaacPolicy objects and
     * collects all unique Ids in all the policies.
     */
    public IsaacPolicy merge(IsaacPolicy overridePolicy) {

        // The same instance is returned, not a copy.
        if (overridePolicy == null) {
            return this;
        }

        // We're not checking for null because that's been checked already
        IsaacPolicy[] policies = new IsaacPolicy[] {this, overridePolicy};

        // this comes first in the policies array, so its non-null values win and the override only
        // fills the gaps. For example, if this.sysid is null and the override's is "s", the merged
        // sysid is "s".
        String systemId = findFirst(policies, x -> {
            return x.sysid;
        });
        // The union relies on both ids sets being non-null, which every constructor and setter
        // guarantees. PolicyIds that differ only in the case of their id count as duplicates under
        // HashSet equality.
        Set<PolicyId> mergedIds = mergeSets(policies, x -> {
            return x.ids;
        });
        String mergedDescription = findFirst(policies, x -> {
            return x.description;
        });
        BareAdvice.Severity mergedSeverity = findFirst(policies, x -> {
            return x.severity;
        });
        Set<Language> mergedLanguages = mergeSets(policies, x -> {
            return x.languages;
        });
        Set<Platform> mergedPlatforms = mergeSets(policies, x -> {
            return x.platforms;
        });
        String mergedUrl = findFirst(policies, x -> {
            return x.url;
        });
        // This policy's links come first in their own order, followed by the override's links that
        // are not already present.
        List<String> mergedLinks = mergeListsWithDeduplication(policies, x -> {
            return x.links;
        });

        debug(mergedIds);

        // NOTE!! We're not merging enabled/disabled so these won't be used in the merged policy!
        IsaacPolicy mergedPolicy = new IsaacPolicy(systemId, mergedIds, mergedSeverity, mergedDescription,
                mergeTags(policies), mergedLanguages, mergedPlatforms, mergedUrl);
        // Links are set after construction because the constructor always starts from an empty
        // list.
        mergedPolicy.setLinks(mergedLinks);
        return mergedPolicy;
    }

    private void debug(Set<PolicyId> mergedIds) {
        for (PolicyId id : mergedIds) {
            if ("CKV_AZURE_9".equals(id.id())) {
                System.err.println("GOTCHA!!!");
            }
        }
    }

    /**
     * Builds a key from the id strings alone and ignores tools, so the same id under two tools
     * appears twice.
     */
    public static String createArtificialMasterId(Collection<PolicyId> ids) {
        List<String> names = ids.stream().filter(x -> x != null).map(x -> x.id()).filter(x -> !x.isEmpty())
                .collect(Collectors.toList());

        Collections.sort(names);
        // Stripping the brackets, turning commas into dashes and removing spaces turns "[a, b]"
        // into "a-b". Commas or spaces inside an id are changed in the same way.
        String iden = names.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(",", "-").replaceAll(" ",
                "");
        return iden;
    }

    private static <T, Z extends List<T>> List<T> mergeListsWithDeduplication(IsaacPolicy[] policies,
            Function<IsaacPolicy, List<T>> mapper) {
        // Keeps the order in which items are first seen. A null list counts as empty, and contains
        // uses equals to spot duplicates.
        List<T> all = new ArrayList<>();
        for (IsaacPolicy policy: policies) {
            List<T> items = mapper.apply(policy);
            if (items == null)
                items = Collections.emptyList();
            for (T item: items) {
                if (!all.contains(item)) {
                    all.add(item);
                }
            }
        }
        return all;
    }

    private static <T, Z extends Set<T>> Set<T> mergeSets(IsaacPolicy[] policies, Function<IsaacPolicy, Set<T>> mapper) {
        // A HashSet, so the original order is not kept. The constructor re-sorts the ids, while
        // languages and platforms stay unordered.
        Set<T> all = new HashSet<>();
        for (IsaacPolicy policy: policies) {
            all.addAll(mapper.apply(policy));
        }
        return all;
    }

    public static String mergeTags(IsaacPolicy[] policies) {
        Set<String> allTags = new HashSet<>();
        for (IsaacPolicy policy: policies) {
            // Tags are held as a single string, so each policy's string is split into a set, the
            // sets are joined, and the result is turned back into one string.
            Set<String> policyTags = Tags.convertTagStringToSet(policy.tags);
            allTags.addAll(policyTags);
        }
        return Tags.convertSetToTagstring(allTags);
    }

    private static <T> T findFirst(IsaacPolicy[] policies, Function<IsaacPolicy, T> mapper) {
        // Returns the first non-null mapped value in array order, or null if every policy maps to
        // null.
        return Arrays.stream(policies).map(mapper) //
                .filter(x -> x != null).findFirst().orElse(null);
    }

    private static Collection<PolicyId> withNoNulls(PolicyId... ids) {
        // remove(null) drops the null entry if present. A set can hold at most one null.
        Collection<PolicyId> list = CollectionFunctions.asSet(ids);
        list.remove(null);
        return list;
    }

    private static Collection<PolicyId> withNoNulls(Set<PolicyId> ids) {
        // Copies the set first, so the caller's set is left untouched when null is removed.
        Collection<PolicyId> list = new HashSet<>(ids);
        list.remove(null);
        return list;
    }

    public IsaacPolicy apply(PolicyOverride override) {
        // Languages and platforms are passed through, so non-empty sets end up shared with this
        // policy. ids are copied into a new TreeSet, and the links list is shared as is.
        IsaacPolicy newPolicy = new IsaacPolicy(this.getSysid(), this.getIds(), override.newSeverity(severity),
                this.getDescription(), override.newTags(tags), this.getLanguages(), this.getPlatforms(), this.getUrl());
        newPolicy.setLinks(this.getLinks());
        newPolicy.setEnabled(override.newEnabled(this.enabled));
        return newPolicy;
    }

}
