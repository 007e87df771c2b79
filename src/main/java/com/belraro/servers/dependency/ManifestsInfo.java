/*
 * Describes a detected manifest by language, type and tool name, and turns it into JSON.
 */
package com.belraro.servers.dependency;

import com.google.gson.JsonObject;
import com.belraro.common.concepts.Language;
import com.belraro.common.functions.GsonFunctions;

public interface ManifestsInfo {
    Language language();

    String type();

    String toolName();

    /**
     * Gson serializes the object's fields, then the three accessor values are written over them; a
     * missing language becomes the string "null".
     */
    static JsonObject toJson(ManifestsInfo info) {
        JsonObject json = GsonFunctions.gson.toJsonTree(info).getAsJsonObject();
        json.addProperty("type", info.type());
        json.addProperty("language", info.language() == null ? "null" : info.language().name());
        json.addProperty("toolName", info.toolName());
        return json;
    }
}
