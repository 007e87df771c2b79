/*
 * Base for exclusion rules; fromJson picks the subclass from the keys present in the JSON. Each
 * instance gets an id from its subclass's generateId on the first autoAssignId, so ids read from
 * JSON are kept. Subclasses also supply the reason, validation, merging and an account-wide form.
 */
package com.belraro.common.concepts.bare;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.belraro.common.functions.GsonFunctions;
import com.belraro.common.functions.StringFunctions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public abstract class BareExclusion {

	public static enum Reason {
		unapplicable,
		mitigated,
		invalid;
	}

	public static enum Domain {
		advices,
		licenses,
		security,
		stability,
		licensing;

		/**
		 * Splits on runs of whitespace and commas, so "advices, licenses" gives both domains.
		 * Empty input gives an empty set, but any unknown or empty token, such as one from a
		 * leading separator, makes the whole result null.
		 */
		public static Set<Domain> computeFromList(String domainsList) {
	        if (StringFunctions.isEmpty(domainsList)) {
	            return Collections.emptySet();
	        }
	        try {
	            return Arrays.stream(domainsList.split("[\\s,]+")).map(x -> Domain.valueOf(x)).collect(Collectors.toSet());
	        } catch (Exception any) {
	            return null;
	        }
	    }
	}

	public static final String ACCOUNT_LEVEL_EXCLUDED = "Excluded at the account level";

	protected UUID id;

	public boolean readonly;

	public BareExclusion(boolean readonly) {
		this.readonly = readonly;
	}

	public UUID getId() {
		return id;
	}

	/**
	 * Keeps an existing id and fills only a missing one.
	 */
	public void autoAssignId(Domain domain) {
		if (this.id == null) {
			this.id = generateId(domain);
		} 
	}

	public abstract Reason getReason();

	public abstract String validate(boolean strict);

	protected abstract UUID generateId(Domain domain);

	protected abstract boolean mergeableWith(BareExclusion other);

	protected abstract BareExclusion merge(BareExclusion other);

	public abstract BareExclusion toAccountWide();

	protected boolean mayMerge(BareExclusion another) {
		return (another == null) || (another.getClass() != this.getClass());
	}

	public static <T> T notNull(T val, T defval) {
		return val == null ? defval : val;
	}

	public static UUID generateUUID(String iden) {
		// Builds a name-based UUID from the string's bytes in the platform default charset, so the
		// same text always gives the same id; null or empty text gives null.
		return ((iden == null) || (iden.length() == 0) ? null : UUID.nameUUIDFromBytes(iden.getBytes()));
	}

	public static <T> String toJson(T obj) {
		return GsonFunctions.gson.toJson(obj);
	}

	/**
	 * Keys are checked in the order cve, library, uuid, so an object with both cve and library
	 * becomes a BareExclusionByCVE. An object with none of them throws JsonParseException.
	 */
	public static BareExclusion fromJson(String text, Domain domain) {
		JsonObject json = GsonFunctions.gson.fromJson(text, JsonObject.class);
		BareExclusion res;
		if (json.has("cve")) {
			res = GsonFunctions.gson.fromJson(json, BareExclusionByCVE.class);
		} else if (json.has("library")) {
			res = GsonFunctions.gson.fromJson(json, BareExclusionByLibrary.class);
		} else if (json.has("uuid")) {
			res = GsonFunctions.gson.fromJson(json, BareExclusionByUUID.class);
		} else {
			throw new JsonParseException("Valid JSON but unrecognizable exclusion: " + text);
		}
		res.autoAssignId(domain);
		return res;
	}
}
