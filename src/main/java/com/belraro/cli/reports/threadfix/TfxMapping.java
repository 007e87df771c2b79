/*
 * Links a finding to an external identifier for ThreadFix output: a type from TfxMappingType, the
 * value, and whether it is the primary mapping. Both constructors set all fields; the
 * three-argument form leaves vendorOtherType null.
 */
package com.belraro.cli.reports.threadfix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Links a finding to a CWE, a CVE or an id of the tool vendor. Only one mapping of a finding is
 * primary.
 */
public class TfxMapping {

	/**
	 * Gson writes these by name, as ThreadFix expects them.
	 */
	public enum TfxMappingType {
		CWE,
		CVE,
		TOOL_VENDOR;
	}

	@SerializedName("mappingType")
	@Expose
	private TfxMappingType mappingType;

	@SerializedName("value")
	@Expose
	private String value;

	/**
	 * As a primitive boolean this is always written, false included, unlike the reference fields,
	 * which can be null.
	 */
	@SerializedName("primary")
	@Expose
	private boolean primary;

	// Names the vendor's id scheme; only for TOOL_VENDOR mappings, otherwise null and omitted
	@SerializedName("vendorOtherType")
	@Expose
	private String vendorOtherType;

	public TfxMapping(TfxMappingType mappingType, String value, boolean primary) {
		// Delegates with a null vendorOtherType, the form used for the CWE and CVE types.
		this(mappingType, value, primary, null);
	}

	public TfxMapping(TfxMappingType mappingType, String value, boolean primary, String vendorOtherType) {
		this.mappingType = mappingType;
		this.value = value;
		this.primary = primary;
		this.vendorOtherType = vendorOtherType;
	}
}
