/*
 * Plain license record bound from JSON: id, name, uri and a wildcard flag.
 */
package com.belraro.common.concepts.bare.reports;

public class BareLicenseV2 {
	public String id;
	public String name;
	public String uri;
	public boolean wildcard;
}
