/*
 * Builds one AdvisoriesDatabase per language from JSON advisories, all during construction.
 * Bundled resources are read first, from /advisories/singl/<db>/ and
 * /advisories/multi/<group>/<db>/. The external folder on disk follows, and is seeded with bundled
 * examples if it is absent. Every advisory passes through ingest, which cleans it and files it
 * under its library's language in dbs, creating that language's database on first use.
 */
package com.belraro.cli.contained.advisories;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.belraro.cli.io.ResourceFS;
import com.belraro.common.concepts.Language;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.FileFunctions;
import com.belraro.common.functions.GsonFunctions;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains (working) advisories databases. 
 */
public class AdvisoriesDatabases {
  /**
   * Forced onto every advisory read from the external folder, marking it apart from bundled ones.
   */
  private static final String SOURCE_EXT = "EXT";
  public static final String SYSP_EXTERNAL_ADVISORY_FOLDER = "external.advisories.folder";
  /**
   * Resolved once at class load from the user.home property.
   */
  public static final File DOTMETERIAN_FOLDER = new File(System.getProperty("user.home"), ".belraro");
  public static final Predicate<Path> IS_JSON = (path) -> path.toString().endsWith(".json");

  private static final Logger log = LoggerFactory.getLogger(AdvisoriesDatabases.class);

  private final ResourceFS resourceFS = new ResourceFS();
  private final Gson gson = newGsonBuilder().create();

  private final Map<Language, AdvisoriesDatabase> dbs = new HashMap<>();
  /**
   * Turns a classpath resource path into an Advisory, using the Gson below so language names are
   * mapped.
   */
  private final Function<String, Advisory> creator = (path) -> {
    try (Reader in = new InputStreamReader(AdvisoriesDatabases.class.getResourceAsStream(path));) {
      return gson.fromJson(in, Advisory.class);
    } catch (IOException e) {
      log.error("Cannot load advisory from resource path {}", path);
      return null;
    }
  };
  /**
   * Passed to resourceFS.forEach, so each bundled JSON file is parsed and ingested in turn.
   */
  private final Consumer<String> ingestor = (path) -> {
    Advisory advice = creator.apply(path);
    ingest(advice);
  };

  public AdvisoriesDatabases(boolean load) {
    // With load false, dbs stays empty, so getSupportedLanguages returns an empty set.
    if (load) {
      loadInternalDatabases();
      loadExternalDatabase();
      log.info("Database loaded: {}", dbs.keySet());
    } else {
      log.info("NO database loaded");
    }
  }

  /**
   * If the advisories database does not exist (if it has never been fed from an
   * external source) it will be created/populated with a sample advisories file
   * to let users know...
   */
  private void loadExternalDatabase() {
    File externalFolder = getExternalDatabaseFolder();
    // On first run the folder is created and filled with the sample advisories.
    if (!externalFolder.exists()) {
      createAndPopulateExternalFolder(externalFolder);
    }

    try {
      AtomicInteger count = new AtomicInteger();
      // Files.list is not recursive, so only .json files directly inside the folder are read.
      Files.list(externalFolder.toPath())
        .map(Path::toFile)
        .filter(f -> f.getName().endsWith(".json"))
        .forEach((f) -> {
          // Counts files attempted, including any that later fail to parse.
          count.incrementAndGet();
          ingestFromFile(f);
        });
      log.info("Loaded {} advisories from external database {} - {}", count.get(), externalFolder, getSupportedLanguages());
    } catch (NoSuchFileException e) {
      log.info("No external database available at '{}'", externalFolder);
    } catch (IOException e) {
      log.error("Unrecoverable error loading external database", e);
    }
  }

  private void createAndPopulateExternalFolder(File externalFolder) {
    log.debug("External folder {} does not exist - creating and adding sample file", externalFolder);

    externalFolder.mkdirs();
    try {
      // Each bundled example is copied under its own file name into the external folder.
      Set<File> files = resourceFS.list("/advisories/exmpl", ResourceFS.IS_FILE.and(IS_JSON), (x) -> new File(x));
      for (File file : files) {
        FileFunctions.copyResourceToFile(file.toString(), new File(externalFolder, file.getName()));
      }
    } catch (IOException e) {
      log.warn("Unable to populate external folder " + externalFolder, e);
    }
  }

  private void ingestFromFile(File f) {
    try (Reader reader = Files.newBufferedReader(f.toPath())) {
      Advisory advice = gson.fromJson(reader, Advisory.class);
      // Tagging happens before ingest, so the stored advisory already carries the external source.
      advice.forceSource(SOURCE_EXT);
      ingest(advice);
    } catch (Exception e) {
      log.error("Error trying to read advice from file " + f, e);
    }
  }

