/*
 * Records one link of a library into a project, with the version and optional scope, as an
 * immutable value whose equality and hash use all three fields.
 */
package com.belraro.common.concepts.bare;

import java.util.Objects;

/**
 * A library linked into a project at a given version, with the scope of the link when known (the
 * javascript scanner, which finds files rather than declarations, gives none). Immutable; equality
 * covers every field.
 */
public class BareLinkage {

	public final BareLibrary library;
	public final String version;
	/**
	 * May be null; Objects.hash and the == check below both accept null.
	 */
	public final BareDependency.Scope scope;

	public BareLinkage(BareLibrary library, String version, BareDependency.Scope scope) {
		this.library = library;
		this.version = version;
		this.scope = scope;
	}

	@Override
	public int hashCode() {
		return Objects.hash(library, version, scope);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BareLinkage other = (BareLinkage) obj;
		// Two linkages with the same library and version but different scopes are different, so a
		// set of linkages can hold the same library once per scope.
		return Objects.equals(library, other.library) && Objects.equals(version, other.version)
				&& scope == other.scope;
	}

	@Override
	public String toString() {
		return "[library=" + library + ", version=" + version + ", scope=" + scope + "]";
	}
}
