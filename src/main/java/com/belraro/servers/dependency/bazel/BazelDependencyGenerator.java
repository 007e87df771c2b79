/*
 * Turns the Bazel scan from BazelJavaDependencyFinder into the generator's result model. run walks
 * the folder with the configured folder matcher. Each build file holding maven_jar entries becomes
 * one root-scope BareDependency, named by its path relative to the folder, with that file's
 * artifacts as compile-scope children. The set is stored in a field that getDependencies returns,
 * so it reflects only the latest run and is null before the first one.
 */
package com.belraro.servers.dependency.bazel;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.servers.dependency.AbstractDependencyGenerator;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.MultiPathMatcher;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.bazel.java.BazelJavaDependency;
import com.belraro.servers.dependency.bazel.java.BazelJavaDependencyFinder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BazelDependencyGenerator extends AbstractDependencyGenerator {

    /**
     * One shared descriptor, returned for every folder because tool ignores its argument.
     */
    private static final BazelTool TOOL = new BazelTool();

    private static final Logger log = LoggerFactory.getLogger(BazelDependencyGenerator.class);

    /**
     * Filled by setFolderInclusion and setFolderExclusion, which must be called before run for
     * their patterns to apply.
     */
    private final FolderMatcher folderMatcher = new FolderMatcher();

    private Collection<BareDependency> dependencies;
    
    private Reporter reporter;
    
    public BazelDependencyGenerator(Reporter reporter) {
        super();
        this.reporter = reporter;
    }

    @Override
    public void setFolderInclusion(String[] patterns) {
        log.debug("Using inclusion patterns for folders: '{}'", Arrays.toString(patterns));
        folderMatcher.setInclusions(MultiPathMatcher.create(patterns));
    }

    @Override
    public void setFolderExclusion(String[] patterns) {
        log.debug("Using exclusion patterns for folders: '{}'", Arrays.toString(patterns));
        folderMatcher.setExclusions(MultiPathMatcher.create(patterns));
    }

    @Override
    public Result run(File folder) throws IOException {
        // A new set on each call, so roots from an earlier folder never carry over into this
        // result.
        dependencies = new HashSet<>();
        BazelJavaDependencyFinder finder = new BazelJavaDependencyFinder(folder, folderMatcher);
        finder.setReporter(this.reporter);
        
        Map<String, List<BazelJavaDependency>> depmap = finder.findDependencies();

        // An empty map means no file passed every filter of the finder, or the walk failed before
        // any file was added; both are reported as a failure.
        if (depmap.isEmpty()) {
            return BareResult.asFailure("No java dependencies found");
        }

        for (Map.Entry<String, List<BazelJavaDependency>> entry : depmap.entrySet()) {
            // The root has no version because it stands for a build file rather than an artifact.
            BareDependency subRoot = new BareDependency(entry.getKey(), null, BareDependency.Scope.root, false, toBare(entry.getValue()));
            subRoot.setEcosystem(Language.java.name());

            dependencies.add(subRoot);
        }

        return BareResult.asSuccess();
    }

    private Set<BareDependency> toBare(List<BazelJavaDependency> list) {
        // Children go into a TreeSet, so their final order follows BareDependency's own ordering
        // rather than the finder's name, version and path sort.
        return list.stream().map(x -> x.toBare(BareDependency.Scope.compile)).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public BuildTool tool(File folder) {
        return TOOL;
    }

    @Override
    public boolean canProcess(File folder) {
        // Delegates to the static check, which builds a finder with a fresh FolderMatcher, so the
        // patterns set on this instance do not affect the answer.
        return supports(folder);
    }

    public static boolean supports(File folder) {
        try {
            return new BazelJavaDependencyFinder(folder).supports();
        } catch (IOException | UncheckedIOException e) {
            // An I/O failure during the walk is logged and answered as not supported instead of
            // being thrown to the caller.
            log.warn("Unexpected!", e);
        }
        return false;
    }

    @Override
    public Language language() {
        return Language.java;
    }

    @Override
    public Collection<BareDependency> getDependencies() {
        return dependencies;
    }

}
