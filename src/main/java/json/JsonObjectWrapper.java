/*
 * Converts parsed JSON into a tree made only of JsonObjectWrapper and JsonArray nodes, then serves
 * it through getters that hide org.json's checked exception. This copy constructor, toAppType and
 * JsonArray's copy constructor call one another, converting the tree depth-first. Each getter
 * wraps its super call and rethrows any JSONException unchanged.
 */
package json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's JSON object: an org.json JSONObject whose nested objects and arrays are
 * JsonObjectWrapper and JsonArray, so a parser walks the whole tree in the app's types
 * ({@code get(key) instanceof JsonObjectWrapper}, getJsonObject, getJsonArray).
 *
 * Parsing (the String constructor) and put declare JSONException as org.json does. The getters
 * declare nothing, so the parsers call them without try blocks, but a missing key or a value of
 * the wrong type still throws org.json's JSONException, which the callers' catch blocks catch.
 */
public class JsonObjectWrapper extends JSONObject {

    public JsonObjectWrapper() {
    }

    /**
     * For example, {"a":{"b":[{}]}} yields a wrapper whose a is a JsonObjectWrapper, whose b is a
     * JsonArray holding one JsonObjectWrapper.
     */
    public JsonObjectWrapper(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /** Copies the values of source; nested objects and arrays become the app's types. */
    JsonObjectWrapper(JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt is asked only for keys that keys() just listed, so every value is copied,
            // JSONObject.NULL included.
            put(key, toAppType(source.opt(key)));
        }
    }

    /** A plain org.json object or array as the app's type; any other value as it is. */
    static Object toAppType(Object value) throws JSONException {
        // Values already in the app's types are returned as they are, so converting twice costs
        // nothing and keeps the same object; null also passes through.
        if (value instanceof JSONObject && !(value instanceof JsonObjectWrapper)) {
            return new JsonObjectWrapper((JSONObject) value);
        }
        if (value instanceof JSONArray && !(value instanceof JsonArray)) {
            return new JsonArray((JSONArray) value);
        }
        return value;
    }

    /**
     * Throws e as it is, though the calling getter declares no JSONException (see above). Written
     * as {@code throw rethrow(e)} so the compiler sees the getter end there.
     */
    @SuppressWarnings("unchecked")
    static <E extends Throwable> RuntimeException rethrow(Throwable e) throws E {
        // E is inferred as RuntimeException at each call, so no checked exception is declared;
        // generics are erased at runtime, so the cast does nothing and the original JSONException
        // is thrown.
        throw (E) e;
    }

    public boolean hasKey(String name) {
        return has(name);
    }

    @Override
    public Object get(String name) {
        try {
            return super.get(name);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    public String getString(String name) {
        try {
            return super.getString(name);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    public int getInt(String name) {
        try {
            return super.getInt(name);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    public long getLong(String name) {
        try {
            return super.getLong(name);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    public boolean getBoolean(String name) {
        try {
            return super.getBoolean(name);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /** The object at name; throws JSONException when it is missing or not an object. */
    public JsonObjectWrapper getJsonObject(String name) {
        try {
            // getJSONObject is inherited; the cast holds because toAppType turns any plain
            // JSONObject, such as one put after construction, into a new wrapper.
            return (JsonObjectWrapper) toAppType(getJSONObject(name));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public JsonObjectWrapper getObject(String name) {
        return getJsonObject(name);
    }

    /** The array at name; throws JSONException when it is missing or not an array. */
    public JsonArray getJsonArray(String name) {
        try {
            return (JsonArray) toAppType(getJSONArray(name));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public JsonArray getArray(String name) {
        return getJsonArray(name);
    }

    /** The array at name, or null when it is missing or not an array. */
    @Override
    public JsonArray optJSONArray(String name) {
        // A missing key or a wrong type makes super return null, which passes through toAppType,
        // so callers check for null rather than catch.
        try {
            return (JsonArray) toAppType(super.optJSONArray(name));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns this so that puts can be chained.
     */
    public JsonObjectWrapper putBoolean(String name, boolean value) throws JSONException {
        put(name, value);
        return this;
    }
}
