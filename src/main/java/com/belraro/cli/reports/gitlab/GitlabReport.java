package com.belraro.cli.reports.gitlab;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.belraro.common.concepts.bare.BareAdvice.Severity;
import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.StringFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * The root element of the Dependency Scanning section is an object containing:
 * <ol>
 * <li>The version of the CI/CD security report schema for this report.
 * <li>Data about the scan that generated this report, such as what time the
 * scan began and ended.
 * <li>Dependency Scanning details for each known vulnerable dependency.
 * <li>The dependency files that were scanned.
 * </ol>
 */
public class GitlabReport {

	/**
	 * version
	 * <p>
	 * The CI/CD security report schema version for this report.
	 * </p>
	 * (Required)
	 */
	@SerializedName("version")
	public final String SCHEMA_VERSION = "15.0.4";
	
	/**
	 * scan
	 * <p>
	 * Details about the scan that generated this report.
	 * </p>
	 * (Required)
	 * 
	 */
	public final Scan scan;

	/**
	 * vulnerabilities
	 * <p>
	 * The list of known vulnerabilities.
	 * </p>
	 * (Required)
	 * 
	 */
	public final List<GitlabVulnerability> vulnerabilities;

	/**
	 * dependency_files
	 * <p>
	 * Array of the scanned dependency files.
	 * <p>
	 * The element of this array contains:
	 * <p>
	 * 
	 * <pre>
	 * path -- filepath -- The path of the file relative to the repository root.
	 * package_manager -- string -- The package manager for the file.
	 * dependencies -- dependency array -- The dependencies parsed during the scan of this file.
	 * </pre>
	 * (Required)
	 * 
	 */
	@SerializedName("dependency_files")
	public final List<Manifest> dependencies;

	
	/**
	 * Lists are stored as passed, and Gson leaves any null field out of the output.
	 */
	public GitlabReport(Scan scan, List<GitlabVulnerability> vulnerabilities, List<Manifest> dependencies) {
		this.scan = scan;
		this.vulnerabilities = vulnerabilities;
		this.dependencies = dependencies;
	}
	
	
	/**
	 * <p>
	 * (<strong>Required for Dependency Scanning</strong>). Details about the scan
	 * that generated this report.
	 * </p>
	 * <p>
	 * The relevant fields are:
	 * </p>
	 * <ul>
	 * <li>type (<strong>required</strong>): Indicates the type of a scan, here
	 * dependency_scanning.
	 * <li>start_time: The time that scan execution began.
	 * <li>end_time: The time that scan execution ended.
	 * <li>status(<strong>required</strong>) - either success or failure.
	 * <li>analyzer (<strong>required</strong>): The top-level
	 * analyzer that scanned the project.
	 * <li>scanner(<strong>required</strong>) Information about the scanner used to
	 * perform the scan.
	 * </ul>
	 */
	public static class Scan {

		public final GitlabScanner analyzer;

		@SerializedName("start_time")
		public final String startDate;
		@SerializedName("end_time")
		public final String endDate;
		
		public final ScanStatus status;
		public final GitlabScanner scanner;
		public final String type = "dependency_scanning";

		
		/**
		 * The scanner field is the same object as the analyzer, because the report carries both
		 * keys.
		 */
		public Scan(GitlabScanner analyzer, String startDate, String endDate, ScanStatus status) {
			this.analyzer = analyzer;
			this.startDate = startDate;
			this.endDate = endDate;
			this.status = status;
			this.scanner = analyzer;
		}
	}
	
	
	public static enum ScanStatus {
		success, failure
	}

	
	/**
	 * <ul>
	 * <li><strong>id</strong>: <em>The identifier of the analyzer.</em>
	 * <li><strong>name</strong>: <em>The user-readable
	 * name of the analyzer.</em>
	 * <li><strong>version</strong>: <em>The version of
	 * the analyzer.</em>
	 * <li><strong>vendor</strong>: <em>The vendor
	 * information for the analyzer.</em>
	 * </ul>
	 */
	public static class GitlabScanner {

