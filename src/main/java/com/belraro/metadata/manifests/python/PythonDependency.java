/*
 * A DependencyLocation for Python manifests that adds the first and last line of the declaration;
 * both parsers here set the two to the same line.
 */
package com.belraro.metadata.manifests.python;

import com.belraro.metadata.manifests.DependencyLocation;
import com.belraro.metadata.manifests.rust.RustDependency;

public class PythonDependency extends DependencyLocation {

	private int startLineNum;
	private int endLineNum;

	public PythonDependency(String name, String version, int startLineNum, int endLineNum) {
		super(name, version);
		this.startLineNum = startLineNum;
		this.endLineNum = endLineNum;
	}

	@Override
	public int getStartLineNum() {
		return startLineNum;
	}

	@Override
	public int getEndLineNum() {
		return endLineNum;
	}

	/**
	 * Builds a RustDependency that carries this name and line range with the given version; this
	 * instance is left unchanged.
	 */
	public  RustDependency withVersion(String version) {
		return new RustDependency(getName(), version, startLineNum, endLineNum);
	}

	@Override
	public String toString() {
		return "PythonDependency [name=" + getName() + ", version=" + getVersion() + 
				", startLineNum=" + startLineNum + ", endLineNum=" + endLineNum + "]";
	}
	
}
