package com.belraro.servers.dependency.third_party;

import com.belraro.common.concepts.bare.BareDependency;
import com.belraro.common.concepts.bare.BareLicense;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * A simple value wrapper class that bundles the resulting root dependency and
 * the set of licenses. The dependencies are reachable via the root.
 */
public class ThirdPartyDependencyResult {

	private final BareDependency root;

	private final Set<BareLicense> licenses;

	public ThirdPartyDependencyResult(BareDependency root, Set<String> licenses) {
		this.root = root;
		// License names become BareLicense values; duplicates collapse in the set.
		this.licenses = licenses.stream().map(l -> new BareLicense(l)).collect(Collectors.toSet());
	}

	public BareDependency getRoot() {
		return root;
	}

	public Set<BareLicense> getLicenses() {
		return licenses;
	}

	@Override
	public String toString() {
		return "[root=" + root + ", licenses=" + getLicenses() + "]";
	}

	public String summaryForCLI() {
		// With the default name the CLI shows "Project / cpp", for example; a named root shows
		// only its ecosystem.
		if (root.name().equals("Project")) {
			return root.name() + " / " + root.getEcosystem();
		}
		return root.getEcosystem();
	}

}
