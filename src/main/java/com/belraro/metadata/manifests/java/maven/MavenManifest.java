/*
 * Facade over pom.xml parsing: the constructor runs PomXmlParser on the file once and keeps the
 * resulting PomXml, setting valid only when parsing returns normally. Any exception, including one
 * from an unreadable or missing file, is logged at debug level and leaves pomXml null and valid
 * false. findDependency and getDependencies both read the dependencies of that PomXml, so they
 * rely on a successful parse. Equality and hash code use only the file.
 */
package com.belraro.metadata.manifests.java.maven;

import com.belraro.metadata.base.FileSource;
import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.ManifestFile;
import com.belraro.metadata.manifests.java.JavaDependency;
import com.belraro.metadata.manifests.java.maven.parsers.PomXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to act as a facade to hide a bunch of nested classes that
 * together allow for the parsing of the given pom.xml file. This
 * implementation does not require maven itself to be present, although it
 * <b>does</b> require the pom.xml file to exist.
 */
public class MavenManifest implements ManifestFile {
    private static final Logger log = LoggerFactory.getLogger(MavenManifest.class);

    private File pomFile;
    private PomXml pomXml;
    private Boolean valid = false;

    public MavenManifest(File pomFile) {
        this.pomFile = pomFile;
        PomXmlParser parser = new PomXmlParser();
        // The catch below takes any Exception, not just ManifestParseException, so runtime
        // failures from the mapper or the deserializers also leave the manifest invalid.
        try {
            this.pomXml = parser.parse(createFileSource(pomFile));
            valid = true;
            log.debug("Successfully loaded {} via {}", pomXml, pomFile);
        } catch (Exception e) {
            // The parsing failed for some reason
            log.debug("Failed to parse pom " + pomFile, e);
        }
    }

    /**
     * Each getInputStream call opens a new FileInputStream, so the file is opened only when the
     * parser reads it and can be read again. toString yields the path, which PomXmlParser puts
     * into its error messages.
     */
    private FileSource createFileSource(final File file) {
        return new FileSource() {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(file);
            }

            @Override
            public String toString() {
                return file.toString();
            }
        };
    }

    @Override
    public DependencyLocation findDependency(String name, String version) {
        // Exact, case-sensitive match on both name and version. With duplicates, the first in
        // document order wins, and null means there is no match.
        return pomXml.dependencies().stream().filter(dep -> name.equals(dep.getName()) && version.equals(dep.getVersion()))
                .findFirst().orElse(null);
    }

    @Override
    public File getFile() {
        return pomFile;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public List<DependencyLocation> getDependencies() {
        List<DependencyLocation> dependencies = new ArrayList<>();
        for (JavaDependency dep : pomXml.dependencies()) {
            dependencies.add(dep);
        }
        return dependencies;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((pomFile == null) ? 0 : pomFile.hashCode());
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
        MavenManifest other = (MavenManifest) obj;
        if (pomFile == null) {
            if (other.pomFile != null)
                return false;
        } else if (!pomFile.equals(other.pomFile))
            return false;
        return true;
    }
}
