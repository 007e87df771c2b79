/*
 * Tracks the pull requests opened for each dependency and merges a newer snapshot into the current
 * one. merge first takes the newer timestamp. It then keeps only this object's PRs whose url is in
 * the newer openPrLinks and drops entries left with no PRs. Only after that does it add the newer
 * entries, so those are never filtered. Entries match when their dependencies have equal library
 * and version, and a matching entry gets the union of both PR lists.
 */
package com.belraro.common.concepts.bare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BareAutofixPRs {
	public static final String COMMITID_VOLATILE = "ffffaaaaffffbbbbffffccccffffccccffffffff";

	public static final String AUTOFIX_PRS_PROPERTY = "autofix.pullrequests";

	public String createdAt;
	public List<PREntry> entries;
	/**
	 * Defaults to an empty list, so merging a newer snapshot that never set it removes every
	 * existing entry.
	 */
	public volatile List<String> openPrLinks = Collections.emptyList();

	public static class PREntry {
		public BareLinkage dependency;
		public List<BarePRInfo> prs;

		@Override
		public String toString() {
			return "[dep=" + dependency + ", prs=" + prs + "]";
		}
	}

	public static class BarePRInfo {
		public String title;
		public String url;

		/**
		 * hashCode and equals both use title and url, which lets the HashSet in
		 * addOrAdjustPREntries drop duplicate PRs.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			BarePRInfo other = (BarePRInfo) obj;
			if (title == null) {
				if (other.title != null)
					return false;
			} else if (!title.equals(other.title))
				return false;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "[tit=" + title + ", url=" + url + "]";
		}
	}

	@Override
	public String toString() {
		return "[createdAt=" + createdAt + ", entries=" + entries + "]";
	}

	public void merge(BareAutofixPRs newer) {
		this.createdAt = newer.createdAt;
		filterOutUnopenedPRs(newer);
		addOrAdjustPREntries(newer);
	}

	private void addOrAdjustPREntries(BareAutofixPRs newer) {
		for (PREntry entry : newer.entries) {
			PREntry candidate = findEntry(entry.dependency, entries);
			if (candidate != null) {
				// The union loses the original order of the PRs.
				Set<BarePRInfo> prs = new HashSet<>(candidate.prs);
				prs.addAll(entry.prs);
				candidate.prs = new ArrayList<>(prs);
			} else {
				// Appends the newer entry object itself, so both snapshots then share it.
				entries.add(entry);
			}
		}
	}

	private PREntry findEntry(BareLinkage dependency, List<PREntry> entries) {
		for (PREntry entry : entries) {
			if (dependency.library.equals(entry.dependency.library) &&
					dependency.version.equals(entry.dependency.version)) {
				return entry;
			}
		}
		return null;
	}

	private void filterOutUnopenedPRs(BareAutofixPRs newer) {
		this.entries = this.entries.stream()
				.map((e) -> filter(newer.openPrLinks, e))
				.filter((e) -> !(e.prs.isEmpty()))
				.collect(Collectors.toList());
	}

	/**
	 * Changes candidate.prs in place and returns the same entry; a PR is kept only when its url
	 * matches exactly.
	 */
	public PREntry filter(List<String> openPRLinks, PREntry candidate) {
		List<BarePRInfo> newInfo = new ArrayList<>();
		for (BarePRInfo info : candidate.prs) {
			if (openPRLinks.contains(info.url)) {
				newInfo.add(info);
			}
		}
		candidate.prs = newInfo;
		return candidate;
	}
}
