/*
 * Applies version advice from a dotnet stability report to every msproj manifest found under the
 * build folder. Manifests are parsed once, then each pass enabled by the strategy walks every
 * advice against every manifest and edits the parsed manifests. A dependency that is missing is
 * only added when package overriding is on and the build's dependency tree places that exact name
 * and version at that manifest. Changed manifests are written at the end according to the fixing
 * mode, except in pull-request mode, where each edit is saved at once and the manifest is reloaded
 * afterwards.
 */
package com.belraro.cli.autofix.versions.dotnet;

import com.belraro.cli.Configuration;
import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.versions.AbstractVersionsFixer;
import com.belraro.cli.autofix.versions.VersionsFixer;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.reports.BareStabilityAdvice;
import com.belraro.common.concepts.bare.reports.BareStabilitySingleReport;
import com.belraro.common.io.FileSource;
import com.belraro.servers.dependency.dotnet.MsprojFile;
import com.belraro.servers.dependency.dotnet.generators.AbstractBasicGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class MsprojVersionsFixer extends AbstractVersionsFixer {

    @Override
    public List<VersionsFixer.Change> process(Configuration config, LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program) throws IOException {
        if (report.language != Language.dotnet) {
            return NO_CHANGES;
        }

        List<VersionsFixer.Change> changes = new LinkedList<>();

        // We take a snapshot of the manifest and inject the snapshot with the changes
        // if needed
        List<MsprojFile> manifests = findAllManifests(build.getProjectFolder());

        // Passes run from widest to narrowest: AGGRESSIVE runs majors, minors and patches,
        // CONSERVATIVE runs minors and patches, and any other strategy runs patches only.
        if (program.strategy == Autofixer.Strategy.AGGRESSIVE) {
            applyChanges(build, report, program, changes, manifests, FOR_MAJORS);
        }
        if (program.strategy == Autofixer.Strategy.CONSERVATIVE || program.strategy == Autofixer.Strategy.AGGRESSIVE) {
            applyChanges(build, report, program, changes, manifests, FOR_MINORS);
        }
        applyChanges(build, report, program, changes, manifests, FOR_PATCHES);

        // Nothing is written when no pass produced a change.
        if (changes.size() > 0) {
            save(manifests, changes, program);
        }
        return changes;
    }

    /**
     * Files whose parsing throws IOException are logged and left out, so no pass ever edits them.
     */
    private List<MsprojFile> findAllManifests(File clientFolder) {
        List<MsprojFile> manifests = new ArrayList<>();
        List<File> files = AbstractBasicGenerator.findAllMsprojFiles(clientFolder);
        for (File file : files) {
            try {
                manifests.add(new MsprojFile(clientFolder, file));
            } catch (IOException e) {
                log.warn("Unexpected", e);
            }
        }
        return manifests;
    }

    /**
     * Only manifests flagged as changed are written.
     */
    private void save(List<MsprojFile> manifests, List<VersionsFixer.Change> allChanges, Autofixer.Program program) throws IOException {
        for (MsprojFile manifest : manifests) {
            if (manifest.hasChanges()) {
                save(manifest, allChanges, program);
            }
        }
    }

    private void save(MsprojFile manifest, List<VersionsFixer.Change> allChanges, Autofixer.Program program) throws IOException {
        switch (program.fixingMode) {
        // Every change from all manifests is marked live and counted here, not just the changes of
        // this manifest.
        case livefiles:
            manifest.save(manifest.getFile());
            allChanges.stream().forEach(c -> c.live());
            log.info("{} changes were applied live to file {}", allChanges.size(), manifest.getFile());
            break;
        case fixfiles:
            File fixFile = Autofixer.asFixfile(manifest.getFile());
            manifest.save(fixFile);
            log.info("{} changes were generated in the fix file {}", allChanges.size(), fixFile);
            break;
        // Simulate and pullreqs write nothing here; in pullreqs each edit was already saved inside
        // updateDependency.
        case simulate:
            log.info("{} changes were NOT generated anywhere but they will be reported", allChanges.size());
            break;
        case pullreqs:
            log.info("{} changes were generated as PR", allChanges.size());
            break;
        }
    }

    private void applyChanges(LocalBuild build, BareStabilitySingleReport report, Autofixer.Program program, List<VersionsFixer.Change> allChanges, List<MsprojFile> manifests, VersionsFixer.ChangeMaker maker) throws IOException {
        Set<BareStabilityAdvice> infos = report.versions;
        for (BareStabilityAdvice info : infos) {
            for (MsprojFile manifest : manifests) {
                updateDependency(build, manifest, report.language, info, maker, allChanges, program);
            }
        }
    }

    protected void updateDependency(LocalBuild build, MsprojFile manifest, Language language, BareStabilityAdvice info, VersionsFixer.ChangeMaker changeMaker, List<VersionsFixer.Change> allChanges, Autofixer.Program program) throws IOException {

        // Fist fetch the dependency from the project if present
        BareDependency depe = manifest.getDependency(info.name);

        // Unless the dependency is at the level specified by the manifest then we don't
        // proceed
        if (depe != null) {
            // The identity check also makes two null versions match.
            boolean matches = info.version == depe.version() || info.version.equals(depe.version());
            if (!matches) {
                return;
            }
        }

        // Prepare the change
        VersionsFixer.Change change = changeMaker.create(info, manifest.getFile(), language);

        // If we are not allowed to fix it, we backout
        if (depe != null && !change.isApplicable(depe.version())) {
            return;
        }

        // The supplier returns the change when the manifest was edited and null otherwise; it is
        // handed to the inherited updateManifest, whose boolean result decides whether the change
        // is recorded.
        boolean applied = updateManifest(build, program, manifest.getFile(), () -> {
            boolean done = false;
            if (depe != null) {
                done = manifest.updateDependencyVersion(info.name, info.version, change.newVersion, program.overridePackages);
            } else if (program.overridePackages && change.isAvailable() && isCorrectManifest(build, manifest, info)) {
                // Adding an absent package needs package overriding on, change.isAvailable() true,
                // and isCorrectManifest to find the advised name and version reported at this
                // manifest's location.
                done = manifest.addDependency(info.name, change.newVersion);
            }

            // In pull-request mode the edit is written straight away, not in save at the end.
            if (done && program.isPullRequest()) {
                manifest.save();
            }

            return done ? change : null;
        });

        if (applied) {
            // Each applied change counts as one edit in this manifest.
            allChanges.add(change.withCount(1));
        }

        // In pull-request mode the manifest is re-read after every advice, whether or not that
        // advice was applied.
        if (program.isPullRequest()) {
            manifest.reload();
        }

    }

    private boolean isCorrectManifest(LocalBuild build, MsprojFile manifest, BareStabilityAdvice advice) {
        BareDependency bare = findBareByAdviceAndManifest(build.getDependencies("dotnet"), advice, manifest);
        return bare != null;
    }

    /**
     * Depth-first search of the dependency tree: a node matches on equal name, equal version and a
     * location equal to the manifest's. The children of any node that does not fully match are
     * searched too, and the first hit is returned.
     */
    private BareDependency findBareByAdviceAndManifest(Collection<BareDependency> bares, BareStabilityAdvice advice, MsprojFile manifest) {
        for (BareDependency bare : bares) {
            if (Objects.equals(bare.name(), advice.name) && Objects.equals(bare.version(), advice.version)) {
                if (bare.locations().contains(manifest.getLocation())) {
                    log.debug("Found bare {} at manifest {}", bare, manifest);
                    return bare;
                }
            }
            BareDependency sub = findBareByAdviceAndManifest(bare.dependencies(), advice, manifest);
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    @Override
    public boolean supports(File folder) throws IOException {
        List<FileSource> files = AbstractBasicGenerator.findAllMsprojSources(folder);
        log.debug("Found msproj files: {}", files);
        return !files.isEmpty();
    }

}
