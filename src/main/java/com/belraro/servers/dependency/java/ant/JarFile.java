/*
 * Describes one jar on disk. The constructor derives a name, version and artifact flag from the
 * file name and hashes the file with SHA-1. loadMetadata opens the jar to read its manifest and
 * the first embedded Maven pom. getLibraryName and getLibraryVersion prefer the pom values and
 * fall back to the lowercased manifest Implementation-Title and Implementation-Version. Both
 * therefore return null until loadMetadata has run and found one of these sources.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.tools.maven.PomScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarFile {

	private static final Logger log = LoggerFactory.getLogger(JarFile.class);
	private static final String[] ARTIFACT_EXTENSIONS = new String[] { "-javadoc", "-sources" };
	/**
	 * Delimiters that may be left between the name and the version once the version is cut off.
	 */
	private static final String[] VERSIONS_DELIMS = new String[] { "-", ".", "_" };
	
	public String name;
	public final String version;
	public final File file;
    public final String sha1;
    public final boolean isArtifact;

    private String pomFullName;
    private String pomVersion;
    private Manifest manifest;

    public JarFile(File file) throws IOException {
        String filename = file.getName();

        // Filename Comes as <libname>-<version>.jar or -javadoc.jar or -sources.jar
        filename = filename.substring(0, filename.length() - ".jar".length());
        boolean artifact = !filename.equals(withoutArtifact(filename));
        Matcher m = AntRunner.VERSION_PATTERN.matcher(filename);
        // The first group of VERSION_PATTERN is taken as the version. If it yields "2.4" for
        // "commons-io-2.4-sources", cutting at the first "2.4" gives "commons-io-", and stripping
        // the trailing '-' gives the name "commons-io". The -sources suffix goes along with
        // everything after the version.
        if (m.find()) {
            this.version = m.group(1);
            filename = withoutVersion(filename,this.version);
            this.name = withoutArtifact(filename);
        } else {
            this.version = null;
            this.name = withoutArtifact(filename);
        }

        this.file = file;
        // The whole file content is hashed at construction time, before any metadata is loaded.
        this.sha1 = FileFunctions.computeSHA1(file);
        // True only when the name without .jar ended in -javadoc or -sources.
        this.isArtifact = artifact;
    }

    public String getPomFullName() {
        return pomFullName;
    }

    public String getPomVersion() {
        return pomVersion;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public String getLibraryName() {
        if (pomFullName != null)
            return pomFullName;
        return toLowerCase(getAttribute("Implementation-Title"));
    }

    public String getLibraryVersion() {
        if (pomVersion != null)
            return pomVersion;
        return toLowerCase(getAttribute("Implementation-Version"));
    }

    public String getAttribute(String name) {
        // Null when loadMetadata has not run, the jar has no manifest, or loading the manifest
        // failed.
        if (manifest == null) return null;

        Attributes attributes = manifest.getMainAttributes();
        if (attributes != null) {
            return attributes.getValue(name);
        }
        return null;
    }

    @Override
    public String toString() {
        return "[" + "name=" + name + ", version=" + version + ", file=" + file + "]";
    }

    private static String withoutArtifact(String filename) {
        return removeExtensions(filename, ARTIFACT_EXTENSIONS);
    }

    private static String withoutVersion(String filename, String version) {
        int i = filename.indexOf(version);
        String result = (i != -1) ? filename.substring(0, i) : filename;

        return removeExtensions(result, VERSIONS_DELIMS);
    }

    /**
     * At most one suffix is removed, the first listed one that matches. With VERSIONS_DELIMS,
     * "commons-io-" becomes "commons-io".
     */
    private static String removeExtensions(String filename, String[] extensions) {
        for (String extension : extensions)
            if (filename.endsWith(extension))
                return filename.substring(0, filename.length() - extension.length());
        return filename;
    }

    public void loadMetadata() {
        // The jar is closed after both reads. Failures are logged rather than thrown, which leaves
        // the affected fields null.
        try (java.util.jar.JarFile jarFile = new java.util.jar.JarFile(file)) {
            loadManifest(jarFile);
            loadPomInfo(jarFile);
        } catch (IOException ex) {
            log.warn("Unexpected exception opening jar " + file, ex);
        }
    }

    private void loadManifest(java.util.jar.JarFile jarFile) throws IOException {
        try {
            manifest = jarFile.getManifest();
        } catch (IOException ex) {
            log.warn("Unexpected exception loading manifest from jar " + file, ex);
        }
    }

    private void loadPomInfo(java.util.jar.JarFile jarFile) throws IOException {
    	try {
    		Enumeration<JarEntry> entries = jarFile.entries();
    		JarEntry entry;
    		while (entries.hasMoreElements()) {
    			entry = entries.nextElement();
    			// Only the first entry under META-INF/maven whose name ends in pom.xml, ignoring
    			// case, is read. The return stops the scan even if that pom yields no dependency.
    			if (entry.getName().startsWith("META-INF/maven") && entry.getName().toLowerCase().endsWith("pom.xml")) {
    				try (InputStream in = jarFile.getInputStream(entry)) {
    					log.debug("Found pom.xml inside jar: {}", entry.getName());    				
    					loadPomInfo(in);
    				}
    				return;
    			}
    		}
    	} catch (IOException ex) {
    		log.warn("Unexpected exception loading pom info from jar " + file, ex);    		
    	}
    }

	private void loadPomInfo(InputStream in) throws IOException {
		PomScanner pom = new PomScanner();
		// The wrapper carries no URL, and the stream is owned by the caller's try block, which
		// closes it.
		PomScanner.Context ctx = pom.start(new InputStreamSource(in));
        BareDependency dep = pom.extractDependency(ctx);
		log.debug("Dependency found in jar {}: {}", file, dep);
		// Without an extracted dependency, both pom fields stay null and the getters fall back to
		// the manifest.
		if (dep != null) {
	        this.pomFullName = dep.name();
	        this.pomVersion = dep.version();
		}
	}

    private String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase();
    }
}
