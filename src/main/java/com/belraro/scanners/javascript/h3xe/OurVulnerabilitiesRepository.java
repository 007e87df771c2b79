/*
 * Extends the retire.js repository by taking over the library list of an existing repository
 * through reflection. It then adds a CDN-style URI pattern to every named library and drops
 * unnamed or "dont check" entries. Because the list object is shared rather than copied, those
 * changes are also seen through the source repository. findByUri returns an empty list on any
 * exception, and findByNameAndVersion matches libraries directly against vulnerability version
 * ranges.
 */
package com.belraro.scanners.javascript.h3xe;

import com.h3xstream.retirejs.repo.JsLibrary;
import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.h3xstream.retirejs.repo.JsVulnerability;
import com.h3xstream.retirejs.repo.VulnerabilitiesRepository;
import com.h3xstream.retirejs.util.CompareVersionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OurVulnerabilitiesRepository extends VulnerabilitiesRepository {
    private static final Logger log = LoggerFactory.getLogger(OurVulnerabilitiesRepository.class);

    public OurVulnerabilitiesRepository(VulnerabilitiesRepository repo) {
        // The list must be set before addRegexForCDNs runs, since that method iterates and prunes
        // it.
        this.jsLibrares = getLibraries(repo);
        addRegexForCDNs();
    }

    /**
     * Version that never fails
     */
    public List<JsLibraryResult> findByUri(String uri) {
        try {
            return super.findByUri(uri);
        } catch (Exception any) {
            log.warn("Unexpected!", any);
            return Collections.emptyList();
        }
    }

    public List<JsLibraryResult> findByNameAndVersion(String name, String version) {
        List<JsLibraryResult> res = new ArrayList<>();

        for (JsLibrary lib : jsLibrares) {
            if (!name.equalsIgnoreCase(lib.getName()))
                continue;

            for (JsVulnerability vuln : lib.getVulnerabilities()) {
                
                // A null version never matches. Otherwise the version must be under below and, if
                // a lower bound is given, at or above it. For example, with below 1.9.0 and
                // atOrAbove 1.4.0, version 1.6.2 matches and 1.2 does not.
                boolean below = version != null
                        && CompareVersionUtil.isUnder(version, vuln.getBelow())
                        && (vuln.getAtOrAbove() == null
                        || CompareVersionUtil.atOrAbove(version, vuln.getAtOrAbove()));

                if (below) {
                    log.info("Vulnerability found: {} below {}", lib.getName(), vuln.getBelow());
                    res.add(new JsLibraryResult(lib, vuln, version, null, null));
                }
            }
        }

        return res;
    }

    /**
     * Patch the url of well know libraries to identify them when used from a known CDN
     */
    private void addRegexForCDNs() {

        // Entries are removed after the loop, because removing them while iterating the list would
        // fail.
        List<JsLibrary> removeme = new ArrayList<>();
        for (JsLibrary lib : jsLibrares) {

            if (lib.getName() != null && !"dont check".equals(lib.getName())) {

                List<String> regexes = lib.getUris();
                if (regexes == null) {
                    log.debug("No regex uris for library {}", lib.getName());
                    regexes = new ArrayList<String>();
                    lib.setUris(regexes);
                }

                // Matches paths such as "/3.3.1/js/jquery.min.js", with the version-like folder as
                // the first group. The library name is inserted as regex text.
                String regex = "/([0-9][0-9.a-z_\\\\-]+)/js/" + lib.getName() + "(\\.min)?\\.js";
                regexes.add(regex);

            } else {
                removeme.add(lib);
            }

        }

        jsLibrares.removeAll(removeme);

        log.debug("Added regexes for CDN style url recognition");
    }

    public static List<JsLibrary> getLibraries(VulnerabilitiesRepository repo) {
        try {
            // Reads the private library list of the given repository. Any failure is logged and
            // rethrown as a RuntimeException, so construction fails.
            Field field = VulnerabilitiesRepository.class.getDeclaredField("jsLibrares");
            field.setAccessible(true);
            return (List<JsLibrary>) field.get(repo);
        } catch (Exception ex) {
            log.warn("Unexpected!", ex);
            throw new RuntimeException("Unable to access VulnerabilitiesRepository libraries!");
        }
    }
}
