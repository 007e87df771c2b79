package com.belraro.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use one instance per walk. It is backed by a HashSet, so it is not meant for concurrent use.
 */
public class RecursionDetector {

    private static final Logger log = LoggerFactory.getLogger(RecursionDetector.class);

    private Set<Path> visitedLinks = new HashSet<>();

    public boolean canVisit(File folder) {
        return canVisit(folder.toPath());
    }

    private boolean canVisit(Path path) {

        // Plain folders are always allowed. Their real paths are recorded so that a link whose
        // target equals one of them is refused.
        if (!Files.isSymbolicLink(path)) {
            try {
                visitedLinks.add(path.toRealPath());
            } catch (IOException e) {
                visitedLinks.add(path.toAbsolutePath().normalize());
            }
            return true;
        }

        try {
            // if the link has been visited already we don't want to go
            // in again, chances are we're recursing!
            Path target = path.toRealPath();
            // A second link to the same target is refused. A link that cannot be read is refused
            // as well.
            if (!visitedLinks.add(target)) {
                log.debug("Already visited symlink with target {}", target);
                return false;
            }

            log.debug("Okay to visit symlink with target {}", target);
            return true;

        } catch (IOException e) {
            log.debug("Unexpected!", e);
            return false;
        }
    }
}
