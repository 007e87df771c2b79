/*
 * Gson deserializer for a security report. uuid, status and downloadKey are read directly, while
 * project and the assessments list are handed to RemoteServer.gson with their own types.
 */
package com.belraro.cli.remote.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.common.concepts.bare.reports.BareProjectInfo;
import com.belraro.common.concepts.bare.reports.BareSecurityReport;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReport;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class BareSecurityReportDeserializer extends AbstractDeserializer
		implements JsonDeserializer<BareSecurityReport> {

	/**
	 * The TypeToken keeps the element type of List<BareSecuritySingleReport>, which erasure would
	 * otherwise lose, so Gson builds report objects rather than maps.
	 */
	private static final Type type_of_assessments = new TypeToken<List<BareSecuritySingleReport>>() {
	}.getType();

	@Override
	public BareSecurityReport deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		JsonObject obj = json.getAsJsonObject();
		UUID uuid = getAsUUID(obj, "uuid");

		// An absent project or assessments member reaches Gson as null and comes back null.
		BareProjectInfo project = RemoteServer.gson.fromJson(obj.get("project"), BareProjectInfo.class);

		List<BareSecuritySingleReport> reports = RemoteServer.gson.fromJson(obj.get("assessments"), type_of_assessments);
		String status = getAsString(obj, "status");
		String downloadKey = getAsString(obj, "downloadKey");
		
		return new BareSecurityReport(uuid, project, reports, status, downloadKey);
	}

}
