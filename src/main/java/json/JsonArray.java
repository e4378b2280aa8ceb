/*
 * Parses or copies a JSON array so that every nested object or array is converted up front to the
 * app's wrapper types, and overrides the getters to return those types without checked exceptions.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's JSON array: an org.json JSONArray whose objects and arrays are JsonObjectWrapper and
 * JsonArray. Like JsonObjectWrapper's, its getters throw org.json's JSONException undeclared.
 */
public class JsonArray extends JSONArray {

    public JsonArray() {
    }

    /**
     * Parses with org.json first, then copies element by element so nested values get converted.
     */
    public JsonArray(String json) throws JSONException {
        this(new JSONArray(json));
    }

    /** Copies the values of source; nested objects and arrays become the app's types. */
    JsonArray(JSONArray source) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            // toAppType converts plain objects and arrays recursively; other values such as
            // strings, numbers and JSONObject.NULL go in unchanged.
            put(JsonObjectWrapper.toAppType(source.opt(i)));
        }
    }

    @Override
    public String getString(int index) {
        try {
            return super.getString(index);
        } catch (JSONException e) {
            throw JsonObjectWrapper.rethrow(e);
        }
    }

    /** The object at index; throws JSONException when it is missing or not an object. */
    public JsonObjectWrapper getJsonObject(int index) {
        return getJSONObject(index);
    }

    @Override
    public JsonObjectWrapper getJSONObject(int index) {
        try {
            return (JsonObjectWrapper) JsonObjectWrapper.toAppType(super.getJSONObject(index));
        } catch (JSONException e) {
            throw JsonObjectWrapper.rethrow(e);
        }
    }

    /** The object at index, or null when it is missing or not an object. */
    @Override
    public JsonObjectWrapper optJSONObject(int index) {
        try {
            // A missing or non-object element makes super return null, and toAppType passes null
            // through unchanged.
            return (JsonObjectWrapper) JsonObjectWrapper.toAppType(super.optJSONObject(index));
        } catch (JSONException e) {
            throw JsonObjectWrapper.rethrow(e);
        }
    }
}
