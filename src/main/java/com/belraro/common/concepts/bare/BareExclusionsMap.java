/*
 * Holds a repository's exclusions in three domains: security, which has library, advice-uuid and
 * CVE lists, and stability and licensing, which have library lists. The holders keep unmodifiable
 * lists, so each add or remove builds new lists and replaces the holder field in this map.
 * addExclusion routes an entry by domain into addOrMergeExclusionIfMatches, which merges it into a
 * matching entry or appends it; removeExclusion drops entries by id. postProcess assigns
 * domain-based ids to every entry, and merge adds another map's entries that are not already
 * present in equal form.
 */
package com.belraro.common.concepts.bare;

import com.google.gson.stream.MalformedJsonException;
import com.belraro.common.functions.GsonFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * This object contains entries for a repository exclusions
 * 
 * Example of the JSON structure
 * 
 * <pre>
 * {   
 *     "security": {
 *         "cves": [{ "cve": "CVE-XXXX-XXXX", "reason": "rejected", "description": "Description" }],
 *         "advices": [{ "uuid": "b6e5fe87-9df5-5d1d-895c-efb805973637", "reason": "false", "description": "..." }],
 *         "libraries": [{ "library": { "name":"foo", "language":"ruby" }, "version": "1.2.3", "reason": "unapplicable", "description": "This does not apply" }],
 *     },
 *     "stability": {
 *         "libraries": [{ "library": { "name":"foo", "language":"ruby" }, "version": "1.2.3", "reason": "unsupported", "description": "This version is not supported" }]
 *     },
 *     "licensing": {
 *         "libraries": [{ "library": { "name":"bar", "language":"*" }, "version": "*", "reason": "acceptable", "description": "This license is acceptable" }]
 *     }
 * }
 * </pre>
 */
@SuppressWarnings("serial")
@NotThreadSafe
public class BareExclusionsMap implements GsonFunctions.PostProcessable {

	public static final BareExclusionsMap EMPTY = new BareExclusionsMap();
	
	private ForAdvices security;
	private ForLibraries stability;
	private ForLibraries licensing;	
	
	public BareExclusionsMap() {
		this.licensing = new ForLibraries();
		this.security = new ForAdvices();
		this.stability = new ForLibraries();	
	}

	/**
	 * Arguments come in licensing, security, stability order, which differs from the field order.
	 */
	public BareExclusionsMap(ForLibraries licensing, ForAdvices security, ForLibraries stability) {		
		this.licensing = licensing;
		this.security = security;
		this.stability = stability;
	}
	
	/**
	 * Runs full validation over licensing, then security, then stability. The first entry with a
	 * problem stops the run and is reported as a MalformedJsonException carrying its message.
	 */
	public void validate() throws MalformedJsonException {
		licensing.validate();
		security.validate();
		stability.validate();		
	}

	public int size() {
		return security.size() + stability.size() + licensing.size();
	}

	public ForLibraries getStability() {
		return stability;
	}

	public ForAdvices getSecurity() {
		return security;
	}

	public ForLibraries getLicensing() {
		return licensing;
	}

	@Override
	public String toString() {
		return "[security=" + security + ", stability=" + stability + ", licensing=" + licensing + "]";
	}

	/**
	 * Full validation means a missing or empty description also fails here.
	 */
	static void validate(List<? extends BareExclusion> all) throws MalformedJsonException {
		for(BareExclusion one : all) { 
			String text = one.validate(true);
			if(text != null) { throw new MalformedJsonException(text); }
		}
	}
	
	/**
	 * The list is wrapped in an unmodifiable view, so changes made through the caller's original
	 * list still show through. The map replaces a holder rather than editing it.
	 */
	@Immutable
	public static class ForLibraries {
		private List<BareExclusionByLibrary> libraries;

		public ForLibraries() {
			this.libraries = Collections.emptyList();
		}

		/**
		 * A null list throws NullPointerException from Collections.unmodifiableList.
		 */
		public ForLibraries(List<BareExclusionByLibrary> libraries) {
			this.libraries = Collections.unmodifiableList(libraries);
		}

		void validate() throws MalformedJsonException {
			BareExclusionsMap.validate(libraries);			
		}

		public Stream<BareExclusionByLibrary> stream() {
			return libraries.stream();
		}

		public int size() {
			return libraries.size();
		}

		public List<BareExclusionByLibrary> getLibraries() {
			return Collections.unmodifiableList(libraries);
		}

		@Override
		public String toString() {
			return "[libraries=" + libraries + "]";
		}
	}

	/**
	 * Security holder with three lists; size and stream count libraries, advices and cves
	 * together.
	 */
	@Immutable
	public static class ForAdvices {
		private List<BareExclusionByLibrary> libraries; 		
		private List<BareExclusionByUUID> advices;
		private List<BareExclusionByCVE> cves;

		public ForAdvices() {
			this.libraries = Collections.emptyList();
			this.advices = Collections.emptyList();
			this.cves = Collections.emptyList();
		}

