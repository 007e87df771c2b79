/*
 * Holds the list of dependencies parsed from one Gradle build script.
 */
package com.belraro.metadata.manifests.java.gradle;

import com.belraro.metadata.manifests.java.JavaDependency;

import java.util.Collections;
import java.util.List;

public class GradleBuildScript {

	private List<JavaDependency> dependencies;

	public GradleBuildScript(List<JavaDependency> dependencies) {
		super();
		// A null list is replaced with an empty one, so dependencies() never returns null; a
		// non-null list is stored as given, not copied.
		this.dependencies = dependencies == null ? Collections.emptyList() : dependencies;
	}

	public List<JavaDependency> dependencies() {
		return dependencies;
	}

	@Override
	public String toString() {
		return "GradleBuildScript [dependencies=" + dependencies + "]";
	}

}
