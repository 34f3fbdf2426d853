/*
 * Wraps one shared Gson instance to turn maps, objects and status/message pairs into JSON text or
 * JsonObject trees, and to read JSON text back into JsonObjects, string maps, typed objects or
 * single fields with defaults. The envelope builders all use the three key constants, so every
 * envelope carries "statusCode", "errorMessage" and, when present, "data". buildJson(JsonElement)
 * builds on buildJson(int, String) with status 0 and "success". buildJsonStr(Map<String, Object>)
 * falls back to buildJsonStr(int, String) with -1 and "error". Blank text and a null object parse
 * to an empty JsonObject or empty map rather than null.
 */
package bap.plugins.weixin.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class JsonUtil {

	public static final String Name_Status = "statusCode";
	public static final String Name_Msg = "errorMessage";
	public static final String Name_Date = "data";

	/**
	 * One instance reused by every serialising and parsing method here, so all share Gson's
	 * default settings.
	 */
	private static Gson gson = new Gson();

	public static String buildJson(Map<String, String> map) {
		if (MapUtils.isNotEmpty(map)) {
			return gson.toJson(map);
		}
		// A null or empty map gives null, not "{}", unlike the Object-valued overload below, which
		// returns an error envelope.
		return null;
	}

	public static JsonElement buildJson(String name, JsonElement json) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.add(name, json);
		return jsonObject;
	}

	public static String buildJsonStr(Object obj) {
		return gson.toJson(obj);
	}

	public static JsonObject parseString(String str) {
		if (StringUtils.isNotBlank(str)) {
			// Only blank text is defaulted; malformed text or a top-level array makes Gson throw
			// instead of returning an empty object.
			return gson.fromJson(str, JsonObject.class);
		}
		return new JsonObject();
	}

	/**
	 * Numbers and booleans become their text, nested values their JSON, and JSON null null.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> parseJson2Map(JsonObject jsonObject) {
		if (jsonObject != null) {
			// LinkedHashMap keeps the keys in the order the JsonObject yields them.
			Map<String, String> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
				JsonElement value = entry.getValue();
				map.put(entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
			}
			return map;
		}
		// This shared empty map is unmodifiable, so callers must not put into it.
		return MapUtils.EMPTY_MAP;
	}

	public static String buildJsonStr(int status, String msg) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(Name_Status, status);
		// A null msg is stored as JsonNull, which Gson's default settings leave out of the text.
		jsonObject.addProperty(Name_Msg, msg);
		return gson.toJson(jsonObject);
	}

	public static String buildJsonStr(int status, String msg, String data) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(Name_Status, status);
		jsonObject.addProperty(Name_Msg, msg);
		// With data null, the "data" member is dropped from the output, giving the same text as
		// the two-argument overload.
		jsonObject.addProperty(Name_Date, data);
		return gson.toJson(jsonObject);
	}

	public static JsonObject buildJson(int status, String msg) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(Name_Status, status);
		jsonObject.addProperty(Name_Msg, msg);
		return jsonObject;
	}

	public static JsonObject buildJson(JsonElement json) {
		JsonObject jsonObject = buildJson(0, "success");
		jsonObject.add(Name_Date, json);
		return jsonObject;
	}

	public static String buildJsonStr(String name, String value) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(name, value);
		return gson.toJson(jsonObject);
	}

	public static JsonObject buildJson(String name, String value) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty(name, value);
		return jsonObject;
	}

	public static String buildJsonStr(Map<String, Object> map) {
		if (MapUtils.isNotEmpty(map)) {
			return gson.toJson(map);
		}
		// Null or empty input yields {"statusCode":-1,"errorMessage":"error"}.
		return buildJsonStr(-1, "error");
	}

	@SuppressWarnings("unchecked")
	public static <T> T parseJson(String jsonStr, Type type) {
		// T is inferred from the caller's target, so a type that does not match that target fails
		// only at the caller's assignment.
		return gson.fromJson(jsonStr, type);
	}


	/**
	 * Returns the default when the object is null or the tag is absent or JSON null.
	 */
	public static String getString(final JsonObject jsonElement, final String tag,
								   final String defaultvalue) {
		if (jsonElement != null && jsonElement.get(tag) != null && !jsonElement.get(tag).isJsonNull()) {
			return jsonElement.get(tag).getAsString();
		}
		return defaultvalue;
	}

	public static Integer getInt(final JsonObject jsonElement, final String tag,
								 final Integer defaultvalue) {
		if (jsonElement != null && jsonElement.get(tag) != null && !jsonElement.get(tag).isJsonNull()) {
			// A string value such as "12" also converts, but "abc" throws NumberFormatException
			// instead of returning the default.
			return jsonElement.get(tag).getAsInt();
		}
		return defaultvalue;
	}

	public static <T> T getRaw(final JsonObject jsonElement, final String tag, final TypeToken type) {
		// Unlike the two getters above, a JSON null value is handed to Gson rather than
		// short-circuited to the default.
		if (jsonElement != null && jsonElement.get(tag) != null) {
			return gson.fromJson(jsonElement.get(tag), type.getType());
		}
		return null;
	}
}
