/*
 * Converts data between four forms: React Native bridge maps and arrays, org.json objects, Gson
 * trees, and plain Java values such as Bundles, Maps and arbitrary objects. Each map converter has
 * an array twin, and the two call each other recursively, so nested structures of any depth are
 * rebuilt in one pass. Arbitrary Java objects reach React by being serialized with the shared
 * HomedDataManager.gson instance into a JsonElement tree, which gsonToReact then walks. The
 * reverse path, reactToObj, builds a Gson tree with reactToGson and deserializes it with that same
 * instance. The only state involved is that shared Gson instance.
 */
package com.melsadex.join.rn.util;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.melsadex.google.gson.JsonArray;
import com.melsadex.google.gson.JsonElement;
import com.melsadex.google.gson.JsonNull;
import com.melsadex.google.gson.JsonObject;
import com.melsadex.google.gson.JsonPrimitive;
import com.melsadex.join.homed.stb.HomedDataManager;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract with only static members, so it is used as a namespace and is not instantiated
 * directly.
 */
public abstract class JsonConvert {

    /*将ReactNative里的ReadableMap转换成JSONObject*/
    public static JSONObject reactToJSON(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        ReadableMapKeySetIterator iter = readableMap.keySetIterator();
        while (iter.hasNextKey()) {
            String key = iter.nextKey();
            ReadableType type = readableMap.getType(key);
            // The six cases cover every ReadableType the bridge reports, so every key is copied
            // and none is dropped.
            switch (type) {
                case Null:
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // The bridge exposes a single JavaScript number type, so every number is read
                    // as a double; an integer 3 from JavaScript is written as 3.0.
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    // Recurses into this same overload for nested maps and into the array overload
                    // on the next case, so depth is limited only by the input.
                    jsonObject.put(key, reactToJSON(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, reactToJSON(readableMap.getArray(key)));
                    break;
            }
        }
        return jsonObject;
    }

    /*将ReactNative里的ReadableArray转换成JSONArray*/
    public static JSONArray reactToJSON(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Walks elements in index order so the resulting JSONArray keeps the same positions as the
        // source.
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    // JSONObject.NULL is stored instead of Java null so the slot is kept and the
                    // lengths of source and result match.
                    jsonArray.put(JSONObject.NULL);
                    break;
                case Boolean:
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    jsonArray.put(readableArray.getDouble(i));
                    break;
                case String:
                    jsonArray.put(readableArray.getString(i));
                    break;
                case Map:
                    jsonArray.put(reactToJSON(readableArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.put(reactToJSON(readableArray.getArray(i)));
                    break;
            }
        }
        return jsonArray;
    }

    /*将Gson的JsonObject转换成ReactNative里的ReadableMap*/
    public static WritableMap gsonToReact(JsonObject json) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement val = entry.getValue();

            // Each Gson element is exactly one of object, primitive, array or null, so one of
            // these four branches always applies.
            if (val.isJsonObject()) {
                map.putMap(entry.getKey(), gsonToReact(val.getAsJsonObject()));
            } else if (val.isJsonPrimitive()) {
                JsonPrimitive jp = val.getAsJsonPrimitive();
                if (jp.isNumber()) {
                    Number num = jp.getAsNumber();
                    // Float, Double and Long go through double so large longs are not cut to int
                    // range; for example Long 5000000000 is stored as 5.0E9, while Integer 42
                    // becomes int 42. Any other Number type goes through intValue(), so a fraction
                    // held in such a type is dropped, e.g. 2.5 becomes 2.
                    if (num instanceof Float || num instanceof Double || num instanceof Long) {
                        map.putDouble(entry.getKey(), num.doubleValue());
                    } else {
                        map.putInt(entry.getKey(), num.intValue());
                    }
                } else if (jp.isBoolean()) {
                    map.putBoolean(entry.getKey(), jp.getAsBoolean());
                } else if (jp.isString()) {
                    map.putString(entry.getKey(), jp.getAsString());
                }
            } else if (val.isJsonArray()) {
                map.putArray(entry.getKey(), gsonToReact(val.getAsJsonArray()));
            } else if (val.isJsonNull()) {
                map.putNull(entry.getKey());
            }
        }
        return map;
    }

    /*将Gson的JsonArray转换成ReactNative里的ReadableArray*/
    public static WritableArray gsonToReact(JsonArray array) {
        WritableArray newarray = Arguments.createArray();
        for (int i = 0; i < array.size(); i++) {
            JsonElement val = array.get(i);
            // Same dispatch as the map overload, but each value is pushed in index order instead
            // of being put under a key.
            if (val.isJsonObject()) {
                newarray.pushMap(gsonToReact(val.getAsJsonObject()));
            } else if (val.isJsonPrimitive()) {
                JsonPrimitive jp = val.getAsJsonPrimitive();
                if (jp.isNumber()) {
                    Number num = jp.getAsNumber();
                    // Uses the same numeric rule as the map overload: Float, Double and Long are
                    // pushed as doubles, and other Number types go through intValue().
                    if (num instanceof Float || num instanceof Double || num instanceof Long) {
                        newarray.pushDouble(num.doubleValue());
                    } else {
                        newarray.pushInt(num.intValue());
                    }
                } else if (jp.isBoolean()) {
                    newarray.pushBoolean(jp.getAsBoolean());
                } else if (jp.isString()) {
                    newarray.pushString(jp.getAsString());
                }
            } else if (val.isJsonArray()) {
                newarray.pushArray(gsonToReact(val.getAsJsonArray()));
            } else if (val.isJsonNull()) {
                newarray.pushNull();
            }
        }
        return newarray;
    }

    /*将ReactNative里的ReadableMap或ReadableArray转换成Java对象*/
    public static <T> T reactToObj(Object obj, Type classname) {
        // The bridge value is rebuilt as a Gson tree and then deserialized with the shared Gson
        // instance into the requested Type, so generic types such as a parameterized List can be
        // passed as a Type.
        if (obj instanceof ReadableMap) {
            return HomedDataManager.gson.fromJson(reactToGson((ReadableMap)obj), classname);
        }
        else if (obj instanceof ReadableArray) {
            return HomedDataManager.gson.fromJson(reactToGson((ReadableArray)obj), classname);

        }
        else {
            // Anything that is not a bridge map or array is returned as it is through an unchecked
            // cast; a type mismatch appears only as a ClassCastException where the caller assigns
            // the result.
            return (T)obj;
        }
    }

    public static WritableMap mapToReact(Map<String, ?> data) {
        // A null input yields null rather than an empty map.
        if (data == null) return null;
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object val = entry.getValue();
            if (val == null) {
                map.putNull(entry.getKey());
            }
            else if (val instanceof String) {
                map.putString(entry.getKey(), ((String)val));
            }
            else if (val instanceof Integer) {
                // Integer stays an int; every other Number, such as Long or Float, falls to the
                // Number branch below and becomes a double, so Long 7 arrives as 7.0.
                map.putInt(entry.getKey(), ((Integer)val).intValue());
            }
            else if (val instanceof Double) {
                map.putDouble(entry.getKey(), ((Double)val).doubleValue());
            }
            else if (val instanceof Number) {
                map.putDouble(entry.getKey(), ((Number)val).doubleValue());
            }
            else if (val instanceof Boolean) {
                map.putBoolean(entry.getKey(), ((Boolean)val).booleanValue());
            }
            else if (val instanceof ReadableMap) {
                // Values already in bridge form are passed to putMap and putArray as they are,
                // without conversion.
                map.putMap(entry.getKey(), ((ReadableMap)val));
            }
            else if (val instanceof ReadableArray) {
                map.putArray(entry.getKey(), ((ReadableArray)val));
            }
            else {
                // Any other object is serialized with the shared Gson instance; object and array
                // trees become nested bridge values, and any remaining primitive is stored as its
                // string form, e.g. a Character 'x' becomes "x".
                JsonElement ele = HomedDataManager.gson.toJsonTree(val);
                if (ele.isJsonObject()) {
                    map.putMap(entry.getKey(), gsonToReact(ele.getAsJsonObject()));
                }
                else if (ele.isJsonArray()) {
                    map.putArray(entry.getKey(), gsonToReact(ele.getAsJsonArray()));
                }
                else {
                    map.putString(entry.getKey(), ele.getAsString());
                }
            }
        }
        return map;
    }

    /*将Java对象转换成ReactNative用的对象*/
    public static Object objToReact(Object obj) {
        // Bridge values are returned unchanged because React can already consume them.
        if (obj instanceof ReadableMap) {
            return obj;
        } else if (obj instanceof ReadableArray) {
            return obj;
        } else if (obj instanceof Bundle) {
            return JsonConvert.fromBundle((Bundle) obj);
        } else {
            // Only object and array trees replace the input; a String or number produces a
            // primitive tree and falls through to return the original object, and a null input
            // produces JsonNull and returns null.
            JsonElement ele = HomedDataManager.gson.toJsonTree(obj);
            if (ele.isJsonArray()) {
                return gsonToReact(ele.getAsJsonArray());
            } else if (ele.isJsonObject()) {
                return gsonToReact(ele.getAsJsonObject());
            }
        }
        return obj;
    }

    /*将Android里的Bundle转换成ReactNative用的对象*/
    public static WritableMap fromBundle(Bundle bundle) {
        // A null bundle gives null, which also applies to nested bundles reached through the
        // recursive call below.
        if (bundle == null) {
            return null;
        }

        WritableMap map = Arguments.createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            // A value that matches none of the branches below, such as a Parcelable, is left out
            // of the result without error.
            if (value == null) {
                map.putNull(key);
            } else if (value.getClass().isArray()) {
                map.putArray(key, Arguments.fromArray(value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Number) {
                // Integer keeps int precision, and other Numbers such as Long or Float are stored
                // as doubles.
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else {
                    map.putDouble(key, ((Number) value).doubleValue());
                }
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof List) {
                map.putArray(key, Arguments.fromList((List) value));
            } else if (value instanceof Map) {
                // The raw Map is cast on the assumption that its keys are Strings; mapToReact then
                // converts its values.
                map.putMap(key, mapToReact((Map<String, ?>) value));
            }
        }
        return map;
    }


    /*将ReactNative里的ReadableMap转换成Gson的JsonObject*/
    public static JsonObject reactToGson(ReadableMap readableMap) {
        // Builds the Gson tree that reactToObj hands to gson.fromJson, with keys in the order the
        // bridge iterator yields them.
        JsonObject jsonObject = new JsonObject();
        ReadableMapKeySetIterator iter = readableMap.keySetIterator();
        while (iter.hasNextKey()) {
            String key = iter.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    jsonObject.add(key, JsonNull.INSTANCE);
                    break;
                case Boolean:
                    jsonObject.add(key, new JsonPrimitive(readableMap.getBoolean(key)));
                    break;
                case Number:
                    // As in reactToJSON, every number becomes a double primitive, so an integer 3
                    // from JavaScript is held as 3.0.
                    jsonObject.add(key, new JsonPrimitive(readableMap.getDouble(key)));
                    break;
                case String:
                    jsonObject.add(key, new JsonPrimitive(readableMap.getString(key)));
                    break;
                case Map:
                    jsonObject.add(key, reactToGson(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.add(key, reactToGson(readableMap.getArray(key)));
                    break;
            }
        }
        return jsonObject;
    }

    public static JsonArray reactToGson(ReadableArray readableArray) {
        JsonArray jsonArray = new JsonArray();
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);
            switch (type) {
                case Null:
                    // JsonNull.INSTANCE holds the position so that later elements keep their
                    // indexes.
                    jsonArray.add(JsonNull.INSTANCE);
                    break;
                case Boolean:
                    // JsonArray.add overloads for Boolean, Number and String wrap each value in a
                    // JsonPrimitive.
                    jsonArray.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    jsonArray.add(readableArray.getDouble(i));
                    break;
                case String:
                    jsonArray.add(readableArray.getString(i));
                    break;
                case Map:
                    jsonArray.add(reactToGson(readableArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.add(reactToGson(readableArray.getArray(i)));
                    break;
            }
        }
        return jsonArray;
    }

    public static WritableMap jsonToReact(JSONObject json) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = json.get(key);

            // Float, Double and Long are tested first so they go to double, and Boolean is tested
            // before the general Number branch; only the remaining Number types, such as Integer
            // 7, reach getInt and stay ints.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                map.putDouble(key, json.getDouble(key));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, json.getBoolean(key));
            } else if (value instanceof Number) {
                map.putInt(key, json.getInt(key));
            } else if (value instanceof String) {
                map.putString(key, json.getString(key));
            } else if (value instanceof JSONObject) {
                map.putMap(key, jsonToReact(json.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                map.putArray(key, jsonToReact(json.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            }
        }
        return map;
    }

    public static WritableArray jsonToReact(JSONArray array) throws JSONException {
        WritableArray newarray = Arguments.createArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Uses the same check order as the object overload so the same value maps to the same
            // bridge type inside arrays.
            if (value instanceof Float || value instanceof Double || value instanceof Long) {
                newarray.pushDouble(array.getDouble(i));
            } else if (value instanceof Boolean) {
                newarray.pushBoolean(array.getBoolean(i));
            } else if (value instanceof Number) {
                newarray.pushInt(array.getInt(i));
            } else if (value instanceof String) {
                newarray.pushString(array.getString(i));
            } else if (value instanceof JSONObject) {
                newarray.pushMap(jsonToReact(array.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                newarray.pushArray(jsonToReact(array.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                newarray.pushNull();
            }
        }
        return newarray;
    }
}
