/*
 * Rebuilds a dependency tree from cargo tree output in which each line is "level|name
 * vversion|license|". ingest tracks the current ancestor chain on a stack, so the lines must
 * arrive in output order and the instance must not be shared. gobbler adapts ingest to a line
 * stream, and getDependencies returns the level-0 roots.
 */
package com.belraro.servers.dependency.rust;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.functions.CollectionFunctions;
import com.belraro.common.system.LineGobbler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given an output like the following
 * 
 * <pre>
 * 0|quote v1.0.23||
 * 1|proc-macro2 v1.0.56|Apache-2.0 OR MIT|
 * 2|unicode-ident v1.0.8|(MIT OR Apache-2.0) AND Unicode-DFS-2016|
 * </pre>
 * 
 * will populate the dependencies returing the roots
 */
@NotThreadSafe
public class CargoTreeParser {

	private static final Logger log = LoggerFactory.getLogger(CargoTreeParser.class);

	private static final String PKG_REGEX = "(.+)\\s+v(.+)";
	private static final Pattern PKG_PATTERN = Pattern.compile(PKG_REGEX, Pattern.CASE_INSENSITIVE);

	/**
	 * Level of the dependency on top of parents; together they form the path from the current
	 * root.
	 */
	private int currentLevel;
	private Deque<BareDependency> parents = new ArrayDeque<>();
	private Set<BareDependency> roots = new HashSet<>();

	public void ingest(String line) {
		// String.split drops trailing empty tokens, so "0|quote v1.0.23||" gives two tokens and
		// the license stays null.
		String[] tokens = line.split("\\|");
		if (tokens.length < 2) {
			log.debug("Nothing to ingest from line '{}'", line);
			return;
		}

		Matcher matcher = PKG_PATTERN.matcher(tokens[1]);
		if (!matcher.find()) {
			log.debug("Nothing to ingest from line '{}'", line);
			return;
		}

		// A non-numeric level throws here; through gobbler such a line is only logged.
		int level = Integer.parseInt(tokens[0]);
		String name = matcher.group(1);
		String version = cleanup(matcher.group(2));
		Scope scope = level == 0 ? Scope.root : Scope.compile;
		String license = tokens.length > 2 ? tokens[2] : null;

		BareDependency depe = newBareDependency(name, version, scope, license);

		// A level-0 line starts a new root and resets the ancestor stack.
		if (level == 0) {
			roots.add(depe);
			parents.clear();
			parents.push(depe);
			currentLevel = level;
		} else if (level == currentLevel) {
			// A sibling at the same level replaces the previous entry on top of the stack.
			parents.pop();
			saveDependency(depe, level);
		} else if (level > currentLevel) {
			saveDependency(depe, level);
		} else {
			// Going shallower pops back to the parent: with the stack at levels 2,1,0 and an
			// incoming level 1, two entries are popped, leaving the root.
			while (currentLevel-- >= level) {
				parents.pop();
			}
			saveDependency(depe, level);
		}
	}

	private BareDependency newBareDependency(String name, String version, Scope scope, String license) {
		BareDependency depe;
		if (license != null) {
			// The license text is stored as the dependency's only location.
			Set<String> locations = CollectionFunctions.asSet(license);
			depe = new BareDependency(name, version, scope, null, new HashSet<>(), locations);
		} else {
			depe = new BareDependency(name, version, scope);
		}
		return depe;
	}

	/*
	 * The version block can also express that it's a dev version as in:
	 * 
	 * <code>0.2 (dev)</code>
	 * 
	 * or even some other form like:
	 * 
	 * <code>1.0.106 (proc-macro)</code>
	 */
	private String cleanup(String versionText) {
		int i = versionText.indexOf(' ');
		if(i!=-1) {
			return versionText.substring(0, i);
		} else {
			return versionText;
		}
	}

	/**
	 * The new node becomes a child of the stack top and is pushed as the next possible parent.
	 */
	private void saveDependency(BareDependency depe, int level) {
		BareDependency parent = parents.peek();
		parent.addDependency(depe);
		parents.push(depe);
		currentLevel = level;
	}

	public Set<BareDependency> getDependencies() {
		return roots;
	}

	public LineGobbler gobbler() {
		return new LineGobbler() {

			@Override
			public void process(String type, String line) {
				try {
					ingest(line);
				} catch (Exception ex) {
					log.warn("Unexpected error ingesting line:\n" + line + "\n", ex);
				}
			}

		};
	}

}
