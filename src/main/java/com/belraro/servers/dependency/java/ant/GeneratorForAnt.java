/*
 * Identifies the jars under a project folder without running Ant. It collects every file matching
 * the configured glob and asks the Sha1Resolver about their SHA-1s. Jars left without a single
 * answer are then tried through their own metadata, and after that through a resolver lookup by
 * jar name. Every lookup writes into one SHA-to-components map, which the last step reads to build
 * one BareDependency per name and version, merging the locations of duplicates under a fake root.
 * dependencies returns that root, so it is meaningful only after run.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.servers.dependency.Reporter;
import com.belraro.servers.dependency.Sha1Resolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorForAnt implements AntRunner.Generator {

    private static final Logger log = LoggerFactory.getLogger(GeneratorForAnt.class);

    private AntConfig config;
    private Sha1Resolver resolver;
    /**
     * Set only at the end of run; until then it is null.
     */
    private BareDependency root;

    public GeneratorForAnt(AntConfig config, Sha1Resolver sha1Resolver) {
        this.config = config;
        this.resolver = sha1Resolver;
    }

    // PUBLIC methods

    @Override
    public boolean supports(File folder) throws IOException {
        return buildFile(folder).exists();
    }

    @Override
    public Collection<BareDependency> dependencies(Scope scope) {
        return CollectionFunctions.asSet(new BareDependency[]{root});
    }

    @Override
    public Result run(File folder, Reporter reporter) throws IOException {

        // Step 1. Collect all the jars in the build

        reporter.onProgress("Collecting jars signatures");

        // Keyed by SHA-1, so identical jar copies in several places collapse into one entry, and
        // the last one visited keeps its file.
        Map<String, JarFile> shaToJarFile = collectJars(folder);
        log.debug("Collected {} sha1s", shaToJarFile.size());

        // Nothing matched the glob, so the resolver is never called.
        if (shaToJarFile.isEmpty())
            return BareResult.asFailure("No libraries found on path " + folder + " using regex " + config.antMatcherForLibraries());

        // Step 2. Resolve all the sha1 signatures of the jars

        reporter.onProgress("Resolving jars signatures");

        Map<String, BareComponent[]> shaToComponents = resolveJarBySignatures(shaToJarFile, reporter);
        // Groups by jar name those SHAs the resolver left out of its answer or answered with zero
        // or several components.
        Map<String, List<JarFile>> unresolvedJars = computeUnresolved(shaToJarFile, shaToComponents);

        // Step 3. Try resolving the remaining jars from their metadata

        if (!unresolvedJars.isEmpty()) {
            log.debug("Still {} unresolved, now trying resolving by metadata...", unresolvedJars.size());

            reporter.onProgress("Resolving jars metadata");

            // Removes from unresolvedJars only the names whose jars all got metadata, so step 4
            // still sees names that were only partly resolved.
            resolveJarByMetadata(shaToComponents, unresolvedJars);
        }

        // Step 4. Try resolving the library remaining names

        if (!unresolvedJars.isEmpty()) {
            log.debug("Still {} unresolved, now trying resolving by names...", unresolvedJars.size());

            reporter.onProgress("Resolving jars names");

            // Does not shrink unresolvedJars; its results go only into shaToComponents, which step
            // 5 reads.
            resolveJarByNames(shaToComponents, unresolvedJars);
        }

        // Step 5. Go through all the data and build the dependencies

        int resolved = 0;
        Map<String, BareDependency> bares = new HashMap<>();

        for (String sha : shaToJarFile.keySet()) {
            BareComponent[] compos = shaToComponents.get(sha);
            BareDependency bare = null;
            JarFile jar = shaToJarFile.get(sha);

            // A jar counts as resolved whichever step supplied its single component: signature,
            // metadata or name.
            if (isValidResponse(compos)) {
                BareComponent compo = compos[0];
                bare = newBareDependency(folder, compo.name, compo.version, jar);
                log.debug("Exact match for sha {}: {}", sha, bare);
                resolved++;

            } else if (!jar.isArtifact) {
                // Unresolved jars without the isArtifact flag still appear, under the name and
                // version held by the JarFile itself. Flagged ones are dropped, and they keep the
                // result partial.
                bare = newBareDependency(folder, jar.name, jar.version, jar);
                log.debug("No match for sha {}: {}", sha, bare);

            } else {
                log.debug("Match discarded for file {} and sha {} because it's an artifact", jar.file, sha);
            }

            if (bare != null) {
                String id = bare.name() + "@" + bare.version();
                BareDependency current = bares.putIfAbsent(id, bare);
                if (current != null) {
                    Set<String> newLocations = new HashSet<>();
                    newLocations.addAll(current.locations());
                    newLocations.addAll(bare.locations());
                    current.updateLocations(newLocations);
                }
            }
        }

        this.root = BareDependency.createFakeRoot(bares.values());
        // Success needs every collected SHA-1 resolved; otherwise the partial result carries the
        // number of distinct dependencies built.
        if (resolved == shaToJarFile.size())
            return BareResult.asSuccess();
        else
            return BareResult.asPartial("Some libraries were not identified!", bares.size());
    }

    private void resolveJarByMetadata(Map<String, BareComponent[]> shaToComponents, Map<String,
            List<JarFile>> unresolvedJars) throws IOException {

        List<String> namesToRemove = new ArrayList<>();
        // Jars are grouped by name, and count tracks how many in the group still lack a component.
        for (Map.Entry<String, List<JarFile>> entry : unresolvedJars.entrySet()) {
            List<JarFile> allJars = entry.getValue();
            int count = allJars.size();
            for (JarFile jarFile : allJars) {
                jarFile.loadMetadata();
                BareComponent compo = createBareComponent(jarFile);
                if (compo != null) {
                    shaToComponents.put(jarFile.sha1, new BareComponent[]{compo});
                    log.debug("Name {} resolved to {}", jarFile.name, compo.name);
                    count--;
                }
            }
            if (count == 0)
                namesToRemove.add(entry.getKey());
        }
        // Removal waits until the loop ends, because removing while iterating the entry set would
        // throw ConcurrentModificationException.
        for (String name : namesToRemove)
            unresolvedJars.remove(name);
    }

    private BareComponent createBareComponent(JarFile jarFile) {
        String libName = jarFile.getLibraryName();
        String libVersion = jarFile.getLibraryVersion();
        // A component needs both a library name and a version from the metadata; if either is
        // missing, the jar stays unresolved.
        if (libName == null || libVersion == null)
            return null;

        String licenseText = null;

        // The component carries the jar's SHA-1 and its file path as location, with no license
        // text.
        return new BareComponent(Language.java, libName, libVersion, new String[]{jarFile.sha1}, licenseText,
                CollectionFunctions.asSet(new String[]{jarFile.file.toString()}), false, 8);
    }

    private void resolveJarByNames(Map<String, BareComponent[]> shaToComponents, Map<String, List<JarFile>> unresolvedJars) throws IOException {
        Map<String, BareComponent[]> namesToComponents = resolver.findComponentsByName(unresolvedJars.keySet());
        // A null answer from the resolver leaves every name unresolved.
        if (namesToComponents != null) {
            for (String name : namesToComponents.keySet()) {
                BareComponent[] compos = namesToComponents.get(name);
                if (isValidResponse(compos)) {
                    // All jars sharing the name take the same component, replacing any metadata
                    // result they already had.
                    for (JarFile jar : unresolvedJars.get(name)) {
                        jar.name = compos[0].name;
                        shaToComponents.put(jar.sha1, compos);
                    }
                    log.debug("Name {} resolved to {}", name, compos[0].name);
                }
            }
        }
    }

    private boolean isValidResponse(BareComponent[] compos) {
        // Null, empty and multi-candidate answers all count as unresolved, so an ambiguous match
        // is treated like no match.
        return compos != null && compos.length == 1;
    }

    /**
     * Groups the SHA-1s that lack a single component by jar name, so two jars with equal name
     * fields but different contents share one list.
     */
    private Map<String, List<JarFile>> computeUnresolved(Map<String, JarFile> shaToJarFile, Map<String, BareComponent[]> shaToComponents) {
        Map<String, List<JarFile>> result = new HashMap<>();

        for (String sha : shaToJarFile.keySet()) {
            BareComponent[] comps = shaToComponents.get(sha);
            if (!isValidResponse(comps)) {
                JarFile jar = shaToJarFile.get(sha);
                List<JarFile> jars = result.get(jar.name);
                if (jars == null) {
                    jars = new ArrayList<>();
                    result.put(jar.name, jars);
                }
                jars.add(jar);
            }
        }

        return result;
    }

    private Map<String, BareComponent[]> resolveJarBySignatures(Map<String, JarFile> shaAndFilename, Reporter reporter) throws IOException {

        // The resolver's map may leave out SHA-1s; those read as null later and count as
        // unresolved.
        Map<String, BareComponent[]> shaToComponents = resolver.findComponentsBySHa1(new ArrayList<>(shaAndFilename.keySet()));

        // Summary

        if (log.isDebugEnabled()) {
            // This summary loop runs only with debug logging on, since it walks every answer just
            // to count them.
            int resolved = 0;
            log.debug("Resolved sha1s: ");
            for (String sha : shaToComponents.keySet()) {
                BareComponent[] comps = shaToComponents.get(sha);
                if (isValidResponse(comps)) {
                    log.debug("- {}: {}", sha, comps);
                    resolved++;
                }
            }
            log.debug("Resolved total: {}", resolved);
        }

        return shaToComponents;
    }

    // PRIVATE METHODS

    private BareDependency newBareDependency(File folder, String name, String version, JarFile jar) {
        String location = computeLocation(folder, jar);
        return new BareDependency(name, version, Scope.compile, false, Collections.emptySet(), Collections.singleton(location));
    }

    private String computeLocation(File folder, JarFile jar) {
        // Strips the folder prefix: folder /work/app and jar /work/app/lib/x.jar give /lib/x.jar,
        // keeping the leading separator.
        String filepath = jar.file.getAbsolutePath();
        String folderpath = folder.getAbsolutePath();
        String location = filepath.substring(folderpath.length());
        return location;
    }

    private Map<String, JarFile> collectJars(File folder) throws IOException {

        // Each glob is matched against the full path produced by the walk, so a pattern needs a
        // leading ** to match jars at any depth.
        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher(config.antMatcherForLibraries());
        Map<String, JarFile> shasAndJarfile = new HashMap<>();

        Files.walkFileTree(folder.toPath(), new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                if (pathMatcher.matches(path)) {
                    JarFile jar = new JarFile(path.toFile());
                    log.debug("File {}", jar);
                    shasAndJarfile.put(jar.sha1, jar);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // An entry that cannot be visited is skipped instead of aborting the whole walk.
                return FileVisitResult.CONTINUE;
            }
        });

        return shasAndJarfile;
    }

    private File buildFile(File folder) {
        // Checks only antBuildFile, while AntDependencyGenerator.supports also accepts
        // antIvyBuildFile.
        File buildFile = new File(folder, config.antBuildFile());
        return buildFile;
    }

    // Entry point for running stand alone

    public static void main(String[] args) throws IOException {
        // Runs the generator on its own against a fixed sample folder with fakeResolver. Progress
        // goes to stderr, and the result and dependency tree go to stdout.
        File folder = new File("/home/developer/projects/samples/tmp.ivy/sample");
        AntConfig config = ConfigFactory.create(AntConfig.class);
        GeneratorForAnt gene = new GeneratorForAnt(config, fakeResolver());
        Result res = gene.run(folder, new Reporter() {
            @Override
            public void onProgress(String... information) {
                System.err.println(Arrays.asList(information));
            }
        });
        System.out.println("Result :" + res);
        Collection<BareDependency> deps = gene.dependencies(Scope.root);
        BareDumper.dump("Ant deps", deps, true);
    }

    /**
     * Builds the resolver used by main, which answers SHA-1 lookups and name lookups with one
     * shared rule.
     */
    static Sha1Resolver fakeResolver() {
        return new Sha1Resolver() {

            @Override
            public Map<String, BareComponent[]> findComponentsBySHa1(Collection<String> sha1s) throws IOException {
                return findComponents(sha1s);
            }

            @Override
            public Map<String, BareComponent[]> findComponentsByName(Collection<String> names) throws IOException {
                return findComponents(names);
            }

            // only identifiers starting with '0' or 'c' are resolved, each to a single component
            private Map<String, BareComponent[]> findComponents(Collection<String> idens) {
                Map<String, BareComponent[]> res = new HashMap<>();
                for (String iden : idens) {
                    // The component name is the first eight characters of the identifier, so
                    // shorter identifiers throw; the version is always 1.0.
                    BareComponent bc = new BareComponent(Language.java, iden.substring(0, 8), "1.0", null, null, null, false, 0);
                    if (iden.charAt(0) == '0' || iden.charAt(0) == 'c')
                        res.put(iden, new BareComponent[]{bc});
                }
                return res;
            }
        };
    }
}
