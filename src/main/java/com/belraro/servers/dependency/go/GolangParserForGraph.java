/*
 * Turns go mod graph output into a tree under one root named after the module. init must be called
 * first to set the module name and a fresh root. Each ingest call then reads one "parent child"
 * edge whose entries are name@version. It attaches the child to the root when the parent is the
 * module itself, and otherwise to a matching node already in the tree.
 */
package com.belraro.servers.dependency.go;

import com.belraro.common.concepts.bare.BareDependency;

import java.util.Set;

public class GolangParserForGraph {
	private BareDependency root; 
	private String moduleName;
	
	public void ingest(String line) {
		String [] dependency = line.split(" ");
		String parent = dependency[0];
		String child = dependency[1]; 
		String [] childDependency = child.split("@");
		BareDependency childBare = new BareDependency(childDependency[0], extractVersion(childDependency[1]), BareDependency.Scope.compile);
		if(parent.equals(moduleName)) {
			root.addDependency(childBare);
		} else {
			 String [] parentDependency = parent.split("@");
			 BareDependency parentBare = new BareDependency(parentDependency[0], extractVersion(parentDependency[1]), BareDependency.Scope.compile);
			 // When no node matches the parent, the edge is dropped.
			 addDependency(root, parentBare, childBare);
		}
	}
	
	public static String extractVersion(String version) {
		// Example: "v2.0.0+incompatible" becomes "v2.0.0".
		return version == null ? null : version.replace("+incompatible", "");
	}

	private void addDependency(BareDependency rootBare, BareDependency parentBare, BareDependency childBare) {
		Set<BareDependency> dependencies = rootBare.dependencies();
		for(BareDependency bareDependency : dependencies) {
			if(bareDependency.name().equals(parentBare.name()) && bareDependency.version().equals(parentBare.version())) {
				bareDependency.addDependency(childBare);
				// The return ends only this level; outer loops keep scanning, so the child can be
				// attached under several occurrences of the parent.
				return;
			} 
			if (bareDependency.dependencies().size() > 0) {
				addDependency(bareDependency, parentBare, childBare);
			}
		} 
	}
	
	public BareDependency getRootBareDependency() {
		return this.root;
	}

	public void init(String moduleName) {
		this.moduleName = moduleName;
		this.root = new BareDependency(moduleName, null, BareDependency.Scope.root);
	} 
}
