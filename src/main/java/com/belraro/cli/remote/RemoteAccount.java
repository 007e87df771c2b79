/*
 * Holds account details and reads server configuration from the "configuration" entry of the
 * properties map. Each configuration getter parses one sub-key with the shared Gson instance. On
 * any exception it logs the properties and returns a fallback: null for scores and scopes, or an
 * empty list for the whitelist. The oss flag defaults to false and changes through setOSS. create
 * builds a minimal account with no properties.
 */
package com.belraro.cli.remote;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.belraro.cli.builds.AnalysisScopes;
import com.belraro.cli.builds.MinimumScores;
import com.belraro.common.functions.GsonFunctions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAccount {

	private static final Logger log = LoggerFactory.getLogger(RemoteAccount.class);

	private String uuid;
	private String name;
	private String email;
	private String plan;
	private boolean active;
	private Set<String> features;
	private Map<String, JsonObject> properties;

	private boolean oss = false;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPlan() {
		return plan;
	}

	public boolean isActive() {
		return active;
	}

	public Set<String> getFeatures() {
		return features;
	}

	/**
	 * A null properties map makes the lookup throw, and an empty object is returned. A missing key
	 * returns null instead, so the getters' own get call then throws and they fall back.
	 */
	private JsonObject configuration() {
		try {

			return properties.get("configuration");

		} catch (Exception any) {
			log.warn("Cannot load configuration from the server - properties: " + properties);
			return new JsonObject();
		}
	}

	public MinimumScores getMinimumScores() {

		try {
			// An absent minimumScores key gives null from Gson without an exception.
			return GsonFunctions.gson.fromJson(configuration().get("minimumScores"), MinimumScores.class);
		} catch (Exception any) {
			log.warn("Cannot load minimum scores from the server - properties: " + properties);
			return null;
		}

	}

	public AnalysisScopes getAnalysisScopes() {

		try {
			return GsonFunctions.gson.fromJson(configuration().get("analysisScopes"), AnalysisScopes.class);
		} catch (Exception any) {
			log.warn("Cannot load analysis scopes from the server - properties: " + properties);
			return null;
		}

	}

	public List<String> getDotnetWhitelistForTest() {

		try {
			// The TypeToken keeps the ArrayList<String> element type that erasure would drop.
			Type type = new TypeToken<ArrayList<String>>() {
			}.getType();
			
			return GsonFunctions.gson.fromJson(configuration().get("dotnetWhitelistForTest"), type);
		} catch (Exception any) {
			log.warn("Cannot load minimum scores from the server - properties: " + properties);
			return Collections.emptyList();
		}

	}

	@Override
	public String toString() {
		return GsonFunctions.gson.toJson(this);
	}

	/**
	 * Returns first unless it is null: mergePriorityFirst(null, "b") gives "b", while
	 * mergePriorityFirst("a", "b") gives "a".
	 */
	public static final <T> T mergePriorityFirst(T first, T other) {

		if (first == null)
			return other;

		return first;
	}

	public void setOSS(boolean oss) {

		this.oss = oss;

	}

	public boolean isOSS() {
		return this.oss;
	}

	public static RemoteAccount create(UUID uuid, String name) {

		// Email, plan and properties stay null, so the configuration getters go through their
		// fallbacks.
		RemoteAccount ra = new RemoteAccount();
		ra.uuid = uuid.toString();
		ra.name = name;
		ra.features = Collections.emptySet();

		return ra;
	}

}
