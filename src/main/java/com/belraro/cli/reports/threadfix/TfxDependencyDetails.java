/*
 * Gson-serialisable dependency details for one finding, built from a single advice on a single
 * component. Only fields marked with Expose are written, under their SerializedName keys. The
 * reference and the link both identify the advice by its id.
 */
package com.belraro.cli.reports.threadfix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.belraro.common.concepts.bare.BareAdvice;
import com.belraro.common.concepts.bare.reports.BareFullReport;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.functions.CollectionFunctions;

import java.util.List;

public class TfxDependencyDetails {

	/**
	 * Placeholders, in order: project UUID, branch, advice id.
	 */
	public final static String REFERENCE_VULNS_URL_FORMAT = "https://www.belraro.com/projects/?pid=%s&branch=%s&mode=eli#defects-row/%s";

	@SerializedName("library")
	@Expose
	private String library;
	
	@SerializedName("description")
	@Expose
	private String description;
	
	// Optional string for vulnerability or license ID
	@SerializedName("reference")
	@Expose
	private String reference;
	
	@SerializedName("referenceLink")
	@Expose
	private String referenceLink;
	
	@SerializedName("filePathList")
	@Expose
	private List<String> filePathList = null;

	@SerializedName("version")
	@Expose
	private String version;
	
	// Must be one of: VULNERABILITY, LICENSE, UNKNOWN
	@SerializedName("issueType")
	@Expose
	private IssueType issueType;
	
	/**
	 * The constructor only ever sets VULNERABILITY.
	 */
	enum IssueType {
		VULNERABILITY,
		LICENSE,
		UNKNOWN  
	}
	
	/**
	 * Library name and description come from the advice, and the version comes from the
	 * component's dependency. issueType is fixed to VULNERABILITY.
	 */
	public TfxDependencyDetails(BareFullReport report, BareSecurityAdvice securityAdvice, BareAdvice advice) {
		this.library = advice.library.name;
		this.description = advice.description;
		this.issueType = IssueType.VULNERABILITY;
		this.reference = advice.id.toString();
		// For example, project UUID "p1", branch "main" and advice id "a7" give a link ending in
		// "?pid=p1&branch=main&mode=eli#defects-row/a7".
		this.referenceLink = String.format(REFERENCE_VULNS_URL_FORMAT, report.project.uuid, report.project.branch, advice.id);
		// Empty locations are stored as null rather than an empty list, so Gson by default leaves
		// filePathList out of the JSON.
		this.filePathList = CollectionFunctions.isEmpty(securityAdvice.locations)
				? null
				: securityAdvice.locations;
		this.version = securityAdvice.dependency.version();
	}

	public String getLibrary() {
		return library;
	}

	public String getDescription() {
		return description;
	}

	public String getReference() {
		return reference;
	}

	public String getReferenceLink() {
		return referenceLink;
	}

	public List<String> getFilePathList() {
		return filePathList;
	}

	public String getVersion() {
		return version;
	}

	public IssueType getIssueType() {
		return issueType;
	}
}
