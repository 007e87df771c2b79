/*
 * Identifying data for a scanned project, bound from JSON.
 */
package com.belraro.common.concepts.bare.reports;

public class BareProjectInfo {

	public String uuid;
	public String name;
	public String url;
	public String branch;
	public String commit;

	@Override
	public String toString() {
		// Only uuid, name and branch are printed, and name and branch only when non-null; url and
		// commit never appear.
		StringBuilder sb = new StringBuilder();
		sb.append("[uuid=");
		sb.append(uuid);
		if (name != null) {
			sb.append(", name=");
			sb.append(name);
		}
		if (branch != null) {
			sb.append(", branch=");
			sb.append(branch);
		}
		sb.append("]");
		return sb.toString();
	}

}
