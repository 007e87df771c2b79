package com.belraro.servers.dependency.scala.sbt;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareDependency.Scope;
import com.belraro.servers.dependency.AbstractDotDependencyParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first reference parsed becomes the root. Eviction lines are collected while ingesting and
 * applied lazily on the first root() or dependencies() call.
 */
public class SbtDependencyParser extends AbstractDotDependencyParser {

    private static final Logger log = LoggerFactory.getLogger(SbtDependencyParser.class);

    private static final String EVICTED_MARKER = "label=\"Evicted By\"";
    private static final Pattern SINGLE_PATTERN = Pattern.compile("\"(.*)\"\\[label.+\\]");

    private Reference rootReference = null;
    private BareDependency root = null;
    private Set<String> evictions = new HashSet<>();
    
	public SbtDependencyParser() {
		super(log);
	}

	@Override
	protected boolean ingest(String line) {
		boolean res = false;
		// Eviction lines never reach the superclass, so they add no dependency edges. Only the
		// first group is recorded as evicted.
		if (line.contains(EVICTED_MARKER)) {
			Matcher matcher = LINE_PATTERN.matcher(line);
			if (matcher.find() && matcher.groupCount() == 2) {
				Reference evicted = parseReferenceSafely(matcher.group(1));
				evictions.add( evicted.identifier() );
				log.debug("Added eviction: {}", evicted.identifier() );
			}
		} else {
			// res stays false even when the single-node fallback below adds a dependency.
			res = super.ingest(line);
			if (!res) {
				// In case the line did not parse as a dependency,
				// we try with using the rules that match a single GAV
				Matcher matcher = SINGLE_PATTERN.matcher(line);
				if (matcher.find()) {
					if (matcher.groupCount() == 1) {
						Reference single = parseReference(matcher.group(1));
						super.addDependency(single);
					}
				}				
			}
		}
		return res;
	}
	
	@Override
	protected Reference parseReference(String text) {
		/*
		 * When GAV are loaded from the dot file there maybe text between the 
		 * gav and the square bracket, so we just take the gav 
		 */
		String[] mains = text.split("\\s+");
		if (mains.length>1) {
			text = mains[0];
		}
		String[] tokens = text.split(":");
		if (tokens.length < 3) {
			return null;
		}

		String group = tokens[0];
		String artifact = tokens[1];
		String version = tokens[2];

		Reference res = new Reference(group, artifact, version, Scope.compile, "", false);
		// Lines are ingested in file order, so the first node parsed, from an edge or a
		// single-node line, is the root.
		if (rootReference==null) {
			rootReference = res;
		}
		return res;
	}

	@Override
	public Collection<BareDependency> dependencies(Scope scope) {
		postProcess();
		
		if (scope == Scope.root) {
			return Arrays.asList(root);
		}

		return super.dependencies(scope);
	}

	/**
	 * The post steps effectively run once: root stays set after creation, and evictions are
	 * cleared after pruning.
	 */
	public synchronized BareDependency root() {
		postProcess();
		return root;
	}

	private synchronized void postProcess() {
		createRootIfRequired();
		processEvictionsIfRequired();
	}

	private void processEvictionsIfRequired() {
		if (evictions.size()>0) {
			processEvictions();
			evictions.clear();
		}
	}

	private void createRootIfRequired() {
		if (root==null && rootReference!=null) {
			// root must be non-null before the loop below. That loop re-enters postProcess through
			// dependencies(scope), and this guard is what stops the recursion.
			root = findDependency(rootReference);
			if (root!=null) {
				root = root.withScope(Scope.root);
				
				// We add here all dependencies of various scopes to the root
				// because we loose them here as we babble about scopes, but we
				// don't want to alter those relevant for other scopes
				for (Scope scope : Scope.values()) {
					if (scope != Scope.root) {
						// This call re-enters postProcess (synchronized is reentrant). Evictions
						// are therefore pruned here, before the scope's dependencies are read and
						// copied to root.
						for (BareDependency dep : dependencies(scope)) {
							// Matches by name and version only. These are duplicates of the root
							// found elsewhere in the tree.
							if (dep.version().equals(root.version()) && dep.name().equals(root.name())) {
								// It is another interpretation of root somewhere else in the dep. tree
								// we don't need to add it
							} else {
								root.addDependency(dep);
							}
						}
					}
				}
				
			}
		}
	}

	private void processEvictions() {
		for (Scope scope : Scope.values()) {
			Map<String, BareDependency> map = super.findDependencies(scope);
			processEvictions(map);
		}
	}
	
	private void processEvictions(Map<String, BareDependency> map) {
		// First we remove the nodes that are explicitly evicted... 
		for (String identifier : evictions) {
			// Explicitly evicted nodes are removed only as top-level map entries. Deeper
			// occurrences are handled by the tree walk below.
			map.remove(identifier);
		}
		
		// Now we try to remove the last branches of a tree that 
		// eventually are evicted, if we dont... who cares! 
		for (BareDependency dependency : map.values()) {
			processEvictions(dependency);
		}
	}

	private void processEvictions(BareDependency root) {
		Set<BareDependency> toremove = new HashSet<>();
		for (BareDependency child : root.dependencies()) {
			// This matches only if it has the same name:version form that identifier() produced
			// when the eviction was recorded.
			String identifier = child.name() + ":"  +child.version();
			if (evictions.contains(identifier)) {
				toremove.add(child);
			} else {
				processEvictions(child);
			}
		}
		// Removal is deferred so the children collection is not modified while it is being
		// iterated.
		toremove.stream().forEach(x -> root.removeDepencency(x));
	}
}