		public ForAdvices(List<BareExclusionByLibrary> libraries, List<BareExclusionByUUID> advices,
				List<BareExclusionByCVE> cves) {
			this.libraries = Collections.unmodifiableList(libraries);
			this.advices = Collections.unmodifiableList(advices);
			this.cves = Collections.unmodifiableList(cves);
		}

		void validate() throws MalformedJsonException {
			BareExclusionsMap.validate(libraries);			
			BareExclusionsMap.validate(advices);
			BareExclusionsMap.validate(cves);
		}

		/**
		 * Concatenates libraries, then advices, then cves. The orElseGet branch cannot run,
		 * because three streams are always supplied.
		 */
		public Stream<? extends BareExclusion> stream() {
			// NB: a fresh stream is built on each call, streams cannot be reused
			return Stream.of(libraries.stream(), advices.stream(), cves.stream()).reduce(Stream::concat).orElseGet(Stream::empty);
		}

		public int size() {
			return libraries.size() + advices.size() + cves.size();
		}

		public List<BareExclusionByCVE> getCves() {
			return Collections.unmodifiableList(cves);
		}

		public List<BareExclusionByUUID> getAdvices() {
			return Collections.unmodifiableList(advices);
		}

		public List<BareExclusionByLibrary> getLibraries() {
			return Collections.unmodifiableList(libraries);
		}

		@Override
		public String toString() {
			return "[libraries=" + libraries + ", avices=" + advices + ", cves=" + cves + "]";
		}

	}
	
	/**
	 * Appends with no merge or duplicate check. An empty collection leaves the map unchanged;
	 * otherwise the licensing holder is replaced. Returns this for chaining.
	 */
	public BareExclusionsMap addLicensingLibrariesExclusions(Collection<BareExclusionByLibrary> exclusions) {
		if (exclusions.isEmpty()) {
			return this;
		}
		List<BareExclusionByLibrary> allExclusions = new ArrayList<>();
		allExclusions.addAll(licensing.getLibraries());
		allExclusions.addAll(exclusions);
		licensing = new ForLibraries(allExclusions);
		return this;
	}
	
	/**
	 * Any domain value other than the three handled here raises IllegalArgumentException.
	 */
	public void addExclusion(BareExclusion exclusion, BareExclusion.Domain domain) {
		switch (domain) {
		case security:
			addSecurityExclusion(exclusion);
			break;
		case stability:
			addStabilityExclusion(exclusion);
			break;
		case licensing:
			addLicensingExclusion(exclusion);
			break;
		default:
			throw new IllegalArgumentException("Domain " + domain + " not supported here!");
		}
	}

	private void addLicensingExclusion(BareExclusion exclusion) {
		List<BareExclusionByLibrary> libs = addOrMergeExclusionIfMatches(exclusion, licensing.libraries, BareExclusionByLibrary.class);
		licensing = new ForLibraries(libs);
	}

	private void addStabilityExclusion(BareExclusion exclusion) {
		List<BareExclusionByLibrary> libs = addOrMergeExclusionIfMatches(exclusion, stability.libraries, BareExclusionByLibrary.class);
		stability = new ForLibraries(libs);
	}

	/**
	 * All three lists receive the exclusion, but only the list of its exact class changes; the
	 * other two come back as the same list objects.
	 */
	private void addSecurityExclusion(BareExclusion exclusion) {
		List<BareExclusionByCVE> cves = addOrMergeExclusionIfMatches(exclusion, security.cves, BareExclusionByCVE.class);
		List<BareExclusionByUUID> uuid = addOrMergeExclusionIfMatches(exclusion, security.advices, BareExclusionByUUID.class);
		List<BareExclusionByLibrary> libs = addOrMergeExclusionIfMatches(exclusion, security.libraries, BareExclusionByLibrary.class);
		security = new ForAdvices(libs, uuid, cves);
	}

	@SuppressWarnings("unchecked")
	private <T extends BareExclusion> List<T> addOrMergeExclusionIfMatches(BareExclusion bare, List<T> all, Class<T> clazz) {
		if(bare.getClass() == clazz) {
			T result = null;
			List<T> newAll = new ArrayList<>();
			// merge into mergeable entries, append the exclusion if nothing was merged
			for(T ex: all) { 
				boolean merged = false;
				if(ex.mergeableWith(bare)) {
					result = (T) ex.merge(bare);
					if (result != null) {
						newAll.add(result);
						merged = true;
					}
				}
				if(!merged) {
					newAll.add(ex);
				}
			}
			// result stays null when no entry was merged, and in that case the new exclusion is
			// appended.
			if(result == null) { newAll.add((T)bare); }
			return newAll;
		}		
		return all;
	}
	
	public void removeExclusion(BareExclusion exclusion, BareExclusion.Domain domain) {
		switch (domain) {
		case security:
			removeSecurityExclusions(exclusion);
			break;
		case stability:
			removeStabilityExclusion(exclusion);
			break;
		case licensing:
			removeLicensingExclusion(exclusion);
			break;
		default:
			throw new IllegalArgumentException("Domain " + domain + " not supported here!");
		}
	}

