/*
 * Parses Ivy dot-graph text into dependencies on top of DotDependencyParser. Node declaration
 * lines, meaning those without "->" that carry a label, become References stored under their
 * quoted identifier. Every other line goes to the superclass, built with LINE_PATTERN, and the
 * parseReference hook overridden here answers from that map. The first declaration after process
 * starts a file becomes the root, and later ones take a scope from the file name. Declarations
 * therefore have to arrive before the edges that name them.
 */
package com.belraro.servers.dependency.java.ant;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.common.concepts.bare.tools.BareDumper;
import com.belraro.servers.dependency.java.DotDependencyParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class IvyDependencyParser extends DotDependencyParser {

	public static final Logger log = LoggerFactory.getLogger(IvyDependencyParser.class);

	// "org.jbibtex-jbibtex" -> "\"org.jbibtex jbibtex
	// 1.0.4\\n<ivy-report-artifact>\"\norg.jbibtex jbibtex 1.0.4\norg.jbibtex#jbibtex\n\"\"default\"\"\n\"org.jbibtex-jbibtex\" [style=filled];"
	// "org.junit-junit" -> "\"org.junit junit
	// 4.6\\n<ivy-report-artifact>\"\norg.junit junit
	// 4.6\norg.junit#junit\n\"\"default\"\"\n(test) \"org.junit-junit\"
	// [style=filled];"
	protected static final Pattern LINE_PATTERN = Pattern.compile("\"(.*)\" -> (\".*);");
	protected static final Pattern DEPE_PATTERN_IDEN = Pattern.compile("\"(.*)\".*\"");
	protected static final Pattern DEPE_PATTERN_FULL = Pattern.compile("\"(.*)\".*label=\"(.*)\"");
	protected static final Pattern ARTIFACT_AND_VEESION_PATTERN = Pattern.compile("(.*)\\\\n(.*)");

	/**
	 * Keyed by the quoted node identifier, such as "org.junit-junit". A repeated identifier
	 * replaces the earlier reference.
	 */
	private final Map<String, Reference> idenToReference = new HashMap<>();

	private Scope defaultScope;
	/**
	 * Set by process for each file and cleared by the first declaration, so each processed file
	 * yields one root.
	 */
	private boolean firstInFile;

	public IvyDependencyParser() {
		super(LINE_PATTERN);
	}

	@Override
	public void process(File source) throws IOException, FileNotFoundException {
		this.firstInFile = true;
		setDefaultScope(source);
		super.process(source);
	}

	private void setDefaultScope(File source) {
		// For "org.apache-sample-ivy-default.dot", the text between the last '-' and the last '.'
		// is "default", which goes to Scope.parse with compile as the fallback. A name without any
		// '-' gets compile directly.
		int i = source.getName().lastIndexOf('-');
		if (i == -1) {
			log.info("No scope found in name [{}] - defaulting to compile", source.getName());
			defaultScope = Scope.compile;
			return;
		}
		int e = source.getName().lastIndexOf('.');
		String scopeName = source.getName().substring(i+1, e);
		defaultScope = parseScope(scopeName);
		log.info("Scope found in name [{}]: {}", source.getName(), defaultScope);
	}

	@Override
	public void ingest(String line) {
		// Any exception from a line is logged and swallowed, so one malformed line does not end
		// the parse.
		try {
			if (!(ingestDeclaration(line)))
				super.ingest(line);
		} catch (Exception ex) {
			log.warn("Unable to safely ingest line\n" + line, ex);
		}
	}

	@Override
	protected Scope parseScope(String text) {
		return Scope.parse(text, Scope.compile);
	}

	private boolean ingestDeclaration(String line) {
		// we can't fully parse the file so we process the declarations for a first phase
		// and then we read the dependency ones in the second phase

		int arrow = line.indexOf("->");
		// Edge lines are left to the superclass.
		if (arrow != -1) return false;

		Matcher matcher = DEPE_PATTERN_FULL.matcher(line);
		if (!(matcher.find())) return false;

		String iden = matcher.group(1);
		String artifactAndVersion = matcher.group(2);
		String artifact;
		String version;

		// The greedy first group splits at the last literal backslash-n in the label. A label
		// "jbibtex\n1.0.4 x" gives artifact "jbibtex" and version "1.0.4", the first
		// whitespace-separated token. Without that separator, the whole label is the artifact and
		// the version is null.
		Matcher av = ARTIFACT_AND_VEESION_PATTERN.matcher(artifactAndVersion);
		if (av.find()) {
			artifact = av.group(1);
			version = av.group(2).split("\\s+")[0];
		} else {
			artifact = artifactAndVersion;
			version = null;
		}

		Scope scope = computeScope();
		// The group is what remains of the identifier after dropping the artifact and one
		// separator character: "org.jbibtex-jbibtex" with artifact "jbibtex" gives "org.jbibtex".
		String group = iden.substring(0, iden.length()-1-artifact.length());
		String key = iden;
		Reference refe = new Reference(group, artifact, version, scope, null, false);
		idenToReference.put(key, refe);
		log.debug("From iden {} created reference {}", iden, refe);
		return true;
	}

	private Scope computeScope() {
		if (firstInFile) {
			firstInFile = false;
			return Scope.root;
		} else
			return defaultScope;
	}

	@Override
	protected Reference parseReference(String text) {
		// Text matching the declaration pattern is looked up by its first quoted group. Otherwise
		// the whole text is used as the key. The result is null, with a warning, when neither is
		// known.
		Reference res = parseFullReference(text);
		if (res == null) res = parseIdenReference(text);
		if (res == null) {
			log.warn("Unable to extract a reference from text [{}]", text);
		} else {
			log.debug("From text [{}] created reference [{}]", text, res);
		}
		return res;
	}

	private Reference parseIdenReference(String text) {
		return idenToReference.get(text);
	}

	private Reference parseFullReference(String text) {
		Matcher matcher = DEPE_PATTERN_FULL.matcher(text);
		if (!(matcher.find())) return null;

		String name = matcher.group(1);
		return idenToReference.get(name);
	}

	/**
	 * Standalone entry point that parses one dot file and dumps the dependencies recorded under
	 * the root scope.
	 */
	public static void main(String[] args) throws IOException {
		File dot = new File("/home/someuser/projects/demo/tmp.ivy/sample-ivy/build/org.apache-sample-ivy-default.dot");
		IvyDependencyParser mdp = new IvyDependencyParser();
		mdp.process(dot);
		Collection<BareDependency> deps = mdp.dependenciesByScope.get(Scope.root).values();
		BareDumper.dump("Ant deps", deps, true);
	}
}
