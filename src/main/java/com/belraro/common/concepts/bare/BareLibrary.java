/*
 * Identifies a library by its name and language as an immutable value used for equality and
 * hashing. toString gives the compact "language:name" form.
 */
package com.belraro.common.concepts.bare;

import com.belraro.common.concepts.Language;

import java.util.Objects;

/**
 * A library of a given language, identified by its name. Immutable; equality covers both fields,
 * with the name compared exactly.
 */
public class BareLibrary {

	public final String name;
	public final Language language;

	public BareLibrary(String name, Language language) {
		this.name = name;
		this.language = language;
	}

	@Override
	public int hashCode() {
		// Objects.hash tolerates a null name or language, and matches equals by covering the same
		// two fields.
		return Objects.hash(name, language);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BareLibrary other = (BareLibrary) obj;
		// The language is compared with ==, so two libraries are equal only when they hold the
		// same Language instance and the same name with matching case.
		return Objects.equals(name, other.name) && language == other.language;
	}

	@Override
	public String toString() {
		return language + ":" + name;
	}
}