  private void loadInternalDatabases() {
    loadAllSingleDatabases();
    loadAllMultiDatabases();

    log.info("All internal databases loaded! Supported: {}", this.getSupportedLanguages());
    // Only languages that received at least one advisory get a line.
    for (Language lang : Language.forComponents()) {
      AdvisoriesDatabase db = dbs.get(lang);
      if (db != null) {
        log.info("- loaded {} advisories from all internal database for {}", db.size(), db.language());
      }
    }
  }

  private void loadAllMultiDatabases() {
    // Each subfolder here is treated like the singl root, so its own subfolders are the databases.
    Set<String> multiDatabasesPaths = resourceFS.list("/advisories/multi", ResourceFS.IS_FOLDER, (p) -> p.toString());
    for (String resourcePath : multiDatabasesPaths) {
      loadAllDatabases(resourcePath);
    }
  }

  private void loadAllSingleDatabases() {
    loadAllDatabases("/advisories/singl");
  }

  private void loadAllDatabases(String path) {
    Set<String> singleDatabasesPaths = resourceFS.list(path, ResourceFS.IS_FOLDER, (p) -> p.toString());
    for (String resourcePath : singleDatabasesPaths) {
      // forEach returns how many matching resources it handed to the ingestor.
      int count = resourceFS.forEach(resourcePath, ResourceFS.IS_FILE.and(IS_JSON), ingestor);
      log.info("Loaded {} advisories from internal database at {} - {}", count, resourcePath, this.getSupportedLanguages());
    }
  }

  /**
   * Adds the advice to the database of its language, creating that database
   * when needed.
   *
   * @param advice
   */
  private void ingest(Advisory advice) {
    // Cleanup runs before the language is read, so the language check sees the cleaned advisory.
    advice.cleanup();
    Language lang = advice.getLibrary().language;
    if (lang == null) {
      log.error("Cannot ingest advice {} as the language is not detected", advice);
      return;
    }
    dbs.computeIfAbsent(lang, (k) -> new AdvisoriesDatabase(lang)).ingest(advice);
  }

  public AdvisoriesDatabase getDatabase(Language language) {
    return dbs.get(language);
  }

  /**
   * Builds a standalone database without touching dbs, or returns null when the path holds no JSON
   * advisories. The language is taken from whichever element the set yields first, while all
   * advisories are kept.
   */
  AdvisoriesDatabase loadSingleDatabase(String resourcePath) throws IOException {
    Set<Advisory> advisories = loadAdvisoriesFrom(resourcePath);
    if (advisories.isEmpty()) {
      log.warn("Database at path {} not found!", resourcePath);
      return null;
    }
    Advisory first = CollectionFunctions.first(advisories);

    return new AdvisoriesDatabase(first.getLibrary().language, advisories);
  }

  private Set<Advisory> loadAdvisoriesFrom(String resourcePath) throws IOException {
    return resourceFS.list(resourcePath, ResourceFS.IS_FILE.and(IS_JSON), creator);
  }

  public static GsonBuilder newGsonBuilder() {
    GsonBuilder builder = GsonFunctions.newGsonBuilder();

    builder.registerTypeAdapter(Language.class, new JsonDeserializer<Language>() {
      @Override
      public Language deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String name = json.getAsString();
        // "elixir" is stored as erlang; any other name must match a Language constant exactly, or
        // valueOf throws IllegalArgumentException.
        if ("elixir".equals(name)) {
          return Language.erlang;
        } else {
          return Language.valueOf(name);
        }
      }
    });
    return builder;
  }

  public Set<Language> getSupportedLanguages() {
    // A live view of the map's keys, so it reflects any later ingest.
    return dbs.keySet();
  }

  public static File getExternalDatabaseFolder() {
    // Default is <user.home>/.belraro/data/advisories, made absolute.
    String defaultFolder = new File(new File(DOTMETERIAN_FOLDER, "data"), "advisories").getAbsolutePath();
    // The system property, when set, replaces the default folder under the user's home .belraro
    // directory.
    String selectedFolder = System.getProperty(SYSP_EXTERNAL_ADVISORY_FOLDER, defaultFolder);
    File folder = new File(selectedFolder);
    // Logged on every call, because the folder is resolved afresh each time.
    log.info("External database folder at: '{}'", folder);
    return folder;
  }
}
