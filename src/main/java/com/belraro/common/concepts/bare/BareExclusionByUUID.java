/*
 * Describes an exclusion of one advice, identified by a uuid string, with a reason and a
 * description. Its id comes from the domain name joined with that string. Equality and hashing use
 * uuid, reason and description, but not id or readonly, and two entries merge when their uuid
 * strings are equal.
 */
package com.belraro.common.concepts.bare;

import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("serial")
public class BareExclusionByUUID extends BareExclusion {
	
	public final String uuid;
	public final Reason reason;
	public final String description;

	/**
	 * No-arg constructor: empty strings, the unapplicable reason, and read-only set.
	 */
	protected BareExclusionByUUID() {
		this("", Reason.unapplicable, "", true);
	}

	public BareExclusionByUUID(String uuid, Reason reason, String description) {
		this(uuid, reason, description, true);
	}

	public BareExclusionByUUID(String uuid, Reason reason, String description, boolean readonly) {
		super(readonly);
		this.uuid = uuid;
		this.reason = reason;
		this.description = description;
	}

	/**
	 * Sets id after delegating, for entries whose id is already known.
	 */
	public BareExclusionByUUID(UUID id, String uuid, Reason reason, String description, boolean readonly) {
		this(uuid, reason, description, readonly);
		this.id = id;
	}
	
	@Override
	public Reason getReason() {
		return reason;
	}

	@Override
	public UUID generateId(Domain domain) {
		// A null uuid would otherwise become the text null inside the identity string, so both
		// inputs are checked first.
		if(domain == null || uuid == null) { 
			throw new NullPointerException("domain=" + domain + ",uuid=" + uuid); 
		}
		String iden = domain.name() + uuid;
		return generateUUID(iden);
	}

	@Override
	public String toString() {
		return "[uuid=" + uuid + ", desc=" + description + "]";
	}
	
	@Override
	public String validate(boolean full) {
		// Unlike the CVE variant, an empty uuid string is rejected as well; description is checked
		// only under full validation.
		if (uuid == null || uuid.length() == 0) {
			return "missing or invalid \"uuid\" field (" + toJson(this) + ")";
		}
		if (full && (description == null || description.length() == 0)) {
			return "missing or too short \"description\" field, minimum 5 chars (" + toJson(this) + ")";
		}
		return null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((reason == null) ? 0 : reason.hashCode());
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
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
		BareExclusionByUUID other = (BareExclusionByUUID) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (reason != other.reason)
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}

	@Override
	public BareExclusionByUUID toAccountWide() {
		Reason resn = (reason == null) ? Reason.unapplicable : reason;
		String desc = (description == null) ? "Excluded at the account level" : description;
		// The account-wide copy fills in defaults for a missing reason or description, keeps the
		// same id and uuid, and is read-only.
		return new BareExclusionByUUID(id, uuid, resn, desc, true);
	}
	
	@Override
	protected boolean mergeableWith(BareExclusion another) {
		// Requires the exact same class, and matches only when both uuid strings are equal,
		// including when both are null.
		if (another == null) return false;
		if (another.getClass() != getClass()) return false;
		BareExclusionByUUID other = (BareExclusionByUUID) another;
		return Objects.equals(uuid, other.uuid);
	}

	@Override
	protected BareExclusion merge(BareExclusion another) {
		if (mayMerge(another)) return null;
		BareExclusionByUUID other = (BareExclusionByUUID) another;
		// Keeps this entry's id, uuid and readonly flag; the other entry's reason and description
		// replace these unless they are null.
		return new BareExclusionByUUID(id, uuid, 
				other.reason != null ? other.reason : reason,
				other.description != null ? other.description : description,
				readonly);
	}

}
