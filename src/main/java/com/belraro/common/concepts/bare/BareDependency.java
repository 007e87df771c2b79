/*
 * Models one node of a dependency tree: name, version, scope, optional flag, child dependencies,
 * locations, ecosystem and licenses, all changeable through update and set methods. Static helpers
 * handle missing versions, name@version keys, version checks, tree sizes and building a synthetic
 * root over a collection. The with methods build a new node but share the children, locations and
 * licenses sets with the old one. copy and copyWithOrderedTree copy only the child and location
 * sets. Equality covers the whole child tree, while hashing uses only name, scope and version.
 */
package com.belraro.common.concepts.bare;

import com.belraro.common.concepts.utils.VersionSanitizer;
import com.belraro.common.functions.CollectionFunctions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class BareDependency implements Comparable<BareDependency> {


	public static final String PROJECT_ROOT = "Project";

	public static final String NO_VERSION = "--";

	/**
	 * Null, empty and "--" all count as no version.
	 */
	public static boolean isNullVersion(String version) {
		return (version == null || version.equals(NO_VERSION) || version.isEmpty());
	}

	/**
	 * Only null becomes "--"; an empty string is returned as is.
	 */
	public static String parseNullVersion(String version) {
		return (version == null ? NO_VERSION : version);
	}

	/**
	 * Needs a dot with one to four characters before the first one: "12.3" passes, while
	 * "12345.1", ".5" and "5" fail. A null version throws.
	 */
	public static boolean isValidVersion(String version) {
		int idot = version.indexOf('.');
		if (idot == -1) {
			return false;
		}
		String major = version.substring(0, idot);
		if ((major.length() > 4) || (major.length() == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * The version is sanitized first, and only a null result then turns into "--".
	 */
	public static String createKey(String name, String version) {
		return name + '@' + parseNullVersion(VersionSanitizer.sanitizeAgnostic(version));
	}

	/**
	 * Splits at the first '@', so any later '@' stays in the version part; null input or a key
	 * with no '@' gives null.
	 */
	public static String[] parseKey(String key) {
		if (key == null) {
			return null;
		}

		int i = key.indexOf('@');
		if (i == -1) {
			return null;
		}

		return new String[] {key.substring(0, i), key.substring(i + 1)};
	}

	/**
	 * sbom is true only for compile, api, implementation and provided.
	 */
	public static enum Scope {
		root(false),
		compile(true),
		api(true),
		implementation(true),
		provided(true),
		runtime(false),
		test(false),
		system(false),
		imports(false),
		other(false),
		placeholder(false);

		public final boolean sbom;

		private Scope(boolean sbom) {
			this.sbom = sbom;
		}

		@Override
		public String toString() {
			return name();
		}

		/**
		 * "import" is a Java keyword, so that name maps to the imports constant. Any other name
		 * must match a constant exactly or valueOf throws.
		 */
		public static Scope parse(String name) {
			if (name.equals("import")) {
				return Scope.imports;
			} else {
				return Scope.valueOf(name);
			}
		}

		/**
		 * Any failure, including a null name, returns defval.
		 */
		public static Scope parse(String name, Scope defval) {
			try {
				return parse(name);
			} catch (Exception any) {
				return defval;
			}
		}
	}

	private String name;
	private String version;
	private Scope scope;
	private Boolean optional;
	private Set<BareDependency> dependencies;
	private Set<String> locations;
	private String ecosystem;
	private Set<String> licenses;

	public BareDependency(String name, String version, Scope scope) {
		this(name, version, scope, null);
	}

	public BareDependency(String name, String version, Scope scope, Boolean optional) {
		// The default child and location sets are synchronized HashSets; ecosystem and licenses
		// stay null.
		this(name, version, scope, optional, Collections.synchronizedSet(new HashSet<>()));
	}

	public BareDependency(String name, String version, Scope scope, Boolean optional, Set<BareDependency> dependencies) {
		this(name, version, scope, optional, dependencies, Collections.synchronizedSet(new HashSet<>()));
	}

	public BareDependency(String name, String version, Scope scope, Boolean optional, Set<BareDependency> dependencies, Set<String> locations) {
		this(name, version, scope, optional, dependencies, locations, null);
	}
	
	public BareDependency(String name, String version, Scope scope, Boolean optional, Set<BareDependency> dependencies, Set<String> locations, String ecosystem) {
		this(name, version, scope, optional, dependencies, locations, ecosystem, null);
	}

	public BareDependency(String name, String version, Scope scope, Boolean optional, Set<BareDependency> dependencies, Set<String> locations, String ecosystem, Set<String> licenses) {
		this.name = name;
		this.scope = scope;
		this.version = version;
		this.optional = optional;
		this.dependencies = dependencies;
		this.locations = locations;
		this.ecosystem = ecosystem;
		this.licenses = licenses;
	}

	public BareDependency copy() {
		// The child and location sets are new, but the child nodes and the licenses set are
		// shared.
		return new BareDependency(this.name, this.version, this.scope, this.optional, new HashSet<>(this.dependencies), new HashSet<>(this.locations), this.ecosystem, this.licenses);
	}

	public BareDependency copyWithOrderedTree() {
		// The TreeSet orders children with compareTo, so children with the same name (ignoring
		// case) and the same version are kept once.
		return new BareDependency(this.name, this.version, this.scope, this.optional, new TreeSet<>(this.dependencies), new HashSet<>(this.locations), this.ecosystem, this.licenses);
	}

	public String name() {
		return name;
	}

	public String version() {
		return version;
	}

	public Scope scope() {
		return scope;
	}

	public boolean optional() {
		return optional == null ? false : optional;
	}

	public Boolean optionalNaked() {
		return optional;
	}

	/**
	 * Read-only view over the live set; use addDependency or removeDepencency to change it.
	 */
	public Set<BareDependency> dependencies() {
		return Collections.unmodifiableSet(dependencies);
	}

	public boolean addDependency(BareDependency lib) {
		return this.dependencies.add(lib);
	}

	public void removeDepencency(BareDependency lib) {
		this.dependencies.remove(lib);
	}

	public void updateVersion(BareDependency other) {
		updateVersion(other.version);
	}

	public void updateVersion(String newVersion) {
		this.version = newVersion;
	}

	public void updateName(BareDependency other) {
		updateName(other.name);
	}

	public void updateName(String newName) {
		this.name = newName;
	}

	public void updateDependencies(BareDependency other) {
		updateDependencies(other.dependencies);
	}

	public void updateDependencies(Set<BareDependency> newDependencies) {
		this.dependencies = newDependencies;
	}

	public void updateScope(BareDependency other) {
		updateScope(other.scope);
	}

	public void updateScope(Scope newScope) {
		this.scope = newScope;
	}

	public void updateLocations(Set<String> newLocations) {
		this.locations = newLocations;
	}

	public boolean hasVersion() {
		return !isNullVersion(version);
	}

	public Set<String> locations() {
		return locations;
	}

	public String getEcosystem() {
		return ecosystem;
	}

	public BareDependency setEcosystem(String newEcosystem) {
		this.ecosystem = newEcosystem;
		return this;
	}

	public void updateLicenses(Set<String> newLicenses) {
		this.licenses = newLicenses;
	}

	public Set<String> licenses() {
		return licenses;
	}

	public String toStr() {
		return name + ":" + version;
	}

	public int superHashCode() {
		return super.hashCode();
	}

	/**
	 * Uses only name, scope and version, which equals also checks, so equal nodes hash alike.
	 * Changing any of the three on a node held in a hash set changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BareDependency other = (BareDependency) obj;
		if (dependencies == null) {
			if (other.dependencies != null)
				return false;
		} else if (!dependencies.equals(other.dependencies))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (optional == null) {
			if (other.optional != null)
				return false;
		} else if (!optional.equals(other.optional))
			return false;
		if (scope != other.scope)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "[name=" + name + ", ver=" + version + ", scope=" + scope + ", #deps=" + (this.dependencies == null ? 0 : this.dependencies.size()) + ", eco=" + ecosystem + ", opt=" + optional + "]";
	}

	public BareDependency withScope(Scope newScope) {
		return new BareDependency(name, version, newScope, optional, dependencies, locations, ecosystem, licenses);
	}

	public BareDependency withName(String newName) {
		return new BareDependency(newName, version, scope, optional, dependencies, locations, ecosystem, licenses);
	}

	public BareDependency withVersion(String newVersion) {
		return new BareDependency(name, newVersion, scope, optional, dependencies, locations, ecosystem, licenses);
	}

	public BareDependency withDependencies(Set<BareDependency> newDependencies) {
		return new BareDependency(name, version, scope, optional, newDependencies, locations, ecosystem, licenses);
	}

	/**
	 * Names compare ignoring case, then versions. An exception from a null name or version is
	 * swallowed and leaves the result 0.
	 */
	@Override
	public int compareTo(BareDependency other) {
		int res = 0;
		try {
			res = this.name.compareToIgnoreCase(other.name);
			if (res == 0) {
				res = this.version.compareTo(other.version);
			}
		} catch (Exception any) {
		}
		return res;
	}

	public void setDependencies(Set<BareDependency> newChildren) {
		this.dependencies = newChildren;
	}

	public static int sizeof(Collection<BareDependency> depes) {
		if (depes == null) {
			return 0;
		}
		int total = 0;
		for (BareDependency depe : depes) {
			total += sizeof(depe);
		}
		return total;
	}

	/**
	 * Counts this node plus every descendant, so a root with two leaf children gives 3. A subtree
	 * reached twice is counted twice, and an exception yields 0 for that subtree.
	 */
	public static int sizeof(BareDependency root) {
		if (root == null) {
			return 0;
		}
		try {
			int total = 1;
			for (BareDependency dep : root.dependencies()) {
				total += sizeof(dep);
			}
			return total;
		} catch (Exception any) {
			return 0;
		}
	}

	/**
	 * Strips a leading 'v' or 'V' followed by a digit when the string is longer than two
	 * characters: "v1.2" becomes "1.2", while "v1" stays.
	 */
	public static String sanitizeVersion(String version) {
		String ver = version;
		if (!BareDependency.isNullVersion(ver) && (ver.length() > 2)) {
			if (Character.toLowerCase(ver.charAt(0)) == 'v' && Character.isDigit(ver.charAt(1))) {
				ver = ver.substring(1);
			}
		}
		return ver;
	}

	/**
	 * Matches "Project" or "root project", ignoring case.
	 */
	public static boolean isRootName(String name) {
		return PROJECT_ROOT.equalsIgnoreCase(name)
			|| "root project".equalsIgnoreCase(name)
			;
	}

	public static BareDependency createByNameAndVersion(String aName, String aVersion) {
		return new BareDependency(aName, aVersion, BareDependency.Scope.compile, Boolean.FALSE);
	}

	public static BareDependency createFakeRoot(Collection<BareDependency> dependencies) {
		return createFakeRoot(dependencies, null);
	}

	/**
	 * If the element given by CollectionFunctions.first already has root scope, it is returned as
	 * is. Otherwise a new root with a null version wraps a HashSet copy of the collection, so
	 * equal dependencies collapse into one.
	 */
	public static BareDependency createFakeRoot(Collection<BareDependency> dependencies, String projectName) {
		BareDependency root = CollectionFunctions.first(dependencies);
		if ((root != null) && (root.scope == BareDependency.Scope.root)) {
			return root;
		}

		String name = projectName == null ? PROJECT_ROOT : projectName;
		return new BareDependency(name, null, BareDependency.Scope.root, Boolean.FALSE, new HashSet<>(dependencies));
	}
}
