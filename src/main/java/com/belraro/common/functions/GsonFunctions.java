/*
 * Builds the shared Gson instances and offers helpers for reading parsed JSON. Deserializing a
 * BareExclusion picks a concrete subclass from the keys present. Serializing writes it as its
 * runtime class. Every type passes through a wrapping factory that calls preProcess before writing
 * and postProcess after reading. The remaining static methods skip over values on a streaming
 * reader, walk a tree by path, and turn absent or JSON-null elements into Java null.
 */
package com.belraro.common.functions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.belraro.common.concepts.bare.BareExclusion;
import com.belraro.common.concepts.bare.BareExclusionByCVE;
import com.belraro.common.concepts.bare.BareExclusionByLibrary;
import com.belraro.common.concepts.bare.BareExclusionByUUID;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonFunctions {
	private static final Logger log = LoggerFactory.getLogger(GsonFunctions.class);

	/*
	 * Invokes pre-processing on objects before they are serialized and
	 * post-processing on objects after they are deserialized.
	 */
	public static class PostProcessingEnabler implements TypeAdapterFactory {

		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
			// Getting the delegate while skipping this factory gives the adapter Gson would
			// otherwise have used, so the wrapper adds its hooks without calling itself again.
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					if (value instanceof PreProcessable) {
						((PreProcessable) value).preProcess();
					}
					delegate.write(out, value);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					// The hook runs only after the delegate has built the whole object, so
					// postProcess sees every field filled.
					T obj = delegate.read(in);
					if (obj instanceof PostProcessable) {
						((PostProcessable) obj).postProcess();
					}
					return obj;
				}
			};
		}
	}

	public interface PreProcessable {
		void preProcess();
	}

	public interface PostProcessable {
		void postProcess();
	}

	public static GsonBuilder newGsonBuilder() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(BareExclusion.class, new JsonDeserializer<BareExclusion>() {
			@Override
			public BareExclusion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				if (json != null) {
					// The cast requires a JSON object. Keys are checked in a fixed order, so an
					// object holding both "library" and "cve" becomes a BareExclusionByLibrary.
					JsonObject obj = (JsonObject) json;
					if (obj.get("library") != null) {
						return context.deserialize(json, BareExclusionByLibrary.class);
					} else if (obj.get("cve") != null) {
						return context.deserialize(json, BareExclusionByCVE.class);
					} else if (obj.get("uuid") != null) {
						return context.deserialize(json, BareExclusionByUUID.class);
					} else {
						log.debug("Cannot deserialize BareExclusion: [{}]", json);
						throw new JsonParseException("Cannot deserialize bare exclusion " + json);
					}
				}
				return null;
			}
		});
		gsonBuilder.registerTypeAdapter(BareExclusion.class, new JsonSerializer<BareExclusion>() {
			@Override
			public JsonElement serialize(BareExclusion src, Type typeOfSrc, JsonSerializationContext context) {
				if (src != null) {
					// Using the runtime class lets the concrete subclass's own fields be written
					// rather than only those declared on BareExclusion.
					return context.serialize(src, src.getClass());
				}
				return null;
			}
		});

		gsonBuilder.registerTypeAdapterFactory(new PostProcessingEnabler());
		return gsonBuilder;
	}

	// GSON is supposedly THREAD SAFE
	public static final Gson gson = newGsonBuilder().create();
	/**
	 * Built from its own builder, so it has its own factory and adapters and differs from gson
	 * only in indenting its output.
	 */
	public static final Gson prettyGson = newGsonBuilder().setPrettyPrinting().create();

	
	/**
	 * Consumes a whole object, with nested values, from its opening brace through its closing
	 * brace.
	 */
	public static void handleObject(JsonReader jsonReader) throws IOException {
		jsonReader.beginObject();
		try {
			skipNestedElement(jsonReader);
		} finally {
			jsonReader.endObject();
		}
	}

	public static void handleArray(JsonReader jsonReader) throws IOException {
		jsonReader.beginArray();
		try {
			skipNestedElement(jsonReader);
		} finally {
			jsonReader.endArray();
		}
	}

	public static void skipNestedElement(JsonReader jsonReader) throws IOException {
		while (jsonReader.hasNext()) {
			skipSingleElement(jsonReader);
		}
	}

	/**
	 * Consumes one token and, for an array or object, everything inside it. A field name is
	 * consumed alone; its value is taken on the next loop pass. Strings and numbers both fall to
	 * the last branch, since nextString accepts either.
	 */
	public static void skipSingleElement(JsonReader jsonReader) throws IOException {
		JsonToken token = jsonReader.peek();
		if (JsonToken.BEGIN_ARRAY.equals(token)) {
			handleArray(jsonReader);
		} else if (JsonToken.BEGIN_OBJECT.equals(token)) {
			handleObject(jsonReader);
		} else if (JsonToken.NAME.equals(token)) {
			jsonReader.nextName();
		} else if (JsonToken.NULL.equals(token)) {
			jsonReader.nextNull();
		} else if (JsonToken.BOOLEAN.equals(token)) {
			jsonReader.nextBoolean();
		} else { // String, Number, End Document, End of Array, End of
					// Object
			jsonReader.nextString();
		}
	}	
	
	/**
	 * Each segment is a key for an object or a decimal index for an array. With {"a":[{"b":1}]}
	 * and segments "a", "0", "b", the walk ends at 1. An index past the end, a missing key, or a
	 * primitive with segments left gives null. A JSON null stops the walk and is returned as is. A
	 * non-numeric segment on an array throws NumberFormatException.
	 */
	public static JsonElement getValueUsingPath(JsonObject json, String... paths) {
		JsonElement current = json;
		for (String path : paths) {
			if (isNull(current)) {
				break;
			} else if (current.isJsonArray()) {
				int index = Integer.parseInt(path);
				JsonArray array = (JsonArray) current;
				current = array.size() > index ? array.get(index) : null;
			} else if (current.isJsonObject()) {
				current = ((JsonObject) current).get(path);
			} else if (current.isJsonPrimitive()) {
				current = null;
			}
		}
		return current;
	}
	
	public static Integer asInt(JsonElement element) {
		return isNull(element) ? null : element.getAsInt();
	}
	
	public static Long asLong(JsonElement element) {
		return isNull(element) ? null : element.getAsLong();
	}
	
	public static BigDecimal asBigDecimal(JsonElement element) {
		return isNull(element) ? null : element.getAsBigDecimal();
	}	

	public static String asString(JsonElement element) {
		return isNull(element) ? null : element.getAsString();
	}	

	public static JsonObject asJsonObject(JsonElement element) {
		return isNull(element) ? null : element.getAsJsonObject();
	}
	
	public static JsonArray asJsonArray(JsonElement element) {
		// Unlike the getters above, a non-array gives null instead of an exception.
		return (isNull(element) || !element.isJsonArray()) ? null : element.getAsJsonArray();
	}	
	
	/**
	 * An absent or JSON-null element returns defval, which may itself be null.
	 */
	public static Boolean asBoolean(JsonElement element, Boolean defval) {
		return isNull(element) ? defval : element.getAsBoolean();
	}		
	
	public static boolean isNull(JsonElement element) {
		return element == null || element.isJsonNull();
	}		
}
