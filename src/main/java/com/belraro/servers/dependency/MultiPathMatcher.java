/*
 * Builds a PathMatcher from text entries and matches a path when any entry's matcher does. Each
 * entry becomes the hidden-folder matcher, a glob built around a bare word, or a glob used as
 * written. TRUE and FALSE are fixed matchers, and FALSE is returned when no entries are given.
 */
package com.belraro.servers.dependency;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiPathMatcher implements PathMatcher {
    public static final PathMatcher FALSE = new PathMatcher() {
        @Override
        public boolean matches(Path path) {
            return false;
        }

        @Override
        public String toString() {
            return "FALSE";
        }
    };

    public static final PathMatcher TRUE = new PathMatcher() {
        @Override
        public boolean matches(Path path) {
            return true;
        }

        @Override
        public String toString() {
            return "TRUE";
        }
    };


    /**
     * Matches when any element of the path other than "." is hidden, either by the file system's
     * hidden attribute or by a name starting with ".".
     */
    public static final PathMatcher MATCH_HIDDEN_FOLDERS = new PathMatcher() {
        @Override
        public boolean matches(Path path) {
            // Iterating a Path yields its name elements one at a time, so one hidden element
            // anywhere makes the whole path match.
            for (final Path part : path) {
                if (!part.toString().equals(".") && isHidden(part))
                    return true;
            }
            return false;
        }

        private boolean isHidden(Path path) {
            return isFileHiddenByPath(path) || isFileHiddenByName(path);
        }

        private boolean isFileHiddenByName(Path path) {
            Path filename = path.getFileName();
            return filename != null && filename.toString().startsWith(".");
        }

        // An IOException during the check counts as not hidden.
        private boolean isFileHiddenByPath(Path path) {
            try {
                if (!Files.isHidden(path))
                    return false;
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "MATCH_HIDDEN_FOLDERS";
        }
    };

    /**
     * Null or empty input gives FALSE, which matches nothing.
     */
    public static PathMatcher create(String... entries) {
        if (entries == null || entries.length == 0)
            return FALSE;
        else
            return new MultiPathMatcher(entries);
    }

    private final List<PathMatcher> matchers = new ArrayList<>();
    private final String asText;

    MultiPathMatcher(String[] entries) {
        for (final String entry : entries) {
            PathMatcher matcher;
            // The literal *** selects the hidden-folder matcher instead of a glob.
            if ("***".equals(entry)) {
                matcher = MATCH_HIDDEN_FOLDERS;
            } else {
                if (entry.matches("[a-zA-Z0-9]+"))
                    matcher = FileSystems.getDefault().getPathMatcher("glob:**/" + entry + "**");
                else
                    matcher = FileSystems.getDefault().getPathMatcher("glob:" + entry);
            }
            matchers.add(matcher);

        }
        // Keeps the original entries as text for toString.
        this.asText = Arrays.toString(entries);
    }


    @Override
    public boolean matches(Path path) {
        // One match is enough; with no matchers the result is false.
        for (PathMatcher matcher : matchers) {
            if (matcher.matches(path))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return asText;
    }
}
