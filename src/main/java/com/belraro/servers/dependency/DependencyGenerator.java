/*
 * Declares what a dependency generator exposes for a scanned folder: running it, its dependencies,
 * licenses, build tool, language, exclusion and inclusion settings, and manifest info. It also
 * offers static helpers for language lookup, relative paths and stamping locations onto dependency
 * trees.
 */
package com.belraro.servers.dependency;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.concepts.bare.tools.BareDependencyTreeNavigator;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface DependencyGenerator {
    Result run(File folder) throws IOException;

    Collection<BareDependency> dependencies();

    BuildTool tool(File folder);

    boolean canProcess(File folder);

    Language language();

    Map<BareDependency, Set<BareLicense>> licenses();

    void setRootsExclusion(Set<String> roots);

    void setFolderExclusion(String[] exclusions);

    void setFolderInclusion(String[] inclusions);

    Set<ManifestsInfo> getManifestInfo();

    /**
     * Any exception, including one from an unknown or null name, yields defval; since the name is
     * lowercased first, it can only match a lowercase constant.
     */
    static Language toLanguage(String name, Language defval) {
        try {
            return Language.valueOf(name.toLowerCase());
        } catch (Exception e) {
            return defval;
        }
    }

    static String asRelative(File root, File folder) {
        return asRelativeForFolder(root, folder);
    }

    /**
     * Strips the root's parent path, so the root's own name stays in the result: root /a/b and
     * folder /a/b/c give /b/c. A folder that does not start with the parent path, or is no longer
     * than it, comes back unchanged.
     */
    static String asRelativeForFolder(File root, File folder) {
        String parentPath;
        if (root.getParent() != null) {
            parentPath = root.getParent().toString();
        } else {
            parentPath = root.toString();
        }
        String folderPath = folder.toString();
        if (folderPath.length() > parentPath.length() && folderPath.startsWith(parentPath)) {
            return folderPath.substring(parentPath.length());
        } else {
            return folderPath;
        }
    }

    /**
     * Unlike the folder variant, this strips the root itself: root /a/b and file /a/b/c.txt give
     * /c.txt.
     */
    static String asRelativeForFile(File root, File file) {
        String filePath = file.toString();
        String rootPath = root.toString();
        if (filePath.length() > rootPath.length() && filePath.startsWith(rootPath)) {
            return filePath.substring(rootPath.length());
        } else {
            return filePath;
        }
    }

    static void updateAllLocations(Collection<BareDependency> dependencies, Set<String> locations) {
        for (BareDependency dependency : dependencies) {
            // Every node the navigator reaches from each root receives the same locations set.
            BareDependencyTreeNavigator.navigateAndApply(dependency, dep -> {
                dep.updateLocations(locations);
                return false;
            }, 20);
        }
    }
}
