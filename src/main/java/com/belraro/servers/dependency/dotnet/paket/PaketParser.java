/*
 * compute reads the lock file named by PaketConfig inside the given folder and feeds each line to
 * ingest. ingest filters the line through getDependencyText, matches name and version, and picks a
 * parent. compute returns a fake root once CircularDependencyKiller.apply has run on it. One node
 * is kept per package name, so the same object can hang under several parents. All parse state
 * sits in fields that compute resets, so calls on one instance must not overlap.
 */
package com.belraro.servers.dependency.dotnet.paket;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.servers.dependency.CircularDependencyKiller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * PaketParser 
 * 
 * Builds a dependency tree from the NUGET section of a paket lock file,
 * using the indentation of each line to find its parent.
 *
 */

@NotThreadSafe
public class PaketParser {

	private static final Logger log = LoggerFactory.getLogger(PaketParser.class);

	/**
	 * The name is the text up to the first whitespace that is followed by an opening parenthesis,
	 * and the version is the parenthesised text: "Bar (>= 2.0)" gives "Bar" and ">= 2.0".
	 */
	private static final String PKG_REGEX = "(.+?)\\s+\\((.+?)\\)";
	private static final Pattern PKG_PATTERN = Pattern.compile(PKG_REGEX, Pattern.CASE_INSENSITIVE);

	private final PaketConfig config;
	private final File folder;

	private BareDependency root;

	private Map<String, BareDependency> nameToDependency;

	private boolean nuget;
	/**
	 * Depth of the previous ingested line; it starts at 2, the depth of top-level packages, so
	 * those attach straight to the root.
	 */
	private int currentIndent;
	private Deque<BareDependency> stack;
	private BareDependency last;

	public PaketParser(PaketConfig config, File folder) {
		this.config = config;
		this.folder = folder;
	}

	public BareDependency compute() throws IOException {
		this.root = BareDependency.createFakeRoot(new HashSet<>());
		this.nuget = false;
		this.nameToDependency = new HashMap<>();
		this.stack = new ArrayDeque<>();
		this.stack.push(this.root);
		this.currentIndent = 2;
		try (BufferedReader reader = Files
				.newBufferedReader(new File(this.folder, this.config.paketLockFileName()).toPath())) {
			String line;
			while ((line = reader.readLine()) != null) {
				this.ingest(line);
			}
		}

		CircularDependencyKiller.apply(this.root);
		return root;
	}

	private void ingest(String line) {
		int indent = computeIndent(line);
		String text = getDependencyText(indent, line);

		if (text == null) {
			log.debug("Skipping line {}", line);
			return;
		}

		Matcher matcher = PKG_PATTERN.matcher(text);
		if (!matcher.find()) {
			log.debug("Nothing to ingest from line '{}'", line);
			return;
		}

		String name = matcher.group(1).trim();
		String version = cleanup(matcher.group(2));

		BareDependency bare = getBareDependency(name, version);
		log.debug("Ingesting line {} as {}", line, bare);

		// Equal depth makes a sibling under the stack top, and greater depth makes a child of the
		// previous node, which is then pushed. Smaller depth pops one stack entry per level, so
		// going from depth 3 back to 2 pops once.
		if (indent == this.currentIndent) {
			BareDependency parent = this.stack.peek();
			parent.addDependency(bare);
		} else if (indent > this.currentIndent) {
			this.last.addDependency(bare);
			this.stack.push(this.last);
		} else {
			while (this.currentIndent > indent) {
				this.stack.pop();
				this.currentIndent--;
			}
			BareDependency parent = this.stack.peek();
			parent.addDependency(bare);
		}

		this.last = bare;
		this.currentIndent = indent;

	}

	private BareDependency getBareDependency(String name, String version) {
		BareDependency bare = this.nameToDependency.get(name);
		if (bare == null) {
			bare = new BareDependency(name, version, BareDependency.Scope.compile);
			this.nameToDependency.put(name, bare);
			return bare;
		}

		// A name first seen with a constraint such as ">= 2.0" has a null version, which a later
		// plain entry like "Bar (2.1)" fills in; a version already set is never replaced.
		if (version != null && bare.version() == null) {
			bare.updateVersion(version);
		}

		return bare;
	}

	private String cleanup(String maybeVersion) {
		String version = maybeVersion.trim();
		// Only single-token versions survive: "1.0" is kept, while ">= 2.0" contains a space and
		// becomes null.
		if (version.indexOf(' ') == -1) {
			return version;
		}
		return null;
	}

	/**
	 * At depth 0 outside the section, only "NUGET" opens it and nothing is returned. Inside the
	 * section, a depth-0 line closes it, but its text is still returned. Indented lines count only
	 * inside the section, and never when they start with "remote:".
	 */
	private String getDependencyText(int indent, String line) {
		String text = line.trim();
		if (indent == 0) {
			if (!this.nuget) {
				if ("NUGET".equals(text)) {
					log.trace("Found nuget marker");
					this.nuget = true;
				}
				text = null;
			} else {
				log.trace("Stopping nuget parsing");
				this.nuget = false;
			}
		} else if (!this.nuget || text.startsWith("remote:")) {
			text = null;
		}
		return text;
	}

	/**
	 * Counts leading spaces in pairs by checking every second character: four spaces then a letter
	 * give depth 2.
	 */
	private int computeIndent(String line) {
		int indent = 0;
		for (int i = 0; i < line.length(); i += 2) {
			if (line.charAt(i) != ' ') {
				break;
			}
			indent++;
		}
		return indent;
	}
}
