/*
 * Runs the dotnet command-line tool through a Shell to restore packages, list the projects of a
 * solution and report the tool version. When no Shell is bound, as with unbound(), restore returns
 * success without running anything, project listing parses the .sln text with a regex, and the
 * version is "n/a". Every command gets basicOptions: the configured first-time-experience variable
 * set to "true" plus the process environment. getVersion keeps the first non-null result under the
 * instance lock.
 */
package com.belraro.servers.dependency.dotnet;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.Result;
import com.belraro.common.concepts.bare.BareResult;
import com.belraro.common.system.LineGobbler;
import com.belraro.common.system.OS;
import com.belraro.common.system.Shell;
import com.belraro.common.system.Shell.Options;
import com.belraro.servers.dependency.BuildTool;
import com.belraro.servers.dependency.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

import org.aeonbits.owner.ConfigFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@ThreadSafe
@Scope("singleton")
@Profile("dependencies")
public class DotnetRunner implements BuildTool {

	public static final String NAME = "dotnet";

	private static final Logger log = LoggerFactory.getLogger(DotnetRunner.class);

	/**
	 * Group 1 captures the project display name and group 2 the project file path ending in
	 * .csproj, .vcxproj or .vbproj; only group 1 is read.
	 */
	private static final Pattern SLN_PRJ_PATTERN = Pattern.compile(
			"Project\\(\\\"\\{[\\w-]*\\}\\\"\\) = \\\"([\\\\w _]*.*)\\\", \\\"(.*\\.(cs|vcx|vb)proj)\\\"");

	private final OS os;
	private final Shell shell;
	private final DotnetConfig config;

	/**
	 * Cached output of doGetVersion; a null result from a failed command is not kept, so the next
	 * getVersion call runs dotnet again.
	 */
	private String version = null;

	/**
	 * Set after the first "disabled by configuration" message so later skipped restores on this
	 * instance log nothing.
	 */
	private boolean dotnetDisableAlertGiven = false;

	@Autowired
	public DotnetRunner(DotnetConfig config, Shell shell) {
		// The injected constructor reads the environment through a fresh OS instance.
		this(config, shell, new OS());
	}

	protected DotnetRunner(DotnetConfig config, Shell shell, OS os) {
		this.os = os;
		this.shell = shell;
		this.config = config;
	}

	public Result executeRestore(File folder, Reporter reporter) throws IOException {
		return executeRestore(folder, reporter, null);
	}

	/**
	 * With a null slnFilename dotnet restores whatever it finds in the folder. The result is
	 * success both after a zero-exit restore and when the restore is skipped, so callers cannot
	 * tell the two apart.
	 */
	public Result executeRestore(File folder, Reporter reporter, String slnFilename) throws IOException {
		Result res;
		if (shell != null && config.useDotnetRestore()) {
			log.info("Generating .NET dependencies using dotnet-restore and obj - folder={} sln={}", folder,
					slnFilename);
			res = this.generateDependencies(folder, reporter, slnFilename);
		} else {
			// The message is logged for a bound runner; an unbound one stays silent.
			if (shell != null && !dotnetDisableAlertGiven) {
				log.info("The dotnet-restore step has been disabled by configuration");
				this.dotnetDisableAlertGiven = true;
			}
			res = BareResult.asSuccess();
		}
		return res;
	}

	public Result generateDependencies(File folder, Reporter reporter, String slnFilename) throws IOException {
		// Unreadable paths and plain files are rejected before any process starts;
		// FileNotFoundException fits the declared IOException.
		if (!folder.canRead() || folder.isFile()) {
			throw new FileNotFoundException("Cannot read from folder " + folder);
		}
		String[] args;
		if (slnFilename != null) {
			args = new String[] { config.dotnetBinary(), "restore", slnFilename };
		} else {
			args = new String[] { config.dotnetBinary(), "restore" };
		}
		log.debug("Executing dotnet restore on folder {} and slnFile {}...", folder, slnFilename);
		// Blocks until dotnet exits, with its output logged at debug. Exit 0 maps to success and
		// any other code to a failure carrying it, e.g. 1 gives "dotnet restore exit code: 1".
		int code = shell.exec(args, options(folder)).waitFor();
		log.debug("Exit code: {}", code);
		return (code == 0 ? BareResult.asSuccess() : BareResult.asFailure("dotnet restore exit code: " + code));
	}

	public List<String> listProjectsInSolution(File folder, String slnFileName) throws IOException {
		List<String> projects;
		if (shell != null) {
			projects = listProjectsInSolutionUsingRunner(folder, slnFileName);
		} else {
			projects = listProjectsInSolutionParsingSln(folder, slnFileName);
		}
		return projects;
	}

