/*
 * Describes one exclusion keyed by a CVE string, with a reason and a free-text description. Its id
 * comes from the domain name joined with the CVE string. Equality and hashing use cve, reason and
 * description, but not id or readonly. A merge keeps this entry's id and readonly flag and takes
 * the other entry's non-null reason and description.
 */
package com.belraro.common.concepts.bare;

import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("serial")
public class BareExclusionByCVE extends BareExclusion {
	
	public final String cve;
	public final Reason reason;	
	public final String description;

	/**
	 * No-arg constructor: empty strings, the unapplicable reason, and read-only set.
	 */
	protected BareExclusionByCVE() {
		this("", Reason.unapplicable, "", true);
	}

	public BareExclusionByCVE(String cve, Reason reason, String description) {
		this(cve, reason, description, true);
	}

	public BareExclusionByCVE(String cve, Reason reason, String description, boolean readonly) {
		super(readonly);
		this.cve = cve;
		this.reason = reason;
		this.description = description;
	}
	
	/**
	 * Sets id after delegating, for entries whose id is already known.
	 */
	public BareExclusionByCVE(UUID id, String cve, Reason reason, String description, boolean readonly) {
		this(cve, reason, description, readonly);
		this.id = id;
	}
	
	@Override
	public Reason getReason() {
		return reason;
	}

	@Override
	public UUID generateId(Domain domain) {
		// Both inputs are checked first, so the message shows which is missing; a null cve would
		// otherwise become the text null inside the identity string.
		if(domain == null || cve == null) { 
			throw new NullPointerException("domain=" + domain + ",cve=" + cve); 
		}
		String iden = domain.name() + cve;
		return generateUUID(iden);
	}

	@Override
	public String validate(boolean full) {
		if (cve == null) {
			return "missing or invalid \"cve\" field (" + toJson(this) + ")";
		}
		// Description is required only under full validation, and an empty string fails the same
		// as null.
		if (full && (description == null || description.length() == 0)) {
			return "missing or too short \"description\" field, minimum 5 chars (" + toJson(this) + ")";
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "[cve=" + cve + ", desc=" + description + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((cve == null) ? 0 : cve.hashCode());
		result = prime * result + ((reason == null) ? 0 : reason.hashCode());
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
		BareExclusionByCVE other = (BareExclusionByCVE) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (cve == null) {
			if (other.cve != null)
				return false;
		} else if (!cve.equals(other.cve))
			return false;
		if (reason != other.reason)
			return false;
		return true;
	}

	@Override
	public BareExclusion toAccountWide() {
		// The account-wide copy fills a missing reason or description with defaults, keeps the id
		// and cve, and is always read-only.
		Reason resn = (reason == null) ? Reason.unapplicable : reason;
		String desc = (description == null) ? "Excluded at the account level" : description;
		return new BareExclusionByCVE(id, cve, resn, desc, true);
	}

	@Override
	protected boolean mergeableWith(BareExclusion another) {
		if (mayMerge(another)) return false;
		BareExclusionByCVE other = (BareExclusionByCVE) another;
		return Objects.equals(cve, other.cve);
	}

	@Override
	protected BareExclusion merge(BareExclusion another) {
		if (mayMerge(another)) return null;
		BareExclusionByCVE other = (BareExclusionByCVE) another;
		// The other entry's non-null fields win. For example, this {reason=rejected, desc=old}
		// merged with other {reason=null, desc=new} gives {rejected, new}, with this entry's id
		// and readonly flag.
		return new BareExclusionByCVE(id, cve, 
				other.reason != null ? other.reason : reason,
				other.description != null ? other.description : description,
				readonly);		
	}

}