		public final String id;
		public final String name;
		public final String version;
		public final Vendor vendor;
		
		public GitlabScanner(String id, String name, String version, Vendor vendor) {
			this.id = id;
			this.name = name;
			this.version = version;
			this.vendor = vendor;
		}

		/**
		 * The id is "name:version", so ("belraro", "1.2") gives "belraro:1.2". The vendor is
		 * always "belraro".
		 */
		public static GitlabScanner fromNameAndVersion(String name, String version) {
			return new GitlabScanner(name + ":" + version, name, version, new Vendor("belraro"));
		}

		@Override
		public String toString() {
			return String.format("%s::%s::%s",id, name, version);
		}
		
	}
	
	
	public static class Vendor {
		
		public final String name;
		
		public Vendor(String name) {
			this.name = name;
		}

		public static Vendor belraroThinClient() {
			return new Vendor("belraro - thin client");
		}
		
	}

	
	/**
	 * Field names are written as the JSON keys of a vulnerability entry.
	 */
	public static class GitlabVulnerability {

		public final String id;
		public final Location location;
		public final List<InformationSource> identifiers;
		public final String description;
		public final GitlabSeverity severity;
		public final String solution;
		public final GitlabScanner scanner;
		public final List<Link> links;
		public final MarkdownDescription details;
		
		public GitlabVulnerability(String id, Location location, List<InformationSource> identifiers, String description, GitlabSeverity severity,
				String solution, GitlabScanner scanner, List<Link> links, MarkdownDescription details) {
			this.id = id;
			this.location = location;
			this.identifiers = identifiers;
			this.description = description;
			this.severity = severity;
			this.solution = solution;
			this.scanner = scanner;
			this.links = links;
			this.details = details;
		}
	}
	
	
	/*
	 * "details" : { "section_name": { "type": "markdown", "name" : "A name for
	 * the value being displayed", "value": "Some text" } } }
	 * 
	 * Here the section name is "markdown" and the type marker is always "markdown".
	 */
	
	public static class MarkdownDescription {
		/**
		 * The field name "markdown" becomes the section key inside "details".
		 */
		public final GitlabMarkdown markdown;
		
		public MarkdownDescription(String title, String value) {
			markdown = new GitlabMarkdown(title, value);
		}
	}
	
	public static class GitlabMarkdown {
		/**
		 * Final instance fields are serialised by Gson, so every section carries type "markdown".
		 */
		public final String type = "markdown";
		// the name displayed for this section
		@SerializedName("name")
		public final String title;
		public final String value;
		
		public GitlabMarkdown(String title, String value) {
			this.title = title;
			this.value = value;
		}
		
		
	}

	/**
	 * <p>
	 * The severity of the vulnerability.
	 * </p>
	 * (Required)
	 * 
	 */
	public static enum GitlabSeverity {
		
		/**
		 * Each constant maps one Belraro severity. fromBelraroSeverity returns the first
		 * constant whose mapped severity matches.
		 */
		Critical(Severity.CRITICAL), 
		High(Severity.HIGH), 
		Medium(Severity.MEDIUM), 
		Low(Severity.LOW),
		Info(Severity.SUGGEST),
		Unknown(Severity.NA);
		
		// the equivalent Belraro severity
		private final Severity belraroEquivalent;
		
		GitlabSeverity(Severity level) {
			belraroEquivalent = level;
		}
		
		/**
		 * A level with no mapping, including null, gives Info rather than Unknown.
		 */
		public static GitlabSeverity fromBelraroSeverity(Severity level) {
			for (GitlabSeverity glabSeverity : values()) {
				if (glabSeverity.belraroEquivalent == level) {
					return glabSeverity;
				}
			}
			return Info;
		}
		
	}
	
	public static class Location {

