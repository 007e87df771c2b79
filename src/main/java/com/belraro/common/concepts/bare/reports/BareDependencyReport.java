/*
 * Groups a project's dependency trees by language, together with project info and a collection
 * time, as a mutable holder with public fields. toString is kept short by listing only the
 * languages.
 */
package com.belraro.common.concepts.bare.reports;

import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.BareDependency;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;

/**
 * The dependency trees of a project, by language, with the project they belong to and when they
 * were collected. A plain holder filled field by field.
 */
public class BareDependencyReport {

	public BareProjectInfo project;
	public LocalDateTime timestamp;
	/**
	 * The field name is what Gson and other code use to read this entry, so renaming it changes
	 * the JSON key.
	 */
	public Map<Language, Collection<BareDependency>> dependenciesByLaguage;

	@Override
	public String toString() {
		// Only the language keys are printed, not the dependency trees; a null map prints as null.
		return "[project=" + project + ", timestamp=" + timestamp + ", languages="
				+ (dependenciesByLaguage == null ? null : dependenciesByLaguage.keySet()) + "]";
	}
}
