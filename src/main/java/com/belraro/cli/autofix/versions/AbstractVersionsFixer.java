/*
 * Applies a dependency change to a manifest, either directly or, in pull-request mode, inside a
 * backup and restore. In pull-request mode, updateManifest runs the supplied applicator and skips
 * changes the build already has. For a new change, it renames the edited manifest to that pull
 * request's file name, writes a JSON report beside it and marks the pull request finished. The
 * original manifest is then put back from the backup. generatePRChangeReport marks the change live
 * before serializing it.
 */
package com.belraro.cli.autofix.versions;

import com.belraro.cli.autofix.Autofixer;
import com.belraro.cli.autofix.PRInfo;
import com.belraro.cli.builds.LocalBuild;
import com.belraro.common.functions.Exceptional;
import com.belraro.common.functions.GsonFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public abstract class AbstractVersionsFixer implements VersionsFixer {

    protected boolean updateManifest(
            LocalBuild build,
            Autofixer.Program program,
            File manifest,
            Exceptional.Callable<VersionsFixer.Change, IOException> applicator) {
        VersionsFixer.Change change = null;
        try {
            if (!program.isPullRequest()) {
                // now it can really apply the change
                change = applicator.invoke();
            } else {
                log.debug("Creating file for PR {}", build.currentPR());

                // create a backup of the manifest so that it can be restored afterwards
                File backup = Autofixer.createBackup(manifest);
                // The finally block restores the manifest from the backup whether the pull-request
                // file is produced, skipped or an exception is thrown.
                try {
                    // now it can really apply the change
                    change = applicator.invoke();
                    // A null change or one equal to a change already in the build produces no
                    // pull-request files.
                    if (change != null && !build.hasChange(change)) {
                        // The edited manifest is moved aside under the pull-request name, so the
                        // restore below can put the original back in place.
                        manifest.renameTo(PRInfo.asPRFile(manifest, build.currentPR()));
                        generatePRChangeReport(
                                manifest.getParentFile(),
                                build.currentPR(),
                                change
                        );
                        build.currentPRFinished();
                    } else {
                        log.info(
                                "Will not generate PR for change {} as already present in the build: {}",
                                change, build.getChanges()
                        );
                        // Clearing the change makes the method report false for a skipped
                        // duplicate.
                        change = null;
                    }
                } catch (Exception e) {
                    // something went wrong while applying the change
                    log.warn("Unexpected!", e);
                } finally {
                    // restore the original manifest from the backup
                    Autofixer.restoreBackup(manifest, backup);
                }
            }
        } catch (IOException ex) {
            log.warn("Unexpected exception operating on manifest " + manifest, ex);
        }
        // If an exception is thrown after the applicator has returned, the change is still set
        // here, so the result is true.
        return change != null;
    }

    protected void generatePRChangeReport(File folder, int prnum, VersionsFixer.Change change) throws IOException {
        // Marking the change live first makes the written JSON record live as true.
        change.live();
        // The report file name comes from ".pr_change.json" in the manifest's folder, passed
        // through PRInfo.asPRFile with the pull-request number.
        File prFile = PRInfo.asPRFile(new File(folder, ".pr_change.json"), prnum);
        try (Writer writer = new BufferedWriter(new FileWriter(prFile))) {
            writer.write(GsonFunctions.prettyGson.toJson(change));
        }
        log.info("Create change file {} for change {}", prFile, change);
    }

}
