/*
 * Holds one package found in a node_modules tree (name, version, location) along with its nested
 * packages. It converts that tree into BareDependency objects or into an indented text listing.
 * The tree builder adds children first; toBare and toString then both recurse depth-first over the
 * children list.
 */
package com.belraro.servers.dependency.javascript.nodemods;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.functions.CollectionFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

class NodeModule {

	private final String name;
	private final String version;
	private final String location;
	/**
	 * Mutable and handed out directly by getChildren, so callers see later additions.
	 */
	private final List<NodeModule> children;

	public NodeModule(String name, String version, String location) {
		this.name     = name;
		this.version  = version;
		this.location = location;
		children = new ArrayList<>();
	}

	public void addChild(NodeModule child) {
		children.add(child);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public List<NodeModule> getChildren() {
		return children;
	}

	/**
	 * The scope argument applies only to this node, and every descendant is converted with compile
	 * scope. Children are gathered in a TreeSet, so they come out in BareDependency order and any
	 * that compare equal collapse into one.
	 */
	public BareDependency toBare(BareDependency.Scope scope) {
		TreeSet<BareDependency> deps = new TreeSet<BareDependency>();
		for (NodeModule child : children) {
			deps.add(child.toBare(BareDependency.Scope.compile));
		}
		return new BareDependency(name,
				version,
				scope,
				false,
				deps,
				CollectionFunctions.asSet(location));
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Indents two spaces per level, so a grandchild printed at level 2 starts with four spaces.
	 */
	private String toString(int level) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append("  ");
		}
		sb.append(name).append("@").append(version).append(" - ").append(location).append("\n");
		for (NodeModule child : children) {
			sb.append(child.toString(level + 1));
		}
		return sb.toString();
	}
}