	private List<String> listProjectsInSolutionParsingSln(File folder, String slnFileName) {
		List<String> results = new ArrayList<>();
		File slnFile = new File(folder, slnFileName);
		log.debug("Scanning sln file {}", slnFile);
		// Read errors, including a missing file, are logged and the names collected so far are
		// returned, possibly none.
		try (BufferedReader reader = new BufferedReader(new FileReader(slnFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher matcher = SLN_PRJ_PATTERN.matcher(line);
				// find() in a loop allows several matches on one line.
				while (matcher.find()) {
					if (matcher.groupCount() == 3) {
						String name = matcher.group(1);
						log.debug("- found subproject {}", name);
						results.add(name);
					}
				}
			}
		} catch (Exception any) {
			log.warn("Unexpected exception while reading file " + slnFileName + " in folder " + folder, any);
		}
		return results;
	}

	/**
	 * The exit code is only logged, so a failing command returns whatever lines were captured,
	 * often an empty list. Stdout and stderr share one gobbler, so error lines arriving after the
	 * header are also added as projects.
	 */
	public List<String> listProjectsInSolutionUsingRunner(File folder, String slnFileName) throws IOException {
		final List<String> projects = new ArrayList<>();
		LineGobbler gobbler = new LineGobbler() {
			private boolean capturing = false;
			private String last = "";

			@Override
			public void process(String type, String line) {
				log.debug("dotnet> \"{}\"", line);
				if (capturing) {
					projects.add(line);
				}
				// Capture starts after a line whose trimmed lowercase form starts with "project"
				// is followed by one starting with "---". Example: "Project(s)" is stored as
				// "project(s)", then "----------" turns capturing on; the dash line itself is not
				// added because the capture check ran before, so the next line, e.g.
				// "src/A/A.csproj", is the first project.
				if (last.startsWith("project") && line.startsWith("---")) {
					capturing = true;
				}
				// Only the previous line is normalised; the current line must start with "---" at
				// column zero.
				last = line.toLowerCase().trim();
			}
		};

		Options options = basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);

		String[] args = { config.dotnetBinary(), "sln", slnFileName, "list" };

		int code = shell.exec(args, options).waitFor();

		log.debug("exit code: {}", code);

		return projects;
	}

	/**
	 * Restore options: the command runs in the folder and every output or error line is logged at
	 * debug with a "dotnet>" prefix.
	 */
	private Options options(File folder) {
		LineGobbler gobbler = new LineGobbler() {
			@Override
			public void process(String type, String line) {
				log.debug("{}> \"{}\"", DotnetRunner.NAME, line);
			}
		};
		return basicOptions().onDirectory(folder).withErrorGobbler(gobbler).withOutputGobbler(gobbler);
	}

	private Options basicOptions() {
		// The variable name comes from the config and its value is always "true"; the process
		// environment is passed along with it.
		return new Options().withEnvironmentVariable(config.dotnetEnvvarSkipFirsTimeExperience(), "true")
				.withEnvironmentVariables(os.getenv());
	}

	@Override
	public synchronized String getVersion() {
		if (version == null) {
			version = doGetVersion();
		}
		return version;
	}

	private String doGetVersion() {

		if (shell == null)
			return "n/a";

		// A one-element array lets the anonymous gobbler hand back its value; if several stdout
		// lines arrive, the last one wins.
		final String[] version = new String[1];

		Options options = basicOptions().withOutputGobbler(new LineGobbler() {

			@Override
			public void process(String type, String line) {
				log.info(line);
				version[0] = line;
			}
		}).withErrorGobbler(Shell.DEBUG_GOBBLER);

		String[] commands = new String[] { config.dotnetBinary(), "--version" };

		String result = null;
		try {
			// Only a zero exit code yields a version; a non-zero exit or an IOException returns
			// null.
			if (0 == shell.exec(commands, options).waitFor()) {
				log.info("dotnet version found: {}", version[0]);
				result = version[0];
			}
		} catch (IOException e) {
			log.debug("Unexpected exception: ", e);
		}
		return result;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Language getLanguage() {
		return Language.dotnet;
	}

	/**
	 * Reads its config from system properties and binds no Shell and no OS, so the shell-null
	 * branches above are the ones taken.
	 */
	public static DotnetRunner unbound() {
		DotnetConfig cfg = ConfigFactory.create(DotnetConfig.class, System.getProperties());
		return new DotnetRunner(cfg, null, null);
	}

	/**
	 * Manual check that prints the version and the projects of one solution to stderr.
	 */
	public static void main(String[] args) throws IOException {
		DotnetConfig config = ConfigFactory.create(DotnetConfig.class);
		DotnetRunner tool = new DotnetRunner(config, new Shell());
		System.err.println(tool.getVersion());

		File sln = new File("/home/devuser/projects/workspace/tmp.net/DotNetty/DotNetty.sln");
		List<String> projects = tool.listProjectsInSolution(sln.getParentFile(), sln.getName());
		for (String project : projects) {
			System.err.println("- " + project);
		}
	}

}
