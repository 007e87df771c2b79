/*
 * Describes an exclusion for one library at a version or version pattern, optionally marked
 * transitive. appliesTo tests a concrete language, name and version against it, and treats any '*'
 * in the stored version as a prefix wildcard. The id comes from an identity string of domain,
 * library name, language, version and a transitive marker. Equality and hashing cover every field
 * except id and readonly.
 */
package com.belraro.common.concepts.bare;

import com.belraro.common.concepts.Language;

import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class BareExclusionByLibrary extends BareExclusion {
	
	private static final Logger log = LoggerFactory.getLogger(BareExclusionByLibrary.class);
	
	public final BareLibrary library;
	public final String version; // NB can be something like 1*
	public final Reason reason;
	public final String description;
	public final boolean transitive;

	/**
	 * No-arg constructor: null library, empty version, unapplicable reason, read-only, not
	 * transitive.
	 */
	public BareExclusionByLibrary() {
		this(null, "", Reason.unapplicable, "", true, false);
	}
	
	public BareExclusionByLibrary(BareLibrary library, String version, Reason reason, String description, boolean readonly) { 
		this(library, version, reason, description, readonly, false);
	}
	
	public BareExclusionByLibrary(BareLibrary library, String version, Reason reason, String description, boolean readonly, boolean transitive) {
		super(readonly);
		this.library = library;
		this.version = version;
		this.reason = reason;
		this.description = description;
		this.transitive = transitive;
	}

	public BareExclusionByLibrary(UUID id, BareLibrary library, String version, Reason reason, String description, boolean readonly, boolean transitive) {
		this(library, version, reason, description, readonly, transitive);
		this.id = id;
	}
	
	@Override
	public Reason getReason() {
		return reason;
	}
	
	@Override
	public UUID generateId(Domain domain) {
		if(domain == null || library == null || version == null) { 
			throw new NullPointerException("domain=" + domain + ",library=" + library + ",version=" + version); 
		}
		return generateUUID(domain, library, version, transitive);
	}
	
	/**
	 * Static, so an id can be computed without an instance. The identity string joins the domain
	 * name, the library name, the language's string form and the version, then adds +T when
	 * transitive.
	 */
	public static UUID generateUUID(Domain domain, BareLibrary library, String version, boolean transitive) {
		String iden = domain.name() + library.name + library.language + version;
		// The suffix keeps a transitive exclusion and a direct exclusion of the same library
		// version from sharing an identity string.
		if(transitive) {
			iden += "+T"; 
		}
		return generateUUID(iden);
	}

	/**
	 * Language is compared by identity and name by equals. Any exception, such as a null library
	 * or a null libraryVersion against a wildcard pattern, is logged and reported as no match.
	 */
	public boolean appliesTo(Language language, String libraryName, String libraryVersion) {
		try {
			return (language == library.language)
					&& (library.name.equals(libraryName))
					&& versionMatches(libraryVersion);
		} catch(Exception ex) {
			log.error("Unexpected error", ex);
			return false;
		}
	}

	private final boolean versionMatches(String libraryVersion) {
		if(version == null) { return false; }
		// Every '*' is stripped and what remains is used as a prefix. 1* becomes 1 and matches
		// both 1.2.3 and 10.0, and a bare * becomes empty and matches any version.
		if(version.indexOf('*') != -1) {
			return libraryVersion.startsWith(version.replace("*", ""));
		} else {
			// Without a wildcard the match is exact text, so 1.2 does not match 1.2.0.
			return version.equals(libraryVersion);			
		}
	}

	@Override
	public String validate(boolean full) {
		// The first failing check decides the message; description is checked only under full
		// validation.
		if (library == null || library.name == null || library.language == null) {
			return "missing or invalid \"library\" field (" + toJson(this) + ")";
		}
		if (version == null || version.length() == 0) {
			return "missing or empty \"version\" field(" + toJson(this) + ")";
		}
		if(full && (description == null || description.length() == 0)) {
			return "missing or too short \"description\" field, minimum 5 chars (" + toJson(this) + ")";		
		}
		return null;
	}
	
	@Override
	public String toString() {
		return "[library=" + library + ", version=" + version + ", desc=" + description + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((library == null) ? 0 : library.hashCode());
		result = prime * result + ((reason == null) ? 0 : reason.hashCode());
		result = prime * result + (transitive ? 1231 : 1237);
		result = prime * result + ((version == null) ? 0 : version.hashCode());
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
		BareExclusionByLibrary other = (BareExclusionByLibrary) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (library == null) {
			if (other.library != null)
				return false;
		} else if (!library.equals(other.library))
			return false;
		if (reason != other.reason)
			return false;
		if (transitive != other.transitive)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
	
	@Override
	public BareExclusionByLibrary toAccountWide() {
		Reason resn = (reason == null) ? Reason.unapplicable : reason;
		String desc = (description == null) ? "Excluded at the account level" : description;
		return new BareExclusionByLibrary(id, library, version, resn, desc, true, transitive);
	}

	@Override
	protected boolean mergeableWith(BareExclusion another) {
		// Requires the exact same class. Entries merge when library and version are equal,
		// whatever their transitive flag, reason or description.
		if (another == null) return false;
		if (another.getClass() != getClass()) return false;
		BareExclusionByLibrary other = (BareExclusionByLibrary) another;
		return Objects.equals(library, other.library)
				&& Objects.equals(version, other.version);
	}

	@Override
	protected BareExclusion merge(BareExclusion another) {
		if (mayMerge(another)) return null;
		BareExclusionByLibrary other = (BareExclusionByLibrary) another;
		// Keeps library, version, transitive and readonly from this entry; the other entry's
		// non-null reason and description replace this entry's.
		return new BareExclusionByLibrary(library, version, 
				other.reason != null ? other.reason : reason, 
				other.description != null ? other.description : description, 
				readonly, transitive);
	}

}
