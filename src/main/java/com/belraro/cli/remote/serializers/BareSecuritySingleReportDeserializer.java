/*
 * Gson deserializer that reads a language and hands the reports member to RemoteServer.gson as a
 * set of BareSecurityAdvice.
 */
package com.belraro.cli.remote.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.belraro.cli.remote.RemoteServer;
import com.belraro.common.concepts.Language;
import com.belraro.common.concepts.bare.reports.BareSecurityAdvice;
import com.belraro.common.concepts.bare.reports.BareSecuritySingleReport;

import java.lang.reflect.Type;
import java.util.Set;

public class BareSecuritySingleReportDeserializer extends AbstractDeserializer
		implements JsonDeserializer<BareSecuritySingleReport> {

	/**
	 * The TypeToken carries the Set<BareSecurityAdvice> type, so Gson creates a set of advice
	 * objects rather than generic maps.
	 */
	private static final Type type_of_reports = new TypeToken<Set<BareSecurityAdvice>>() {
	}.getType();

	@Override
	public BareSecuritySingleReport deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		JsonObject obj = json.getAsJsonObject();

		// Unknown language names throw from Language.valueOf.
		Language language = getAsLanguage(obj, "language");
		// An absent reports member gives a null set, not an empty one.
		Set<BareSecurityAdvice> advices = RemoteServer.gson.fromJson(obj.get("reports"), type_of_reports);

		return new BareSecuritySingleReport(language, advices);

	}

}