		public final String file;
		public final GitlabDependency dependency;

		
		/**
		 * The version is stored as given. Unlike the BareDependency constructor, an empty version
		 * is not replaced here.
		 */
		public Location(String file, String dependencyName, String dependencyVersion) {
			this.file = file;
			this.dependency = new GitlabDependency(new Package(dependencyName), dependencyVersion);
		}

		@Override
		public String toString() {
			return String.format("file: '%s' dependency: '%s'",file, dependency);
		}
		
	}

	
	public static class GitlabDependency {

		/**
		 * Serialised as "package", which is a reserved word in Java and so cannot be the field
		 * name.
		 */
		@SerializedName("package")
		public final Package pkg; 
		public final String version;

		
		public GitlabDependency(Package pkg, String version) {
			this.pkg = pkg;
			this.version = version;
		}


		/**
		 * An empty version is written as "--".
		 */
		public GitlabDependency(BareDependency dependency) {
			this.pkg = new Package(dependency.name());
			this.version = getVersionOr(dependency, "--");
		}


		private String getVersionOr(BareDependency dependency, String def) {
			String aVersion = dependency.version();
			if (StringFunctions.isEmpty(aVersion)) {
				return def;
			}
			return aVersion;
		}

		
		@Override
		public String toString() {
			return String.format("%s@%s", pkg.name, version);
		}
		
	}
	
	public static class Package {

		public final String name;

		public Package(String name) {
			this.name = name;
		}
	}

	
	public static class Link {

		/**
		 * url
		 * <p>
		 * A URL that contains more information about the vulnerability.
		 * </p>
		 */
		public final String url;

		public Link(String url) {
			this.url = url;
		}

		/**
		 * Links compare by url alone, matching hashCode, so sets and maps treat links with the
		 * same url as one.
		 */
		@Override
		public boolean equals(Object other) {
			Link otherLink = (Link) other;
			return url.equals(otherLink.url);
		}
		
		@Override
		public int hashCode() {
			return url.hashCode();
		}
	}

	/**
	 * One identifier of a vulnerability, such as a CWE or CVE reference, given as type, display
	 * name and value.
	 */
	public static class InformationSource {

		/**
		 * type
		 * <p>
		 * The type of the vulnerability identifier.
		 * </p>
		 * (Required)
		 * 
		 */
		public final String type;
		/**
		 * name
		 * <p>
		 * A more user-friendly name for the vulnerability identifier.
		 * </p>
		 * (Required)
		 * 
		 */
		public final String name;

		public final String value;

		
		public InformationSource(String type, String name, String value) {
			this.type = type;
			this.name = name;
			this.value = value;
		}

	}

	/**
	 * One scanned manifest file, with its path, its package manager and the dependencies found in
	 * it.
	 */
	public static class Manifest {

		/**
		 * <p>
		 * The path of the manifest file being scanned, relative to the root of the
		 * repository.
		 * </p>
		 * <p>
		 * For example, for the dependencies in backend/main.gemspec the value is
		 * "backend/main.gemspec".
		 * </p>
		 * (Required)
		 * 
		 */
		public final String path;
		/**
		 * <p>
		 * The type of package manager used in the manifest.
		 * </p>
		 * (Required)
		 * 
		 */
		@SerializedName("package_manager")
		public final String packageManager;
		/**
		 * <p>
		 * The dependencies of the manifest: the root dependency followed by
		 * its direct dependencies.
		 * </p>
		 * (Required)
		 * 
		 */
		public final List<GitlabDependency> dependencies;

		
		public Manifest(String path, String packageManager, List<GitlabDependency> dependencies) {
			this.path = path;
			this.packageManager = packageManager;
			this.dependencies = dependencies;
		}
		
	}

	
	/**
	 * Writes pretty-printed JSON and replaces any existing file at target. FileWriter uses the
	 * platform default charset.
	 */
	public void write(File target) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String content = gson.toJson(this);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(target))) {
			writer.write(content);
		}
	}

}
