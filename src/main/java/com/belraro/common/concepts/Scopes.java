/*
 * Holds a component scope group (prod or all) for each of security, stability and licensing, with
 * DEFAULT and ALL as shared presets. toName writes the three names separated by commas, and
 * fromName parses that form back. fromName also accepts a single name as shorthand for a preset.
 * equals and hashCode compare the three groups, so a parsed value equals the matching preset.
 */
package com.belraro.common.concepts;

import com.belraro.common.functions.CollectionFunctions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scopes {

	private static final Logger log = LoggerFactory.getLogger(Scopes.class);

	public static enum ScopeGroup {

		prod("packaged components"),
		all("all components");

		public final String description;

		ScopeGroup(String desc) {
			this.description = desc;
		}

		public String toString() {
			return name() + ": " + description;
		}

		/**
		 * Builds a new set of the constant names on each call, here {"prod", "all"}.
		 */
		public static Set<String> names() {
			Set<String> names = new HashSet<>();
			for (ScopeGroup scopes : values()) {
				names.add(scopes.name());
			}
			return names;
		}

	}

	/**
	 * Production components for security and licensing, but all components for stability.
	 */
	public static final Scopes DEFAULT = new Scopes(ScopeGroup.prod, ScopeGroup.all, ScopeGroup.prod);

	public static final Scopes ALL = new Scopes(ScopeGroup.all, ScopeGroup.all, ScopeGroup.all);

	public final ScopeGroup security;
	public final ScopeGroup stability;
	public final ScopeGroup licensing;

	public Scopes(ScopeGroup security, ScopeGroup stability, ScopeGroup licensing) {
		this.security = security;
		this.stability = stability;
		this.licensing = licensing;
	}

	@Override
	public String toString() {
		return "Scopes[sec=" + security.name() + ", sta=" + stability.name() + ", lic=" + licensing.name() + "]";
	}

	// to and from string

	public String toName() {
		// DEFAULT gives "prod,all,prod", which fromName turns back into a Scopes equal to DEFAULT.
		return security.name() + "," + stability.name() + "," + licensing.name();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (licensing == null ? 0 : licensing.hashCode());
		result = prime * result + (security == null ? 0 : security.hashCode());
		result = prime * result + (stability == null ? 0 : stability.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Scopes other = (Scopes) obj;
		if (licensing != other.licensing) {
			return false;
		}
		if (security != other.security) {
			return false;
		}
		if (stability != other.stability) {
			return false;
		}
		return true;
	}

	public static Scopes fromName(String name) {
		Scopes scopes = null;
		try {
			// Splits on commas with any whitespace around them, so "prod , all,prod" yields three
			// groups. valueOf is case-sensitive and throws on an unknown name, and a null name
			// throws in split; both end in the catch with a warning and a null result.
			List<ScopeGroup> groups = Arrays.stream(name.split("\\s*,\\s*")).map(x -> ScopeGroup.valueOf(x))
					.collect(Collectors.toList());

			if (groups.size() == 1) {
				// a single group maps to one of the predefined scopes
				if (CollectionFunctions.first(groups) == ScopeGroup.prod) {
					scopes = DEFAULT;
				} else {
					// The only other single group is all, so it maps to the ALL preset.
					scopes = ALL;
				}
			} else if (groups.size() == 3) {
				scopes = new Scopes(groups.get(0), groups.get(1), groups.get(2));
			} else {
				// Two groups, or four or more, are rejected and leave the result null.
				log.warn("Cannot parse scope name: \"{}\"", name);
			}
		} catch (Exception any) {
			log.warn("Cannot parse scope name: \"{}\"", name);
		}
		return scopes;
	}

}
