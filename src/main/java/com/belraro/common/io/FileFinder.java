/*
 * Walks a directory tree and collects the entries accepted by a predicate, which is either an
 * exact file-name test or one supplied by the caller. The scan methods test every entry, files and
 * folders alike, and descend into subfolders when recursion is on. The scanFolders methods visit
 * folders only, starting with the root itself. Both paths skip subtrees through isExcluded and
 * share one RecursionDetector per top-level call, so a symbolic link whose target was already seen
 * is not followed. A callback returning false cuts the walk short.
 */
package com.belraro.common.io;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileFinder {

    private static final Logger log = LoggerFactory.getLogger(FileFinder.class);

    private final Predicate<File> matcher;

    /**
     * Regular expressions, each matched against the whole path of a folder relative to the root,
     * so "target" excludes root/target but not root/a/target.
     */
    private List<String> excludeds = new ArrayList<>();
    private boolean excludeDotFolders = true;
    private boolean recursive = true;

    public FileFinder(String name) {
        this(file -> file.getName().equals(name));
    }

    public FileFinder(Predicate<File> matcher) {
        this.matcher = matcher;
    }

    public void excludeDotFolders(boolean exclude) {
        this.excludeDotFolders  = exclude;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void excludeFolder(String name) {
        excludeds.add(name);
    }

    public void excludeFolders(Collection<String> names) {
        excludeds.addAll(names);
    }

    public List<File> search(File root) {
        return scan(root);
    }

    public List<File> scan(File root) {
        List<File> result = new ArrayList<File>();
        scan(root, f -> {
            result.add(f);
            return true;
        });

        return result;
    }

    /**
     * The callback returns true to keep going and false to stop the current folder's loop.
     */
    public void scan(File root, Function<File, Boolean> what) {

        scan(root, what, new RecursionDetector());
    }

    public void scan(File root, Function<File, Boolean> what, RecursionDetector rd) {

        File[] files = root.listFiles();

        if (files != null) {

            for (File file : files) {

                // Matching is tested before exclusion, so an excluded folder can still be
                // reported; exclusion only stops descent into it. A false from the callback ends
                // this folder's remaining entries, subfolders included, and the parent's loop then
                // carries on.
                if (matcher.test(file)) {
                    if (!what.apply(file)) break;
                }

                if (recursive) {
                    if (file.isDirectory() && !isExcluded(root, file)) {
                        if (rd.canVisit(file)) {
                            scan(file, what, rd);
                        }
                    }
                }
            }
        }
    }

    public List<File> scanFolders(File root) {
        List<File> result = new ArrayList<File>();
        scanFolders(root, f -> {
            result.add(f);
            return true;
        });

        return result;
    }

    public void scanFolders(File root, Function<File, Boolean> what) {

        scanFolders(root, root, what, new RecursionDetector());
    }

    private void scanFolders(File root, File folder, Function<File, Boolean> what, RecursionDetector rd) {

        // A pattern-excluded folder is not reported, but only the dot-folder rule below stops
        // descent, so its subfolders are still walked. The recursive flag is not consulted on this
        // path.
        if (!isExcluded(root, folder) && matcher.test(folder)) {
            if(!what.apply(folder)) return;
        }

        // This is a reference comparison, so only the exact root object passed in is spared and a
        // dot-named root is still listed.
        if(excludeDotFolders && folder != root && isDotFolder(folder)) return;

        File[] subfolders = folder.listFiles(f -> f.isDirectory());
        if (subfolders != null) {

            for (File subfolder : subfolders) {

                if (rd.canVisit(subfolder)) {
                    scanFolders(root, subfolder, what, rd);
                }
            }
        }

    }

    private boolean isExcluded(File root, File folder) {
        if(excludeDotFolders && folder != root && isDotFolder(folder)) return true;

        // With no patterns the relative path is never computed.
        if(excludeds.isEmpty()) return false;

        boolean res = false;
        try {
            String name = relativize(root, folder);
            for (String excluded : excludeds) {
                if (name.matches(excluded)) {
                    res = true;
                }
            }
        } catch(Exception ex) {
            log.warn("Unexpected", ex);
            res = true;
        }
        return res;
    }

    private boolean isDotFolder(File folder) {
        // A folder counts as a dot folder if its name begins with '.' or the platform reports it
        // hidden.
        return folder.getName().charAt(0) == '.' || folder.isHidden();
    }

    public static String relativize(File root, File subfolder) {
        try {
            // this works most of the time
            URI base = URI.create(root.getAbsolutePath());
            URI sub  = URI.create(subfolder.getAbsolutePath());

            return base.relativize(sub).toString();
        }
        catch(IllegalArgumentException failsWhenFolderContainsSpaces)  {
            // so we have a simpler version here
            String rootPath = root.getAbsolutePath();
            String subfPath = subfolder.getAbsolutePath();
            // The fallback strips the root prefix by length, which requires subfolder to lie under
            // root. For example, root "/a b" and sub "/a b/c d" give "/c d", then "c d".
            String relative = subfPath.substring(rootPath.length());
            if (relative.charAt(0) == '/' || relative.charAt(0) == '\\') {
                relative = relative.substring(1);
            }
            return relative;
        }
    }


    /**
     * Creates and returns a FileFinder that is pre-configured for looking for Maven projects
     */
    public static final FileFinder forMaven() {
        // Matches any entry named pom.xml and skips descent into folders whose relative path is
        // exactly target.
        FileFinder finder = new FileFinder("pom.xml");
        finder.excludeFolder("target");
        return finder;
    }

}
