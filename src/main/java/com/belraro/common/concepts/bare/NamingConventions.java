/*
 * Builds dependency names for binaries found on disk by adding a fixed prefix to the plain name.
 * It holds only constants and static helpers and cannot be instantiated.
 */
package com.belraro.common.concepts.bare;

/**
 * Names given to dependencies that are not packages of a registry but binaries found on disk. A
 * prefix keeps them apart from registry packages of the same name (NuGet names never hold a
 * colon), e.g. "Foo" found as a DLL becomes "dll:Foo".
 */
public final class NamingConventions {

	public static final String DLL_PREFIX = "dll:";
	public static final String UNITY_PLUGIN_PREFIX = "unity-plugin:";

	/**
	 * A private constructor, so no instances can be created.
	 */
	private NamingConventions() {
	}

	/**
	 * Plain string concatenation, so a null name gives "dll:null".
	 */
	public static String asDLL(String name) {
		return DLL_PREFIX + name;
	}

	public static String asUnityPlugin(String name) {
		return UNITY_PLUGIN_PREFIX + name;
	}
}
