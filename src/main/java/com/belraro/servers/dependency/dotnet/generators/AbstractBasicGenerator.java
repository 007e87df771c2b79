package com.belraro.servers.dependency.dotnet.generators;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.io.FileFinder;
import com.belraro.common.io.FileSource;
import com.belraro.servers.dependency.ManifestsInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBasicGenerator implements BasicGenerator {
	private static final Logger log = LoggerFactory.getLogger(BasicGenerator.class);

	/**
	 * Matches names ending in "proj" that have at least one character between the last dot and
	 * "proj". "app.csproj" matches and "app.proj" does not. Callers lowercase names before
	 * matching.
	 */
	public static final String MSBUILD_PROJ_REGEX = "(.*)\\.(.+)proj";
	
	protected Set<ManifestsInfo> manifestsInfo;

	public AbstractBasicGenerator(Set<ManifestsInfo> infos) {
		this.manifestsInfo = infos;
	}

	@Override
	public Outcome generateDependencies(File folder, PathMatcher exclusions) throws IOException {
		// Passes a null scope. Subclasses turn null into a default through forRoot or forPackage.
		return generateDependencies(folder, exclusions, null);
	}
	
	protected BareDependency.Scope forRoot(BareDependency.Scope scope) {
		return scope == null ? BareDependency.Scope.root : scope;
	}
	
	protected BareDependency.Scope forPackage(BareDependency.Scope scope) {
		return scope == null ? BareDependency.Scope.compile : scope;
	}

	public static File findFileWithExtension(File folder, String ext, boolean recursively) {
		AtomicReference<File> res = new AtomicReference<>();

		FileFinder ff = new FileFinder(f -> {
			// The name is lowercased but ext is not, so ext must be lowercase to match. Returns
			// null when nothing matches.
			return f.getName().toLowerCase().endsWith(ext);
		});
		ff.setRecursive(recursively);
		ff.scan(folder, f -> {
			res.set(f);
			return false;
		});
		return res.get();
	}

	/**
	 * Looks for the first file in the given folder whose lowercased name
	 * matches the regex, so that it can be later used, for example, to extract
	 * information from the file by the {@link BasicGenerator}
	 * 
	 * @param folder   Folder containing the files we want to compare
	 * @param regex    Pattern the lowercased filename must match
	 * @return The name of the first matching file, or null if no file matches
	 *         or the folder cannot be listed
	 */
	public static String findFilenameMatching(File folder, String regex) {
		String csproj = null;
		String[] allFiles = folder.list();
		if (allFiles != null) {
			for (String filename : allFiles) {
				String name = filename.toLowerCase();
				// Only the first match counts, and File.list gives no guaranteed order. With
				// several project files, which one is chosen is unspecified.
				if (name.matches(regex)) {
					log.debug("Found {} file in folder {}", name, folder);
					csproj = filename;
					break;
				}
			}
		}
		return csproj;
	}

	/**
	 * Returns the location of the <code>project.assets.json</code> file inside
	 * the <code>obj</code> subfolder of the given folder, without checking
	 * whether it exists.
	 * 
	 * @param folder   Project folder
	 * @return File object pointing to the assets file
	 */
	protected File assetsJson(File folder) {
		File obj = new File(folder, "obj");
		return new File(obj, "project.assets.json");
	}

	/**
	 * Extensions that match MSBUILD_PROJ_REGEX but are not .NET projects.
	 */
	private static final Set<String> NON_DOTNET_EXTENSIONS = new HashSet<>(
			Arrays.asList("xcodeproj", "lproj", "pbxproj"));

	public static List<File> findAllMsprojFiles(File folder) {
		Predicate<File> matcher = file -> {
			String filename = file.getName().toLowerCase();

			if (!filename.matches(MSBUILD_PROJ_REGEX))
				return false;
			
			// The extension is the text after the last dot. For example, "app.xcodeproj" gives
			// "xcodeproj".
			String extension = computeExtension(filename);
			if (NON_DOTNET_EXTENSIONS.contains(extension))
				return false;

			return true;
		};

		FileFinder res = new FileFinder(matcher);
		return res.scan(folder);
	}

	public static List<FileSource> findAllMsprojSources(File folder) {
		return findAllMsprojFiles(folder).stream().map(file -> new FileSource(file)).collect(Collectors.toList());
	}

	public static FileSource findMsprojSource(File folder) {
		File file = findMsprojFile(folder);
		return file == null ? null : new FileSource(file);
	}

	public static File findMsprojFile(File folder) {
		String filename = findFilenameMatching(folder, MSBUILD_PROJ_REGEX);
		if (filename == null)
			return null;

		// Only the first matching name is checked. If it has an excluded extension, null is
		// returned even when another valid project file sits in the same folder.
		String extension = computeExtension(filename);
		if (NON_DOTNET_EXTENSIONS.contains(extension)) {
			log.debug("This is not the project you are looking for: {}", filename);
			return null;
		}

		File file = new File(folder, filename);
		return file;
	}

	private static String computeExtension(String filename) {
		int i = filename.lastIndexOf('.');
		if (i != -1)
			return filename.substring(i + 1);
		// A name with no dot has no extension.
		return "";
	}
	
	protected Outcome outcomeAsDisabled() {
		return new Outcome(this, BareResult.asFailure("disabled"), Collections.emptySet());
	}

	protected Logger log() {
		// Logs under the concrete subclass, not under BasicGenerator.
		return LoggerFactory.getLogger(getClass());
	}

}
