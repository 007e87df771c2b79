/*
 * Holds one finding for a ThreadFix report as a write-only bean: callers fill it through setters
 * and Gson serializes the fields under the names given in @SerializedName. There are no getters,
 * so the object is only read by reflection at serialization time. @Expose only takes effect when
 * the Gson in use is built with excludeFieldsWithoutExposeAnnotation; every field here is marked,
 * so none are dropped that way.
 */
package com.belraro.cli.reports.threadfix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One finding of a ThreadFix report. Gson writes the fields under the ThreadFix finding keys.
 */
public class TfxFinding {

	// Position of the finding in the report, set when it is added
	@SerializedName("id")
	@Expose
	private Integer id;

	/**
	 * An identifier kept as text, as opposed to the numeric id.
	 */
	@SerializedName("nativeId")
	@Expose
	private String nativeId;

	/**
	 * Written through however Gson handles TfxSeverity; without a custom adapter an enum is
	 * written by its constant name.
	 */
	@SerializedName("severity")
	@Expose
	private TfxSeverity severity;

	/**
	 * The severity as free text, next to the typed severity above.
	 */
	@SerializedName("nativeSeverity")
	@Expose
	private String nativeSeverity;

	@SerializedName("summary")
	@Expose
	private String summary;

	@SerializedName("description")
	@Expose
	private String description;

	@SerializedName("scannerDetail")
	@Expose
	private String scannerDetail;

	@SerializedName("scannerRecommendation")
	@Expose
	private String scannerRecommendation;

	/**
	 * Written as a nested JSON object of the TfxDependencyDetails fields.
	 */
	@SerializedName("dependencyDetails")
	@Expose
	private TfxDependencyDetails dependencyDetails;

	/**
	 * Written as a JSON object whose members are the map's keys, all with string values.
	 */
	@SerializedName("metadata")
	@Expose
	private Map<String, String> metadata;

	@SerializedName("tags")
	@Expose
	private List<String> tags;

	/**
	 * Each mapping is written as an object; see TfxMapping for which fields can be null.
	 */
	@SerializedName("mappings")
	@Expose
	private List<TfxMapping> mappings;

	public void setId(Integer id) {
		this.id = id;
	}

	public void setNativeId(String nativeId) {
		this.nativeId = nativeId;
	}

	public void setSeverity(TfxSeverity severity) {
		this.severity = severity;
	}

	public void setNativeSeverity(String nativeSeverity) {
		this.nativeSeverity = nativeSeverity;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setScannerDetail(String scannerDetail) {
		this.scannerDetail = scannerDetail;
	}

	public void setScannerRecommendation(String scannerRecommendation) {
		this.scannerRecommendation = scannerRecommendation;
	}

	public void setDependencyDetails(TfxDependencyDetails dependencyDetails) {
		this.dependencyDetails = dependencyDetails;
	}

	/**
	 * Setters store the given map or list itself, so changes made to it after the call still show
	 * when the finding is serialized.
	 */
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public void setMappings(List<TfxMapping> mappings) {
		this.mappings = mappings;
	}
}
