/*
 * Resolves loosely written script names to cdnjs library names and fetches their metadata from the
 * cdnjs API. At construction it may download and cache the full library list and pull every name
 * into an in-memory set. When that set is non-empty, lookups are matched against it; otherwise
 * candidates are probed online. Candidates come from a configured mapping or from generated
 * spelling variants, and getLibraryInfo tries direct fetches first and a search query second.
 * Per-library API calls share one rate limiter.
 */
package com.belraro.scanners.javascript.cdnjs;

import static com.belraro.common.functions.GsonFunctions.asString;
import static com.belraro.common.functions.GsonFunctions.gson;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.RemoteSource;
import com.belraro.common.io.SmartDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.aeonbits.owner.ConfigFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Cdnjs {

    /**
     * Colon, backslash and slash; any of them in a name makes isRubbishName reject it.
     */
    private static final String FORBIDDEN_CHARS_IN_NAME = ":\\/";
    
    private static final String JS_EXTNSN = ".js";
    private static final String JS_SUFFIX = "js";

    /**
     * Suffixes stripped by extractRoot, checked in this order with only the first match removed;
     * compound suffixes come before their shorter parts, so "x.min.js" loses ".min.js" rather than
     * just ".js".
     */
    public static final String[] JS_EXTENTIONS = {
            ".minified.js",
            ".min.js",
            ".minified",
            "-min",
            ".min",
            ".all.js",
            ".all",
            ".lite.js",
            ".lite",
            ".chunk.js",
            ".chunk",
            ".main.js",
            ".main",
            ".pkgd.js",
            ".pkgd",
            ".bundle.js",
            ".bundle",
            JS_EXTNSN
    };

    private static final Logger log = LoggerFactory.getLogger(Cdnjs.class);

    /**
     * Every library name from the downloaded list; empty when no client was given or loading
     * failed, which switches lookups to online mode.
     */
    private final Set<String> names;

    private final RateLimiter limiter;

    private final CdnjsConfig config;

    /**
     * Overrides from a lower-cased script name to a cdnjs name, parsed from config.
     */
    private final Properties mappings;

    public Cdnjs(CdnjsConfig config) {
        // Without a client the name list is never downloaded, so every lookup goes online.
        this(config, null);
    }

    @Autowired
    public Cdnjs(CdnjsConfig config, @Qualifier("vanilla") HttpClient client) {
        this.config = config;
        this.limiter = RateLimiter.create(config.cdnjsMaxCallsPerSecond());
        this.mappings = extractMappings(config.cdnjsNameMappings());
        this.names = loadAllNames(config, client);
    }

    /**
     * Parses properties text such as "bootstrap=twitter-bootstrap"; on a read error it logs the
     * text and still returns the mappings object.
     */
    public static Properties extractMappings(String configText) {
        Properties mappings = new Properties();
        try {
            mappings.load(new StringReader(configText));
        } catch (IOException e) {
            log.warn("Unable to load names mapping:\n{}", configText);
        }
        return mappings;
    }

    /**
     * Returns null for rejected names. The cache path only accepts spelling variants present in
     * the list, while the online path also accepts a search result.
     */
    public String getLibraryName(String name) {
        if (isRubbishName(name)) {
            log.debug("Skipping library '{}': the name is weird :)", name);
            return null;
        }
        if (hasNameCache()) {
            return getLibraryNameFromCache(name);
        }
        return getLibraryNameOnline(name);
    }

    public boolean hasNameCache() {
        return !names.isEmpty();
    }

    /**
     * Reuses the full getLibraryInfo lookup and reads only its name field.
     */
    private String getLibraryNameOnline(String name) {
        JsonObject info = getLibraryInfo(name, null);
        return info != null ? asString(info.get("name")) : null;
    }

    /**
     * An exact hit wins first; otherwise the first candidate in insertion order that is in the
     * list is returned.
     */
    public String getLibraryNameFromCache(String name) {
        if (names.contains(name)) {
            return name;
        }
        Set<String> maybenames = createNames(name);
        return getLibraryNameFromCache(maybenames);
    }

    private String getLibraryNameFromCache(Set<String> maybenames) {
        for (String maybename : maybenames) {
            if (names.contains(maybename))
                return maybename;
        }
        return null;
    }

    /**
     * With a name cache, only the first candidate present in the list is fetched; without one,
     * each candidate is fetched until a response carries a name. If neither yields a result, the
     * search endpoint is tried. Rejected names and total misses give an empty object rather than
     * null, so callers can read fields directly.
     */
    public JsonObject getLibraryInfo(String name, String fields) {
        if (isWordpressPlugin(name) || isRubbishName(name))
            return empty();

        JsonObject res = null;

        Set<String> maybenames = createNames(name);
        if (hasNameCache()) {
            String realName = getLibraryNameFromCache(maybenames);
            if (realName != null)
                res = getDirect(CollectionFunctions.asSet(realName), fields);
        } else {
            res = getDirect(maybenames, fields);
        }

        // Also reached when the cache holds none of the candidates.
        if (res == null) {
            res = getViaQuery(name, maybenames, fields);
            if (res == null) {
                return empty();
            }
        }
        return res;
    }

    private JsonObject empty() {
        return new JsonObject();
    }

    private JsonObject getViaQuery(String name, Set<String> maybenames, String fields) {
        String realname = getNameViaQuery(name, maybenames);
        if (realname != null) {
            return getInfo(realname, fields);
        } else {
            return null;
        }
    }

    /**
     * Queries the search endpoint and takes only the first result, accepting it only if it equals
     * a candidate ignoring case; searching "prettyphoto" with candidate "prettyphoto" accepts a
     * first result named "prettyPhoto". An empty result list or any I/O or parse failure is logged
     * and gives null.
     */
    private String getNameViaQuery(String name, Set<String> maybenames) {
        String path = config.cdnjsApiRoot().toExternalForm() + "libraries?search=" + name;

        try {
            // Blocks until the limiter grants a permit, keeping calls within
            // cdnjsMaxCallsPerSecond.
            limiter.acquire();
            log.debug("url is {}", path);
            RemoteSource source = new RemoteSource(new URL(path));
            try (JsonReader reader = new JsonReader(
                    new InputStreamReader(new BufferedInputStream(source.openInputStream())))) {
                JsonObject json = gson.fromJson(reader, JsonObject.class);
                JsonArray results = (JsonArray) json.get("results");
                JsonObject result = (JsonObject) results.get(0);
                String foundname = asString(result.get("name"));
                for (String maybename : maybenames) {
                    if (foundname.equalsIgnoreCase(maybename))
                        return foundname;
                }
            }
        } catch (Exception ex) {
            log.warn("Unexpected exception accessing url " + path);
        }
        return null;
    }

    /**
     * Fetches candidates in order and returns the first response that has a name; getInfo returns
     * an empty object on failure, which lets the loop move on.
     */
    private JsonObject getDirect(Set<String> maybenames, String fields) {
        for (String maybename : maybenames) {
            JsonObject info = getInfo(maybename, fields);
            if (info.get("name") != null)
                return info;
        }
        return null;
    }

    /**
     * The name field is always requested so getDirect can test for it; fields "version" gives
     * "libraries/x?fields=name,version".
     */
    private JsonObject getInfo(String name, String fields) {
        String path = config.cdnjsApiRoot().toExternalForm() + "libraries/" + name + "?fields=name"
                + (fields == null ? "" : ("," + fields));
        try {
            limiter.acquire();
            log.debug("url is {}", path);
            RemoteSource source = new RemoteSource(new URL(path));
            try (JsonReader reader = new JsonReader(
                    new InputStreamReader(new BufferedInputStream(source.openInputStream())))) {
                return gson.fromJson(reader, JsonObject.class);
            }
        } catch (Exception ex) {
            log.warn("Unexpected exception accessing url " + path, ex);
            // An empty object instead of an exception, so one failed candidate does not stop the
            // search.
            return empty();
        }
    }

    /**
     * A mapping, looked up by the trimmed lower-cased name, replaces all generated variants; with
     * the default config "Bootstrap" yields only "twitter-bootstrap".
     */
    Set<String> createNames(String name) {

        String mapped = mappings.getProperty(name.toLowerCase().trim());
        if (mapped != null)
            return CollectionFunctions.asSet(mapped);

        return createMaybeNames(name);
    }

    /**
     * Builds candidates in a LinkedHashSet so the original name is tried first and duplicates drop
     * out. For "jquery.cookie.min.js" the root is "jquery.cookie", and the variants include
     * "jquerycookie", "cookie", "jquery.cookiejs", "Jquery.cookie", "jquery-cookie" and their
     * ".js" forms.
     */
    public static Set<String> createMaybeNames(String name) {
        String root = extractRoot(name);

        Set<String> names = new LinkedHashSet<String>();
        names.add(name);
        names.add(root);
        addCommonVariations(root, names);
        addMutationOnCaseAndExtension(root, names);
        addMutationOnCaseAndExtension(root.replaceAll("\\.", "-"), names);
        addMutationOnCaseAndExtension(root.replaceAll("-", "\\."), names);

        return names;
    }

    /**
     * Suffixes match case-insensitively, but the cut is made on the original name, keeping its
     * case: "Swiper.MIN.js" gives "Swiper". A name with no listed suffix is returned whole.
     */
    public static String extractRoot(String name) {
        String root = name.toLowerCase();
        for (String extension : JS_EXTENTIONS) {
            if (root.endsWith(extension)) {
                return name.substring(0, name.length() - extension.length());
            }
        }
        return name;
    }

    /**
     * An empty root adds nothing.
     */
    public static void addCommonVariations(String name, Set<String> names) {
        if (name.length() == 0)
            return;

        names.add(name.toLowerCase());
        names.add(name.replaceAll("-", ""));
        names.add(name.replaceAll("\\.", ""));
        // Prefixed forms are added only when "jquery" is absent, so an already prefixed name is
        // not prefixed twice.
        if (!name.contains("jquery")) {
            names.add("jquery." + name.toLowerCase());
            names.add("jquery-" + name.toLowerCase());
        }
        if (name.startsWith("jquery.")) {
            names.add(name.replace("jquery.", "jquery"));
            names.add(name.replace("jquery.", ""));
        }

        // The replacement changes every occurrence of "js", so "momentjs" adds "moment.js".
        if (name.endsWith(JS_SUFFIX) && !name.endsWith(JS_EXTNSN)) {
            names.add(name.replace(JS_SUFFIX, JS_EXTNSN));
        }
        // Appends "js" with no dot, so "swiper" adds "swiperjs".
        if (!name.endsWith(JS_SUFFIX)) {
            names.add(name + JS_SUFFIX);
        }

        if (name.endsWith(".core")) {
            names.add(name.replace(".core", ""));
        }
    }

    /**
     * Adds both first-letter cases, with and without ".js": "swiper" gives "swiper", "Swiper",
     * "swiper.js" and "Swiper.js".
     */
    public static void addMutationOnCaseAndExtension(String root, Set<String> names) {
        if (root.length() == 0)
            return;

        names.add(Character.toLowerCase(root.charAt(0)) + root.substring(1));
        names.add(Character.toUpperCase(root.charAt(0)) + root.substring(1));
        names.add(Character.toLowerCase(root.charAt(0)) + root.substring(1) + ".js");
        names.add(Character.toUpperCase(root.charAt(0)) + root.substring(1) + ".js");
    }

    /**
     * Names with these prefixes are never looked up; getLibraryInfo returns an empty object for
     * them.
     */
    public static boolean isWordpressPlugin(String name) {
        String lname = name.toLowerCase();
        return lname.startsWith("wp-") || lname.startsWith("wpss-");
    }

    /**
     * One trailing ".js" is removed before the checks, so ".js" alone becomes empty and "1.2.3.js"
     * becomes "1.2.3", which is rejected as digits and dots only. Names starting with "@" or
     * containing a slash, backslash or colon are rejected too.
     */
    public static boolean isRubbishName(String aName) {
        String name = aName.endsWith(JS_EXTNSN) ? aName.substring(0, aName.length()-JS_EXTNSN.length()) : aName;
        if (StringFunctions.isEmpty(name))
            return true;
        if (name.charAt(0) == '@')
            return true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (FORBIDDEN_CHARS_IN_NAME.indexOf(c) != -1)
                return true;
        }
        if (isDigitsOrDotsOrSpacesOnly(name))
            return true;
        return false;
    }

    /**
     * Also true for an empty string, though isRubbishName has already rejected that case.
     */
    private static boolean isDigitsOrDotsOrSpacesOnly(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '.' && !Character.isDigit(c) && !Character.isSpaceChar(c))
                return false;
        }
        return true;
    }

    /**
     * A null client or any failure leaves the set empty, which hasNameCache reports as no cache.
     */
    private Set<String> loadAllNames(CdnjsConfig config, HttpClient client) {
        Set<String> allNames = Collections.emptySet();
        if (client != null) {
            try {
                File librariesFile = downloadLibrariesFileIfRequired(config, client);
                allNames = loadAllNames(librariesFile);
            } catch (Exception e) {
                log.debug("Unable to create cdnjs cache", e);
            }
        }
        return allNames;
    }

    /**
     * SmartDownloader is given the staleness limit in seconds. The expected path is returned even
     * if the download failed, so a missing file surfaces only when loadAllNames reads it and its
     * exception is caught above.
     */
    private File downloadLibrariesFileIfRequired(CdnjsConfig config, HttpClient client) throws IOException {
        File folder = config.cdnjsCacheFolder();
        folder.mkdirs();
        log.debug("CDNJS cache folder: {}", folder);
        File librariesFile = new File(folder, config.cdnjsLibrariesFilename());
        // Joined by plain concatenation, so the API root needs its trailing slash; the defaults
        // give the root followed by "libraries".
        String librariesFileUrl = config.cdnjsApiRoot() + config.cdnjsLibrariesFilename();
        try {
            SmartDownloader.DownloadResult dr = new SmartDownloader(client, folder, config.cdnjsListMaxStaleTimeInMinutes() * 60, false).getNow(librariesFileUrl);
            // A mismatch is only logged; the configured path is still returned.
            if (!librariesFile.equals(dr.file)) {
                log.error("CDNJS libraries were downloaded in the wrong place? config={}, downloaded={}", librariesFile, dr.file);
            }
        } catch (Exception any) {
            log.warn("Unable to download CDNJS librarie file from " + librariesFileUrl, any);
        }
        return librariesFile;
    }

    /**
     * Scans the list one character at a time instead of parsing it whole. Everything before the
     * first '[' is skipped, each '{' starts a capture and the next '}' ends it, and text outside a
     * capture is discarded. Each captured object goes to process, and captures that fail to parse
     * are skipped.
     */
    private static Set<String> loadAllNames(File librariesFile) throws IOException, FileNotFoundException {
        Set<String> names = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(librariesFile))) {
            int c;
            boolean looking = false;
            boolean appending = false;
            StringBuilder sb = new StringBuilder();
            while ((c = reader.read()) != -1) {
                if (looking) {
                    sb.append((char)c);
                    if (c == '{') {
                        appending = true;
                    } else if (c == '}') {
                        String name = process(sb.toString());
                        if (name != null) {
                            names.add(name);
                        }
                        appending = false;
                    }
                    if (!appending) {
                        sb.setLength(0);
                    }
                } else {
                    if (c == '[') {
                        looking = true;
                    }
                }
            }
        }
        return names;
    }

    /**
     * Returns null for text that is not valid JSON.
     */
    private static String process(String json) {
        try {
            JsonObject obj = gson.fromJson(json, JsonObject.class);
            return asString(obj.get("name"));
        } catch (Exception ignore) {
            // ignore bad JSON
            return null;
        }
    }

    /**
     * Prints a table of input name, resolved name and full response for each name in the first
     * array, with config taken from system properties.
     */
    public static void main(String[] args) throws Exception {

        Cdnjs finder = forTest(HttpClients.createDefault());
        String[] names = { "jquery.prettyPhoto" };

        String names2[] = { "Modernizr", "Swiper", "acpjs", "autocomplete", "bootstrap", "bxslider", "captureplus",
                "caroufredsel", "core", "jquery.core", "core", "flexslider", "frontend", "glow",
                "hoverIntent", "imagesloaded", "init", "jCarousel", "jcresp", "jquery", "jquery-appear",
                "jquery-migrate", "jquery-ui", "jquery-ui-dialog", "jquery.accordion",
                "jquery.colorbox", "jquery.cookie", "jquery.cycle.all", "jquery.cycle2",
                "jquery.dcjqaccordion", "jquery.isotope", "jquery.nicescroll", "jquery.prettyPhoto",
                "mediaelement-and-player", "menu", "mediaelement-migrate", "nectar-love", "orbit",
                "position", "prettyphoto", "respond", "scripts", "sticky", "superfish", "swipe",
                "theme-my-login", "ui", "widget", "wp-a11y", "wp-embed", "wp-gallery-custom-links",
                "wp-mediaelement", "wpss-search-suggest" };

        Map<String, String> result = new TreeMap<>();
        Map<String, JsonObject> resultInfo = new TreeMap<>();
        for (String name : names) {
            JsonObject json = finder.getLibraryInfo(name, "name");
            String thename = asString(json.get("name"));
            result.put(name, thename);
            resultInfo.put(name, json);
        }

        System.out.println();

        for (String name : result.keySet()) {
            String thename = result.get(name);
            JsonObject json = resultInfo.get(name);
            System.out.printf("%-30s%-30s%s%n", name, thename, json);
        }
    }

    /**
     * Config values come from system properties and fall back to the declared defaults.
     */
    public static Cdnjs forTest(HttpClient httpClient) {
        CdnjsConfig config = ConfigFactory.create(CdnjsConfig.class, System.getProperties());
        return new Cdnjs(config, httpClient);
    }
}
