package com.belraro.servers.dependency;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.tools.BareDumper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for generators. Subclasses supply getDependencies() and dependencies() applies root
 * exclusion on top. By default there are no licenses and no manifests, and folder filters are
 * ignored.
 */
public abstract class AbstractDependencyGenerator implements DependencyGenerator {

    private static final Logger log = LoggerFactory.getLogger(DependencyGenerator.class);

    /**
     * Empty by default, so no root is removed until setRootsExclusion is called.
     */
    private Set<String> rootsToExclude = Collections.emptySet();

    @Override
    public void setRootsExclusion(Set<String> rootsToExclude) {
        this.rootsToExclude = rootsToExclude;
    }

    /**
     * Final so that every subclass gets root exclusion after its own collection step.
     */
    @Override
    public final Collection<BareDependency> dependencies() {
        Collection<BareDependency> dependencies = getDependencies();
        dependencies = removeRootsAsRequired(dependencies);
        return dependencies;
    }

    /**
     * Removes entries in place from the collection getDependencies returned, so that collection
     * must be modifiable. Only top-level entries are matched; nested dependencies are kept.
     */
    protected Collection<BareDependency> removeRootsAsRequired(Collection<BareDependency> dependencies) {
        log.debug("rootsToExclude: {}", rootsToExclude);

        // let's find all the roots to remove
        Set<BareDependency> rootsToRemove = findRootsToRemove(dependencies);

        // let's remove the roots for real
        rootsToRemove.forEach(root -> {
            dependencies.remove(root);
            log.debug("Removed root {}", root);
        });

        if (log.isDebugEnabled())
            BareDumper.dump("Tree after roots removal", dependencies);

        return dependencies;
    }

    /**
     * The method is responsible to extract dependencies from subclass
     * implementations. Each subclass implement this method to return back the
     * dependencies that it collects.
     * 
     * The main method {@link DependencyGenerator#dependencies()} has the
     * responsibility to apply post processing to what this implementation
     * returned
     * 
     * @return the collection of dependencies as known by this implementation
     */
    public abstract Collection<BareDependency> getDependencies();

    @Override
    public Map<BareDependency, Set<BareLicense>> licenses() {
        return new HashMap<>();
    }

    @Override
    public void setFolderExclusion(final String[] patterns) {
        log.info("Folder exclusion requested but the scanner for {} ({}) does not support it.", language(), getClass().getSimpleName());
    }

    @Override
    public void setFolderInclusion(String[] patterns) {
        log.info("Folder inclusion requested but the scanner for {} ({}) does not support it.", language(), getClass().getSimpleName());
    }

    @Override
    public Set<ManifestsInfo> getManifestInfo() {
        return Collections.emptySet();
    }

    private Set<BareDependency> findRootsToRemove(Collection<BareDependency> dependencies) {
        Set<BareDependency> rootsToRemove = new HashSet<>();

        // let's iterate over all the configured roots to exclude
        for (String rootToExclude : rootsToExclude) {

            // now for each roots of the tree, let's see if any matches the
            // roots to ignore
            for (BareDependency root : dependencies) {

                // is the root one of the roots to ignore ?
                if (rootToExclude.equals(root.name()))
                    rootsToRemove.add(root);
            }
        }

        return rootsToRemove;
    }

    /**
     * Empty input gives an immutable empty map. Each set keeps insertion order. Dependencies whose
     * ecosystem maps to no language are skipped with a warning.
     */
    public Map<Language, Set<BareDependency>> computeDependenciesByLanguage(Collection<BareDependency> dependencies) {
        if (dependencies.isEmpty())
            return Collections.emptyMap();

        Map<Language, Set<BareDependency>> res = new HashMap<>();
        for (BareDependency dependency : dependencies) {
            Language lang = getLanguage(dependency);
            if (lang == null) {
                log.warn("Cannot convert ecosystem {} in any valid language!", dependency.getEcosystem());
                continue;
            }

            res.computeIfAbsent(lang, x -> new LinkedHashSet<>()).add(dependency);
        }
        return res;
    }

    /**
     * Overridable. A null result makes computeDependenciesByLanguage skip the dependency.
     */
    protected Language getLanguage(BareDependency dependency) {
        return DependencyGenerator.toLanguage(dependency.getEcosystem(), null);
    }

}
