package com.belraro.cli.io;

import com.belraro.cli.contained.advisories.AdvisoriesDatabases;
import com.belraro.common.functions.Exceptional;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFS {

	/**
	 * getResource returns null for a missing resource, so this throws a NullPointerException;
	 * computePath catches it and yields a null path.
	 */
	public static final Exceptional.Function<String, URI, URISyntaxException> URI_GENERATOR = s -> ResourceFS.class.getResource(s).toURI();

	private static final Logger log = LoggerFactory.getLogger(ResourceFS.class);

	/**
	 * Anything that is not a directory passes, including paths that do not exist.
	 */
	public static final Predicate<Path> IS_FILE = path -> !Files.isDirectory(path);
	public static final Predicate<Path> IS_FOLDER = path -> Files.isDirectory(path);

	// The strategy that provides the URI of a resource path received in input
	private final Exceptional.Function<String, URI, URISyntaxException> uriGenerator;

	public ResourceFS() {
		this(URI_GENERATOR);
	}

	ResourceFS(Exceptional.Function<String, URI, URISyntaxException> uriGenerator) {
		this.uriGenerator = uriGenerator;
	}

	/**
	 * Find the resources inside of a given path. This is useful to access files on the
	 * classpath/OS filesystem
	 * 
	 * This routine returns a list of something that is created from the strings
	 * that represent the path of the accessible resources. The creator can
	 * use the information to return a custom type that is more meaningful in
	 * the context of what the resource is supposed to be.
	 * 
	 * For example, if the path points to a directory containing configuration
	 * files, the creator could read those files into something that is more
	 * indicative of what the file is.
	 * 
	 * This is how Files.list accepts a Path upfront and doesn't provide this
	 * flexibility.
	 */
	public <T> Set<T> list(String resourcePath, Predicate<Path> filter, Function<String, T> creator) {

		// Compute the path of the resources folder
		//
		Path dir = computePath(resourcePath);
		// An unresolvable resource gives an empty set rather than an exception.
		if (dir == null) {
			return Collections.emptySet();
		}
		try {

			// Scan the entries in the folder adding them to the result
			//
			return Files.list(dir)
						.filter(filter)
						.map(path -> asResourcePath(resourcePath, path))
						.map(path -> creator.apply(path))
						.collect(Collectors.toSet());
		} catch (Exception e) {

			// Something is off
			//
			log.warn("Unexpected exception", e);
		}
		return Collections.emptySet();
	}

	public int forEach(String resourcePath, Predicate<Path> filter, Consumer<String> consumer) {
		AtomicInteger count = new AtomicInteger(0);
		// Resolved relative to AdvisoriesDatabases and converted with Paths.get. Any failure,
		// including a missing resource, is logged and the count reached so far is returned.
		URL url = AdvisoriesDatabases.class.getResource(resourcePath);
		try {
			Files.list(Paths.get(url.toURI()))
				 .filter(filter)
				 .map(path -> asResourcePath(resourcePath, path))
				 .forEach(path -> {
					// Counts only the paths that passed the filter and were handed to the
					// consumer.
					count.incrementAndGet();
					consumer.accept(path);
				 });
		} catch (Exception e) {

			// Something is off
			//
			log.warn("Unexpected exception", e);
		}
		return count.intValue();
	}

	// Compute the path of the resource folder in the OS filesystem. If the
	// resources are located in a JAR file we will have to do some magic,
	private Path computePath(String resourcePath) {
		Path dir = null;
		try {

			// Compute the URI of the resource path
			//
			URI uri = uriGenerator.apply(resourcePath);
			String realResourcePath = uri.toString();
			if (isJarResource(realResourcePath)) {

				// The resources are located in a separate JAR file.
				//
				log.debug("Accessing a resource in a JAR file: {}", realResourcePath);
				// Example: "jar:file:/app/cli.jar!/advisories" splits into
				// "jar:file:/app/cli.jar", the URI of the JAR file system, and "/advisories", the
				// folder inside it. Any further '!' parts are ignored.
				String[] elems = realResourcePath.split("!");
				FileSystem fs = openFileSystem(URI.create(elems[0]));
				dir = fs.getPath(elems[1]);
			} else {

				// The resources are available on the classpath.
				//
				log.debug("Accessing a resource on the classpath: {}", realResourcePath);
				dir = Paths.get(uri);
			}
		} catch (Exception ex) {

			// Something is off
			//
			log.error("Unexpected exception resolving [" + resourcePath + "]", ex);
			dir = null;
		}
		return dir;
	}

	/**
	 * A JAR file system can be created only once per URI, and creating it again throws
	 * FileSystemAlreadyExistsException. So an open one is reused, and a new one is left open for
	 * later calls.
	 */
	private FileSystem openFileSystem(URI uriFS) throws IOException {
		try {

			// If the file system exists obtain a FS to it
			//
			return FileSystems.getFileSystem(uriFS);
		} catch (FileSystemNotFoundException ex) {

			// Create a new file system
			//
			return FileSystems.newFileSystem(uriFS, new HashMap<>());
		}
	}

	// Generate the path of the resource starting from the resource path
	//
	private String asResourcePath(String resourcePath, Path path) {
		String res = null;
		// Example: resourcePath "/advisories" and entry "db1" give "/advisories/db1".
		if (isJarResource(resourcePath)) {

			// Extract the part of the URI of the resource that is after the
			// exclamation mark
			//
			res = path.toString();
		} else {

			// Cannot use the OS specific separator here as we need '/'
			res = resourcePath + "/" + path.getFileName()
										   .toString();
		}

		// Drop the '/' at the tail of the resource path, if present
		//
		if (res.charAt(res.length() - 1) == '/') {

			// Drop the last '/'
			//
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	private boolean isJarResource(String resourcePath) {
		return resourcePath.startsWith("jar:");
	}
}