	private void removeLicensingExclusion(BareExclusion exclusion) {
		List<BareExclusionByLibrary> libs = delExclusionIfMatches(exclusion, licensing.libraries, BareExclusionByLibrary.class);
		licensing = new ForLibraries(libs);
	}

	private void removeStabilityExclusion(BareExclusion exclusion) {
		List<BareExclusionByLibrary> libs = delExclusionIfMatches(exclusion, stability.libraries, BareExclusionByLibrary.class);
		stability = new ForLibraries(libs);
	}

	private void removeSecurityExclusions(BareExclusion exclusion) {
		List<BareExclusionByCVE> cves = delExclusionIfMatches(exclusion, security.cves, BareExclusionByCVE.class);
		List<BareExclusionByUUID> uuid = delExclusionIfMatches(exclusion, security.advices, BareExclusionByUUID.class);
		List<BareExclusionByLibrary> libs = delExclusionIfMatches(exclusion, security.libraries, BareExclusionByLibrary.class);
		security = new ForAdvices(libs, uuid, cves);
	}

	/**
	 * Removes by id only, not by content. Each stored entry needs a non-null id or equals throws,
	 * and a null id on the exclusion being removed matches nothing. When the class differs, the
	 * same list is returned.
	 */
	private <T extends BareExclusion> List<T> delExclusionIfMatches(BareExclusion bare, List<T> all, Class<T> clazz) {
		List<T> res = all;
		if(bare.getClass() == clazz) {
			// drop the entries having the same id
			res = all.stream()
				.filter(x -> !x.id.equals(bare.id))
				.collect(Collectors.toList());
		}		
		return res;
	}

	/**
	 * Snapshots of the current lists are taken first. addExclusion installs new lists rather than
	 * editing these, so the snapshots stay fixed during the loops. contains uses equals, which
	 * ignores id and readonly, so a candidate equal in content is skipped, while one sharing only
	 * key fields merges into the existing entry. A null candidate does nothing.
	 */
	public void merge(BareExclusionsMap candidate) {
		if (candidate != null) {
			List<BareExclusion> security = getSecurity().stream().collect(Collectors.toList());
			List<BareExclusionByLibrary> stability = getStability().getLibraries();
			List<BareExclusionByLibrary> licensing = getLicensing().getLibraries();
			candidate.getSecurity().stream().forEach(exclusion -> {
				if (!security.contains(exclusion)) {
					addExclusion(exclusion, BareExclusion.Domain.security);
				}
			});
			candidate.getStability().stream().forEach(exclusion -> {
				if (!stability.contains(exclusion)) {
					addExclusion(exclusion, BareExclusion.Domain.stability);
				}
			});
			candidate.getLicensing().stream().forEach(exclusion -> {
				if (!licensing.contains(exclusion)) {
					addExclusion(exclusion, BareExclusion.Domain.licensing);
				}
			});
		}
	}

	/**
	 * Appends advices straight into the security holder, with no merge, duplicate or class check.
	 */
	@Deprecated
	public BareExclusionsMap addSecurityAdviceExclusions(Collection<BareExclusionByUUID> exclusions) {
		List<BareExclusionByUUID> allExclusions = new ArrayList<>();
		allExclusions.addAll(security.getAdvices());
		allExclusions.addAll(exclusions);
		security = new ForAdvices(security.libraries, allExclusions, security.cves);
		return this;
	}
	
	@Deprecated
	public BareExclusionsMap removeSecurityAdviceExclusions(Collection<BareExclusionByUUID> exclusions) {
		// Removes each advice whose uuid string equals one in the given collection, matching by
		// uuid rather than by id.
		List<BareExclusionByUUID> allExclusions = new ArrayList<>(security.getAdvices());
		allExclusions = allExclusions.stream().filter(x -> !isPresent(x, exclusions)).collect(Collectors.toList());
		security = new ForAdvices(security.libraries, allExclusions, security.cves);
		return this;
	}

	@Deprecated
	private boolean isPresent(BareExclusionByUUID x, Collection<BareExclusionByUUID> all) {
		for(BareExclusionByUUID toRemove : all) {
			if(x.uuid.equals(toRemove.uuid)) {
				return true;
			}
		}
		return false;
	}
	
    @Override
    public void postProcess() {
        ensureIdsPresent(BareExclusion.Domain.licensing, licensing.libraries);
        ensureIdsPresent(BareExclusion.Domain.stability, stability.libraries);
        ensureIdsPresent(BareExclusion.Domain.security, security.cves);
        ensureIdsPresent(BareExclusion.Domain.security, security.advices);
        ensureIdsPresent(BareExclusion.Domain.security, security.libraries);
    }
    
    private void ensureIdsPresent(BareExclusion.Domain domain, List<? extends BareExclusion> entries) {
    	// A null list is skipped.
    	if(entries != null) {
    		entries.forEach(x -> x.autoAssignId(domain));
    	}
    }
    
}
