/*
 * Builds a flat .NET dependency tree from the entry names of a "packages" subfolder, with one
 * child per entry under a single root named after an .sln file found from the folder, or "Project"
 * if none is found. supports() requires the subfolder to exist and to hold none of the Node.js
 * manifest file names listed in NpmConfig, so packages folders created by npm are left alone.
 * generateDependencies checks support, then exclusions, then splits each entry name into a package
 * name and a version. An empty or unlistable subfolder gives a failure outcome.
 */
package com.belraro.servers.dependency.dotnet.generators;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.servers.dependency.ManifestsInfo;
import com.belraro.servers.dependency.javascript.npm.NpmConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.PathMatcher;
import java.util.Collections;
import java.util.Set;

import org.aeonbits.owner.ConfigFactory;

public class ByPackagesFolder extends AbstractBasicGenerator {

	public ByPackagesFolder(Set<ManifestsInfo> manifestsInfo) {
		super(manifestsInfo);
	}

	@Override
	public boolean supports(File folder) {
		boolean exist = packagesSubfolder(folder).exists();
		log().debug("Packages folder exists in {}: {}", folder, exist);
		
		// The npm manifest search runs only when the subfolder exists, and it walks the subfolder
		// through FileFinder.
		if (exist && hasNpmManifests(packagesSubfolder(folder))) {
			log().debug("Packages folder contains Node.js manifest files hence it will be ignored");
			// this is a packages folder created by NPM
			return false;			
		}
		
		return exist;
	}

	@Override
	public Outcome generateDependencies(File folder, PathMatcher exclusions, Scope scope) throws IOException {
		log().debug("Generating .NET dependencies looking into packages subfolder");

		// Support is checked before exclusions, so an unsupported folder reports UNSUPPORTED even
		// if it also matches the exclusions.
		if (!supports(folder)) {
			log().debug("Folder {} unsupported", folder);
			return UNSUPPORTED;
		} 

		if (exclusions.matches(folder.toPath())) {
			log().debug("Folder {} excluded", folder);
			return EXCLUDED;
		} 
		
		BareDependency root = new BareDependency(findProjectName(folder, "Project"), "--", forRoot(scope));
			
		// File.list() returns null when the folder cannot be read, and that case is handled the
		// same way as an empty folder.
		String[] allFiles = packagesSubfolder(folder).list();
		if (allFiles != null && allFiles.length > 0) {
			for (String filename : allFiles) {
				BareDependency dependency = createFromFilename(filename, scope);
				if (dependency != null) {
					root.addDependency(dependency);
				}
			}
			log().debug("{} packages found in folder {}", root.dependencies().size(), folder);
		} else {
			log().debug("No packages found in folder {}", folder);
			return Outcome.failure(this, "No packages found");
		}
		
		return Outcome.success(this, Collections.singleton(root));
	}
	
	/**
	 * The first all-numeric dot-separated token switches every later token into the version. For
	 * example, "Newtonsoft.Json.12.0.3" gives the name "Newtonsoft.Json" and the version "12.0.3",
	 * and "Foo.1.Bar" gives "Foo" and "1.Bar". A name with no numeric token gets an empty version.
	 */
	private BareDependency createFromFilename(String filename, Scope scope) {
		StringBuilder name = new StringBuilder();
		StringBuilder version = new StringBuilder();
		boolean composingName = true;
		String[] tokens = filename.split("\\.");
		for (String token : tokens) {
			if (composingName) {
				if (StringFunctions.isNumeric(token)) {
					composingName = false;
				}
			}
			StringBuilder sb = composingName ? name : version;
			
			// The dot is added only between tokens, so neither part starts with a separator.
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(token);
		}
		return new BareDependency(name.toString(), version.toString(), forPackage(scope));
	}

	/**
	 * Strips the ".sln" suffix from the found file's name, so "MyApp.sln" becomes "MyApp".
	 */
	private String findProjectName(File folder, String defval) {
		String ext = ".sln";
		File file = findFileWithExtension(folder, ext, false);
		if (file != null) {
			String filename = file.getName();
			return filename == null
					? defval
					: filename.substring(0, filename.length() - ext.length()); 
		}
		return defval;
	}

	private File packagesSubfolder(File folder) {
		return new File(folder, "packages");
	}
	
	private boolean hasNpmManifests(File packagesSubfolder) {
		Set<String> npmManifestFiles = nodejsManifests();
		FileFinder finder = new FileFinder(file -> {
			return npmManifestFiles.contains(file.getName());
		});
		return !finder.search(packagesSubfolder).isEmpty();
	}
	
	private Set<String> nodejsManifests() {
		// A new OWNER config proxy is created on each call, which means on every npm check.
		NpmConfig config = ConfigFactory.create(NpmConfig.class);
		return config.nodejsManifestFiles();
	}

}
