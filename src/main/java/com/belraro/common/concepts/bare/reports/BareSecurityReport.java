/*
 * Immutable security report for a project: its id, project info, per-language sub-reports, a
 * status text and a download key.
 */
package com.belraro.common.concepts.bare.reports;

import java.util.List;
import java.util.UUID;

public class BareSecurityReport {

	public final UUID uuid;
	public final BareProjectInfo project;
	public final List<BareSecuritySingleReport> reports;
	public final String status;
	public final String downloadKey;

	public BareSecurityReport(UUID uuid, BareProjectInfo project, List<BareSecuritySingleReport> reports, String status, String downloadKey) {
		this.uuid = uuid;
		this.project = project;
		this.reports = reports;
		this.status = status;
		this.downloadKey = downloadKey;
	}

	@Override
	public String toString() {
		// Prints every field, including the full list of sub-reports through their own toString.
		return "[uuid=" + uuid + ", project=" + project + ", reports=" + reports + ", status=" + status + ", downloadKey=" + downloadKey + "]";
	}
	
}
