/*
 * Root object of a ThreadFix-style JSON export. The constructor fixes the collection type to
 * DEPENDENCY and the source to "Belraro", and stamps the created and exported times. Findings are
 * then added one at a time, and each one receives a sequential id. The id, updated,
 * executiveSummary and metadata fields are never set here, so they stay null.
 */
package com.belraro.cli.reports.threadfix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadfixReport {

	private static final Logger log = LoggerFactory.getLogger(ThreadfixReport.class);
	
	private final static String SOURCE_BELRARO = "Belraro"; 
	/**
	 * The 'Z' is a literal character: the local date-time is printed as-is, with no time-zone
	 * conversion. For example, noon local time prints as "...T12:00:00Z".
	 */
	private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
			
	// Nullable
	@SerializedName("id")
	@Expose
	private Integer id; 

	// ISO 8601 format date
	@SerializedName("created")
	@Expose
	private String created; 
	
	// ISO 8601 format 
	@SerializedName("updated")
	@Expose
	private String updated; 

	// ISO 8601 format 
	@SerializedName("exported")
	@Expose
	private String exported;
	
	// Value must be one of: SAST, DAST, DEPENDENCY, MIXED, HYBRID, IAST, NETWORK, Can be null
	@SerializedName("collectionType")
	@Expose
	private TfxCollectionType collectionType;
	
	// Can be null
	@SerializedName("source")
	@Expose
	private String source;

	// Can be null
	@SerializedName("executiveSummary")
	@Expose
	private String executiveSummary;

	// Can be null
	@SerializedName("metadata")
	@Expose
	private Map<String, String> metadata;

	// Can be omitted 
	@SerializedName("findings")
	@Expose
	private List<TfxFinding> findings = new ArrayList<>();

	/**
	 * A null creationDate makes "created" fall back to the current time; "exported" is always the
	 * current time.
	 */
	public ThreadfixReport(LocalDateTime creationDate) {
		this.collectionType = TfxCollectionType.DEPENDENCY;
		this.created = convertTimestampToString(creationDate);
		this.exported = convertTimestampToString(LocalDateTime.now());
		this.source = SOURCE_BELRARO;
	}
	
	public void addFinding(TfxFinding finding) {
		// Adding and numbering happen under one lock, so concurrent callers get distinct ids. The
		// id is the list size after the add, so the first finding gets 1, the second 2, and so on.
		synchronized (findings) {
			findings.add(finding);
			finding.setId(findings.size());
		}
	}
	
	public Integer getId() {
		return id;
	}

	public String getCreated() {
		return created;
	}

	public String getUpdated() {
		return updated;
	}

	public String getExported() {
		return exported;
	}

	public TfxCollectionType getCollectionType() {
		return collectionType;
	}

	public String getSource() {
		return source;
	}

	public String getExecutiveSummary() {
		return executiveSummary;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public List<TfxFinding> getFindings() {
		return findings;
	}

	/**
	 * Never returns null: a null timestamp or a formatting failure falls back to formatting the
	 * current time.
	 */
	private String convertTimestampToString(LocalDateTime timestamp) {
		String res = null;
		try {
			if (timestamp != null)
				res = DATE_FORMATTER.format(timestamp);
		} catch (Exception ex) {
			log.warn("Unexpected formatting timestamp", ex);
		}
		if (res == null) {
			res = DATE_FORMATTER.format(LocalDateTime.now());
		}
		return res;
	}
}
