/*
 * Finds .NET DLL files under a folder and turns each into a BareComponent by reading its embedded
 * file properties through exiftool. collect scans with FileFinder and keeps only .dll files whose
 * parent folder passes two folder matchers. It then asks Exiftool for each file's properties and
 * maps the name, version and license fields. Folder filters come from two places: the config's DLL
 * folder patterns, applied once in the constructor, and standard patterns given later through
 * setFolderExclusion and setFolderInclusion, which must be set before collect or supports for them
 * to apply.
 */
package com.belraro.servers.dependency.dotnet.dll;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareComponent;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.functions.StringFunctions;
import com.belraro.common.io.FileFinder;
import com.belraro.common.system.Shell;
import com.belraro.servers.dependency.FolderMatcher;
import com.belraro.servers.dependency.MultiPathMatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DllScanner {
	private static final Logger log = LoggerFactory.getLogger(DllScanner.class);

	private final Exiftool exif;
	/**
	 * Filled only through the public setters; a DLL is kept only when both this matcher and
	 * dllFolderMatcher accept its parent folder.
	 */
	private FolderMatcher standardFolderMatcher = new FolderMatcher();
	private FolderMatcher dllFolderMatcher = new FolderMatcher();

	public DllScanner(DllScannerConfig config, Shell shell) {
		this(config, new Exiftool(config, shell));
	}

	protected DllScanner(DllScannerConfig config, Exiftool exiftool) {
		this.exif = exiftool;

		// Patterns are applied only when the config lists at least one, so an empty setting leaves
		// the matcher as constructed.
		if (CollectionFunctions.length(config.getExcludedDllFolders()) > 0)
			dllFolderMatcher.setExclusions(MultiPathMatcher.create(config.getExcludedDllFolders()));

		if (CollectionFunctions.length(config.getIncludedDllFolders()) > 0)
			dllFolderMatcher.setInclusions(MultiPathMatcher.create(config.getIncludedDllFolders()));
	}

	public void setFolderExclusion(String[] patterns) {
		standardFolderMatcher.setExclusions(MultiPathMatcher.create(patterns));
	}

	public void setFolderInclusion(String[] patterns) {
		standardFolderMatcher.setInclusions(MultiPathMatcher.create(patterns));
	}

	/**
	 * Any exception during scanning or parsing is logged and turned into an empty list, so callers
	 * get no components rather than a failure.
	 */
	public List<BareComponent> collect(File folder) {
		try {
			return doCollect(folder);
		} catch (Exception any) {
			log.warn("Unexpected!", any);
			return Collections.emptyList();
		}
	}

	private List<BareComponent> doCollect(File folder) {
		List<File> dlls = collectDlls(folder);
		if (dlls.isEmpty())
			return Collections.emptyList();

		List<BareComponent> components = new ArrayList<>();
		// DLLs whose properties cannot be read or that lack an internal name are skipped, and the
		// rest keep the scan order.
		for (File dll : dlls) {
			BareComponent component = ingest(dll);
			if (component != null) {
				log.debug("DLL {} ingested as component {}", dll, component);
				components.add(component);
			} else {
				log.debug("Unable to ingest DLL data from file {}", dll);
			}
		}
		return components;
	}

	private List<File> collectDlls(File folder) {
		log.debug("DLL folder matcher: {}", dllFolderMatcher);
		log.debug("Standard folder matcher: {}", standardFolderMatcher);
		FileFinder finder = new FileFinder(f -> {
			if (!f.isFile())
				return false;

			// The suffix check is case-sensitive, so a file named LIB.DLL is not collected.
			if (!f.getName().endsWith(".dll"))
				return false;

			if (!isFolderIncluded(f))
				return false;

			return true;
		});

		List<File> dlls = finder.scan(folder);
		return dlls;
	}

	private boolean isFolderIncluded(File dll) {
		// Both matchers test the parent folder rather than the DLL itself, so one pattern accepts
		// or rejects every DLL in that folder.
		if (!standardFolderMatcher.isIncluded(dll.getParentFile())) {
			log.debug("Excluding dll {} because matched by standard folder inclusion/exclusion patterns {}", dll,
					standardFolderMatcher);
			return false;
		}

		if (!dllFolderMatcher.isIncluded(dll.getParentFile())) {
			log.debug("Excluding dll {} because matched by DLL folder inclusion/exclusion patterns {}", dll,
					dllFolderMatcher);
			return false;
		}

		return true;
	}

	private BareComponent ingest(File dll) {
		Properties props = exif.extractProperties(dll);

		// Empty properties mean exiftool produced no line with a colon, for example when the
		// command could not be started.
		if (props.isEmpty())
			return null;

		String name = props.getProperty("Internal Name");
		if (name == null) {
			log.warn("No component detected, as name is null here: {}", props);
			return null;
		}

		String version = props.getProperty("File Version");

		// The name drops every ".dll" occurrence, so an internal name of Foo.dll becomes Foo;
		// version stays null when exiftool reports no File Version.
		return new BareComponent(Language.dotnet, //
				name.replace(".dll", ""), //
				version, //
				null, //
				extractLicenseText(props), //
				CollectionFunctions.asSet(dll.getAbsolutePath()), //
				true, //
				100//
		);

	}

	public static String extractLicenseText(Properties props) {
		List<String> licenseElements = new ArrayList<>();
		licenseElements.add(props.getProperty("Company Name"));
		licenseElements.add(props.getProperty("Legal Copyright"));
		licenseElements.add(props.getProperty("Legal Trademarks"));
		licenseElements.add(props.getProperty("License"));
		String licenseText = composeLicenseText(licenseElements);

		return licenseText;
	}

	private static String composeLicenseText(List<String> elements) {
		StringBuilder sb = new StringBuilder();
		for (String element : elements) {
			if (StringFunctions.isEmptyOrWhitespaces(element))
				continue;

			if (sb.length() > 0)
				sb.append("\n");
			sb.append(element);
		}
		return sb.toString();
	}

	/**
	 * Runs the same filtered scan as collect but never calls exiftool, so it answers without
	 * reading any DLL properties.
	 */
	public boolean supports(File folder) {
		List<File> dlls = collectDlls(folder);
		log.debug("Collected {} dlls", dlls.size());
		return !dlls.isEmpty();
	}

	/**
	 * Passes a null shell; supports and the folder setters never reach the shell, while reading
	 * properties in collect does.
	 */
	public static DllScanner unbound(DllScannerConfig config) {
		return new DllScanner(config, (Shell)null);
	}
}
