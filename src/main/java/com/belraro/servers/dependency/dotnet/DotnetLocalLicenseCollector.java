/*
 * Gathers license information declared in .NET project files under a folder, keyed by the
 * project's dependency identity. It walks every directory depth-first, asks for a project source
 * in each, parses it as an MsprojFile and, when an identity is found, records licenses from its
 * expression, URL or file entry. Versionless projects take their version from a matching supplied
 * root. Failures are logged and never propagated, so the caller always gets a map, possibly
 * partial.
 */
package com.belraro.servers.dependency.dotnet;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileSource;
import com.belraro.servers.dependency.dotnet.generators.AbstractBasicGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DotnetLocalLicenseCollector {
    
    private static final Logger log = LoggerFactory.getLogger(DotnetLocalLicenseCollector.class);

    public DotnetLocalLicenseCollector() {
    }

    /**
     * Without roots, a versionless project keeps the identity read from its file.
     */
    public Map<BareDependency, Set<BareLicense>> collectFrom(File folder) {
        return collectFrom(folder, Collections.emptySet());
    }
        
    public Map<BareDependency, Set<BareLicense>> collectFrom(File folder, Set<BareDependency> roots) {
        Map<BareDependency, Set<BareLicense>> all = new HashMap<>();
        try {
            collectRecursively(folder, all, roots);
            log.debug("From folder {} collected licenses: {}", folder, all);
        } catch (Exception ex) {
            log.error("Unexpected", ex);
        }
        return all;
    }
    
    /**
     * listFiles returns null for a non-directory or an I/O error, which simply ends the descent
     * there.
     */
    private void collectRecursively(File folder, Map<BareDependency, Set<BareLicense>> all, Set<BareDependency> roots) {
        collectSingleLicense(folder, all, roots);
        
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collectRecursively(file, all, roots);
                }
            }
        }
    }
    
    private void collectSingleLicense(File folder, Map<BareDependency, Set<BareLicense>> all, Set<BareDependency> roots) {
        FileSource source = AbstractBasicGenerator.findMsprojSource(folder);
        if (source != null) {
            try {
                collectSingleLicense(folder, source, all, roots);
            } catch (IOException ex) {
                log.warn("Unexpected", ex);
            }
        }
    }
    
    /**
     * Precedence is expression, then URL, then file; valid data with all three empty adds nothing,
     * while invalid data maps the project to an empty set. A later project with an equal identity
     * replaces the earlier entry.
     */
    private void collectSingleLicense(File folder, FileSource source, Map<BareDependency, Set<BareLicense>> all, Set<BareDependency> roots) throws IOException {
        MsprojFile msproj = new MsprojFile(source);
        BareDependency root = findProjectRoot(msproj, roots);
        log.debug("From msproj {} found dependency {}", msproj, root);
        
        if (root != null) {
            MsprojFile.MsLicenseData data = msproj.extractLicenseData();
            log.debug("From license data {}", data);
            
            if (data.isValid()) {
                if (!StringFunctions.isEmpty(data.expression)) {
                    all.put(root, collectFromExpression(data.expression));
                } else if (!StringFunctions.isEmpty(data.url)) {
                    all.put(root, collectFromUrl(data.url));
                } else if (!StringFunctions.isEmpty(data.file)) {
                    all.put(root, collectFromFile(folder, data.file));
                }
            } else {
                all.put(root, Collections.emptySet());
            }
        }
    }
    
    /**
     * No name means no project identity. With a version the parsed identity is used; otherwise the
     * first root the stream finds with the same name supplies the version as a new root-scoped
     * node, and failing that the versionless identity is returned.
     */
    private BareDependency findProjectRoot(MsprojFile msproj, Set<BareDependency> roots) {
        BareDependency mayberoot = msproj.extractProjectRoot(null, "--");
        if (mayberoot.name() == null) {
            return null;
        } else if (!BareDependency.isNullVersion(mayberoot.version())) {
            return mayberoot;
        } else {
            return roots
                    .stream()
                    .filter(r -> r.name().equals(mayberoot.name()))
                    .map(r -> new BareDependency(r.name(), r.version(), BareDependency.Scope.root))
                    .findFirst()
                    .orElse(mayberoot);
        }
    }
    
    /**
     * Both paths are canonicalized before the prefix check, so a value such as ../LICENSE that
     * resolves above the project folder yields no license. The file is decoded with the platform
     * default charset.
     */
    private Set<BareLicense> collectFromFile(File folder, String path) {
        try {
            File base = folder.getCanonicalFile();
            File file = new File(base, path).getCanonicalFile();
            if (!file.toPath().startsWith(base.toPath())) {
                log.debug("License path {} is outside folder {}", path, folder);
                return Collections.emptySet();
            }
            String text = new String(Files.readAllBytes(file.toPath()));
            return Collections.singleton(new BareLicense(null, text, new String[0]));
        } catch (IOException e) {
            log.debug("Unable to load license info from folder {}, path {}", folder, path);
            return Collections.emptySet();
        }
    }
    
    private Set<BareLicense> collectFromUrl(String url) {
        return Collections.singleton(new BareLicense(null, new String[] { url }));
    }
    
    /**
     * Splits on single spaces and drops the operators, so MIT OR Apache-2.0 gives licenses MIT and
     * Apache-2.0; parenthesized groups keep their brackets inside the tokens.
     */
    private Set<BareLicense> collectFromExpression(String expression) {
        Set<BareLicense> licenses = new HashSet<>();
        String[] idens = expression.split(" ");
        for (String iden : idens) {
            
            // Best effort: ignore empty strings
            // and stuff like OR, AND (we don't support logic atm)
            if (iden.isEmpty() || "OR".equalsIgnoreCase(iden) || "AND".equalsIgnoreCase(iden)) 
                continue;
            
            licenses.add(new BareLicense(iden));
        }
        
        return licenses;
    }

}
