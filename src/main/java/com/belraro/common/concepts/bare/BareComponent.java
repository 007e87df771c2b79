/*
 * Describes a detected component: language, name, version, an optional SHA-1 list and license
 * text, locations, a proprietary flag and an integer relevance. Instances sort by name ignoring
 * case, then by version. A component can be turned into a compile-scope BareDependency or copied
 * with another relevance.
 */
package com.belraro.common.concepts.bare;

import com.belraro.common.concepts.Language;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BareComponent implements Comparable<BareComponent> {

	/**
	 * Each flag is a distinct single bit, so several can be OR-ed into one int.
	 */
	public static final int HAS_DETECTED_VERSION = 0x1;
	public static final int HAS_LOCAL_SHAS = 0x2;
	public static final int HAS_DETECTED_NAME = 0x4;
	public static final int HAS_VERIFIED_NAME = 0x8;
	public static final int HAS_LOCAL_LICENSE = 0x10;
	public static final int HAS_REMOTE_SHAS = 0x20;

	public final Language language;

	public final String name;
	public final String version;
	public final String[] sha1s; //may be null
	public final String licenseText; //may be null
	public final Set<String> locations;
	public final boolean proprietary;
	public final int relevance;

	public BareComponent(Language language, String name, String version, String[] sha1s, String licenseText, Set<String> locations, boolean proprietary, int relevance) {
		this.language = language;
		this.name = name;
		this.version = version;
		this.sha1s = sha1s;
		this.licenseText = licenseText;
		this.locations = locations;
		this.proprietary = proprietary;
		this.relevance = relevance;
	}

	public boolean hasSha1() {
		return sha1s.length > 0;
	}

	public Set<String> locations() {
		return locations;
	}

	/**
	 * Names compare ignoring case, and versions are compared only when both are non-null. Any
	 * exception, such as one from a null name, leaves the result 0.
	 */
	@Override
	public int compareTo(BareComponent other) {
		int res = 0;
		try {
			res = this.name.toLowerCase().compareTo(other.name.toLowerCase());
			if ((res == 0) && (this.version != null) && (other.version != null)) {
				res = this.version.compareTo(other.version);
			}
		} catch (Exception any) {
		}
		return res;
	}

	@Override
	public String toString() {
		return "name=" + name + ", version=" + version + ", sha1s=" + asList(sha1s) + ", " +
				"text='" + licenseText + "'"; 
	}

	private<T> List<T> asList(T[] elems) {
		return (elems == null ? null : Arrays.asList(elems));
	}

	/**
	 * The new dependency gets no children and its own copy of locations.
	 */
	public BareDependency toBareDependency() {
		return new BareDependency(name, version, BareDependency.Scope.compile, Boolean.FALSE, new HashSet<>(), new HashSet<>(locations));
	}

	/**
	 * The copy shares the sha1s array and the locations set with this one.
	 */
	public BareComponent withRelevance(int otherRelevance) {
		return new BareComponent(language, name, version, sha1s, licenseText, locations, proprietary, otherRelevance);
	}
}
