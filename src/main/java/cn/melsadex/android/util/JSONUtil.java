/*
 * Converts between org.json trees and plain Java objects by reflection, matching each JSON key to
 * a public field of the same name. Reading starts in fromJSON, which builds an instance and fills
 * its fields, handing nested arrays and objects to fromJSONArray and fromJSONMap; SimplePType lets
 * callers describe element types for these. Writing goes through toJSON, toJSONArray and
 * mapToJSON, which call one another for nested values. Numbers are converted by parsing their text
 * as a double before narrowing. Most failures are logged and a partial result is returned; only
 * the String overloads throw JSONException.
 */
package cn.melsadex.android.util;

import cn.melsadex.android.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json util helper. WARNING: DO NOT changed the name of Member field and sub class, as they are same as
 * the JSON key.
 */
public class JSONUtil {
	/**
	 * Log tag shared by every warning written here.
	 */
	static final String TAG = JSONUtil.class.getSimpleName();

	/**
	 * create list from JSONArray
	 * @param object
	 * @param typeOfT
	 *            Class or ParameterizedType
	 * @return
	 */
	public static <T> List<T> fromJSONArray(String object, Class<T> typeOfT) throws JSONException {
		// Parse errors in the string throw here, before the lenient list conversion starts.
		return fromJSONArray(new JSONArray(object), typeOfT);
	}

	/**
	 * create list from JSONArray
	 * @param object
	 * @param typeOfT
	 *            Class or ParameterizedType
	 * @return
	 */
	public static <T> List<T> fromJSONArray(JSONArray object, Type typeOfT) {
		// Any exception in the loop below ends it, and the elements read so far are returned, so a
		// bad element at index 3 of 10 yields a list of 3.
		List<T> list = new ArrayList<T>();
		try {
			boolean isPrimitive = false;
			// Only a plain Class can name a primitive or wrapper element type; a ParameterizedType
			// always takes the object path.
			if (typeOfT instanceof Class) {
				isPrimitive = isPrimitive((Class<T>) typeOfT);
			}

			T object2;
			for (int i = 0; i < object.length(); i++) {
				Object val = object.get(i);
				if (isPrimitive) {
					list.add((T) toPrimitiveValue(val, typeOfT));
				} else {
					if (typeOfT instanceof Class) {
						// With a Class element type, each non-primitive element must be a
						// JSONObject; a null result from fromJSON is dropped rather than added.
						object2 = fromJSON(object.getJSONObject(i), (Class<T>) typeOfT);
						if (object2 != null) {
							list.add(object2);
						}
					} else if (typeOfT instanceof ParameterizedType) {
						ParameterizedType pt = (ParameterizedType) typeOfT;
						if (val instanceof JSONArray) {
							// For nested lists the element type is argument 0 of the
							// ParameterizedType, so new SimplePType(X.class) reads [[...],[...]]
							// as a list of lists of X.
							list.add((T) fromJSONArray(object.getJSONArray(i), pt.getActualTypeArguments()[0]));
						} else if (val instanceof JSONObject) {
							// For nested maps the value type is argument 1, so a SimplePType given
							// two arguments is needed here.
							list.add((T) fromJSONMap(object.getJSONObject(i), pt.getActualTypeArguments()[1]));
						}
					} else {
						list.add((T) fromJSON(object.getJSONObject(i), typeOfT.getClass()));
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return list;
	}

	/**
	 * create JSONArray from list
	 * 
	 * @param list
	 * @return
	 */
	public static <T> JSONArray toJSONArray(List<T> list) {
		JSONArray jsa = new JSONArray();
		// Null elements are skipped, so [a, null, b] becomes a two-element array and later indices
		// shift down by one.
		for (T value : list) {
			if (value == null)
				continue;
			if (isPrimitive(value.getClass())) {
				jsa.put(value);
			} else if (value instanceof List) {
				jsa.put(toJSONArray((List) value));
			} else if (value instanceof Map) {
				jsa.put(mapToJSON((Map) value));
			} else {
				JSONObject o = toJSON(value);
				jsa.put(o);
			}
		}
		return jsa;
	}

	/**
	 * create map from JSONObject
	 * 
	 * @param val
	 * @param typeOfT
	 *            Class or ParameterizedType
	 * @return
	 */
	public static <T> Map<String, T> fromJSONMap(JSONObject val, Type typeOfT) {
		// Like fromJSONArray, an exception ends the walk and the entries read so far are returned.
		Map<String, T> map = new HashMap<String, T>();
		try {
			boolean isPrimitive = false;
			if (typeOfT instanceof Class) {
				isPrimitive = isPrimitive((Class<T>) typeOfT);
			}

			T object2;
			for (Iterator<String> iter = val.keys(); iter.hasNext();) {
				String key = iter.next();
				Object item = val.get(key);
				// Value types come from the same Class or ParameterizedType rules as
				// fromJSONArray, with argument 0 for array values and argument 1 for object
				// values.
				if (key == null || item == null)
					continue;
				if (isPrimitive) {
					map.put(key, (T) toPrimitiveValue(item, typeOfT));
				} else {
					// With Object as the value type, arrays and objects become plain Lists and
					// Maps; strings, numbers and booleans match neither branch and are not put.
					if (typeOfT == (Object.class)) {//as item value object created from json doesn't have the specific type.
						if (item instanceof JSONArray) {
							map.put(key, (T) fromJSONArray(val.getJSONArray(key), Object.class));
						} else if (item instanceof JSONObject) {
							map.put(key, (T) fromJSON(item));
						}
					} else if (typeOfT instanceof Class) {
						object2 = fromJSON(val.getJSONObject(key), (Class<T>) typeOfT);
						if (object2 != null) {
							map.put(key, object2);
						}
					} else if (typeOfT instanceof ParameterizedType) {
						ParameterizedType pt = (ParameterizedType) typeOfT;
						if (item instanceof JSONArray) {
							map.put(key, (T) fromJSONArray(val.getJSONArray(key), pt.getActualTypeArguments()[0]));
						} else if (item instanceof JSONObject) {
							map.put(key, (T) fromJSONMap(val.getJSONObject(key), pt.getActualTypeArguments()[1]));
						}
					} else {
						map.put(key, (T) fromJSON(val.getJSONObject(key), typeOfT.getClass()));
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return map;
	}

	/**
	 * Hand-built ParameterizedType for passing nested element types into fromJSONArray and
	 * fromJSONMap; only getActualTypeArguments is read by this class, so owner and raw type are
	 * left null.
	 */
	public static class SimplePType implements ParameterizedType {
		Type[] actualTypeArgs;

		public SimplePType(Type... actualTypeArgs) {
			this.actualTypeArgs = actualTypeArgs;
		}

		@Override
		public Type[] getActualTypeArguments() {
			return actualTypeArgs;
		}

		@Override
		public Type getOwnerType() {
			return null;
		}

		@Override
		public Type getRawType() {
			return null;
		}
	}

	/**
	 * create JSONObject from map
	 * 
	 * @param val
	 * @return
	 */
	public static <T> JSONObject mapToJSON(Map<String, T> val) {
		JSONObject jsa = new JSONObject();
		for (Map.Entry<String, T> entry : val.entrySet()) {
			T value = entry.getValue();
			// Entries with a null value are left out of the result entirely.
			if (value == null)
				continue;
			String key = entry.getKey();
			if (key == null)
				key = "null";

			try {
				if (isPrimitive(value.getClass())) {
					jsa.put(key, value);
				} else if (value instanceof List) {
					jsa.put(key, toJSONArray((List) value));
				} else if (value instanceof Map) {
					jsa.put(key, mapToJSON((Map) value));
				} else {
					JSONObject o = toJSON(value);
					jsa.put(key, o);
				}
			} catch (JSONException e) {
				Log.w(TAG, e);
			}
		}
		return jsa;
	}

	/**
	 * 
	 * @param object
	 *            the JSON string
	 * @param typeOfT
	 *            The specific genericized type of src.
	 * @throws JSONException
	 */
	public static <T> T fromJSON(String object, Class<T> typeOfT) throws JSONException {
		return fromJSON(new JSONObject(object), typeOfT);
	}

	/**
	 * convert object from JSONObject
	 * 
	 * @param <T>
	 * @param object
	 *            the JSONObject
	 * @param typeOfT
	 *            The specific genericized type of src.
	 */
	public static <T> T fromJSON(JSONObject object, Class<T> typeOfT) {
		return fromJSON(object, typeOfT, null);
	}

	/**
	 * convert JSONObject / JSONArray into plain Map / List, other values are returned unchanged
	 * 
	 * @param object
	 * @return
	 */
	public static Object fromJSON(Object object) {
		// Walks the tree depth first, turning every JSONObject into a HashMap and every JSONArray
		// into an ArrayList; leaves, including JSONObject.NULL, come back as they are.
		if (object instanceof JSONObject) {
			JSONObject val = (JSONObject) object;
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> iter = val.keys(); iter.hasNext();) {
				String key = iter.next();
				Object value = val.opt(key);
				map.put(key, fromJSON(value));
			}
			return map;
		} else if (object instanceof JSONArray) {
			JSONArray val = (JSONArray) object;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < val.length(); i++) {
				list.add(fromJSON(val.opt(i)));
			}
			return list;
		}
		return object;
	}

	/**
	 * Fills a new instance of typeOfT from the public fields found by getFields, including
	 * inherited ones; parent is the enclosing object when typeOfT is an inner class of it. A
	 * failing field is logged and left at its default, while a failure to instantiate returns
	 * null.
	 */
	public static <T> T fromJSON(JSONObject object, Class<T> typeOfT, Object parent) {
		T item = null;
		try {
			if (typeOfT == Object.class) {//as typeOfT Object doesn't have the specific type.
				// Object has no fields to fill, so the tree is returned as plain Maps and Lists
				// instead.
				return (T) fromJSON(object);
			}
			item = instantiate(typeOfT, parent);
			Field[] fds = typeOfT.getFields();
			for (Field f : fds) {
				try {
					if (!object.has(f.getName()))
						continue;
					if (Modifier.isStatic(f.getModifiers()))
						continue;
					Object obj = object.opt(f.getName());
					if (obj == null)
						continue;
					// A value whose class already fits the field, such as a String into a String
					// field, is stored without conversion.
					if (f.getType().isAssignableFrom(obj.getClass())) {
						f.set(item, obj);
					} else if (isPrimitive(obj.getClass())) {
						setPrimitiveValue(item, f, obj);
					} else if (obj instanceof JSONObject) {
						// A generic field such as Map<String, X> is read as a map using its value
						// type argument; any other field type is built as a nested object with the
						// current item as parent.
						if (f.getGenericType() instanceof ParameterizedType) {
							f.set(item, fromJSONMap((JSONObject) obj, ((ParameterizedType) f.getGenericType())
									.getActualTypeArguments()[1]));
						} else {
							f.set(item, fromJSON((JSONObject) obj, f.getType(), item));
						}
					} else if (obj instanceof JSONArray) {
						Class<?> c = f.getType();
						if (c.isArray()) {
							JSONArray jsa = (JSONArray) obj;
							// Arrays of Java primitives cannot come from a List, so they are
							// filled element by element; object arrays go through a List copied
							// into a typed array.
							if (c.getComponentType().isPrimitive()) {
								f.set(item, toPrimitiveArray(jsa, c.getComponentType()));
							} else {
								List<?> list = fromJSONArray(jsa, c.getComponentType());
								f.set(item, list.toArray((Object[]) Array.newInstance(c.getComponentType(), 0)));
							}
						} else {
							// A non-array field receiving a JSON array must be declared with a
							// generic type such as List<X>, whose argument 0 gives the element
							// type.
							ParameterizedType stringListType = (ParameterizedType) f.getGenericType();
							Type listItemClass = stringListType.getActualTypeArguments()[0];
							f.set(item, fromJSONArray((JSONArray) obj, listItemClass));
						}
					}
				} catch (Throwable e) {
					Log.w(TAG, "failed to set Field " + f + " in type " + typeOfT, e);
				}
			}
		} catch (Throwable e1) {
			Log.w(TAG, e1);
		}
		return item;
	}

	/**
	 * Each element is turned into text and reparsed, so the JSON number 2.7 stores 2 in an int
	 * array and 2.7 in a double array; a char array takes the first character of each text.
	 * Component types with no branch below keep their zero default.
	 */
	private static Object toPrimitiveArray(JSONArray jsa, Class<?> componentType) {
		Object array = Array.newInstance(componentType, jsa.length());
		for (int i = 0; i < jsa.length(); i++) {
			String strVal = String.valueOf(jsa.opt(i));
			if (componentType == Integer.TYPE) {
				Array.setInt(array, i, Double.valueOf(strVal).intValue());
			} else if (componentType == Long.TYPE) {
				Array.setLong(array, i, Double.valueOf(strVal).longValue());
			} else if (componentType == Float.TYPE) {
				Array.setFloat(array, i, Double.valueOf(strVal).floatValue());
			} else if (componentType == Double.TYPE) {
				Array.setDouble(array, i, Double.parseDouble(strVal));
			} else if (componentType == Byte.TYPE) {
				Array.setByte(array, i, Double.valueOf(strVal).byteValue());
			} else if (componentType == Boolean.TYPE) {
				Array.setBoolean(array, i, Boolean.parseBoolean(strVal));
			} else if (componentType == Character.TYPE) {
				Array.setChar(array, i, strVal.charAt(0));
			}
		}
		return array;
	}

	/**
	 * Builds typeOfT with its no-argument constructor unless it is a member class of parent's
	 * class, where a non-static member needs parent passed as the enclosing instance.
	 */
	static <T> T instantiate(Class<T> typeOfT, Object parent) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
			SecurityException {
		T item;
		if (parent == null) {
			item = typeOfT.newInstance();
		} else {
			Class<?>[] members = parent.getClass().getDeclaredClasses();
			for (Class<?> c : members) {
				if (c.equals(typeOfT)) {
					if (!Modifier.isStatic(typeOfT.getModifiers())) {
						// An inner class's constructor takes the outer instance as its first
						// parameter, so the constructor is looked up with parent's class as its
						// only parameter type.
						item = typeOfT.getDeclaredConstructor(parent.getClass()).newInstance(parent);
					} else {
						item = typeOfT.getDeclaredConstructor().newInstance();
					}
					return item;
				}
			}
			// typeOfT is not declared inside parent's class, so it is built like a top-level
			// class.
			item = typeOfT.newInstance();
		}
		return item;
	}

	/**
	 * set static fields
	 * @param val
	 *            key field name, value field value
	 * @param typeOfT
	 */
	public static void setStaticFields(Map<String, Object> val, Class<?> typeOfT) {
		if (val == null)
			return;
		for (Map.Entry<String, Object> entry : val.entrySet()) {
			try {
				Field f;
				try {
					f = typeOfT.getDeclaredField(entry.getKey());
				} catch (NoSuchFieldException e) {
					Log.w(TAG, "invalid key " + entry.getKey() + " for " + typeOfT.getSimpleName());
					continue;
				}
				Object obj = entry.getValue();
				if (obj == null)
					continue;
				if (Modifier.isStatic(f.getModifiers())) {
					// Makes private static fields writable as well.
					f.setAccessible(true);
					if (isPrimitive(obj.getClass())) {
						setPrimitiveValue(null, f, obj);
					} else if (obj instanceof Map) {
						if (f.getGenericType() instanceof ParameterizedType) {
							// Map values are turned back into a JSONObject and read as a typed map
							// or object, reusing the same conversions as instance fields.
							f.set(null, fromJSONMap(toJSON(obj), ((ParameterizedType) f.getGenericType())
									.getActualTypeArguments()[1]));
						} else {
							f.set(null, fromJSON(toJSON(obj), f.getType(), null));
						}
					} else if (obj instanceof List) {
						if (f.getType().isArray()) {
							@SuppressWarnings("unchecked")
							List<?> list = (List) obj;
							Class<?> type = f.getType().getComponentType();
							Object arr = Array.newInstance(type, list.size());
							for (int i = 0; i < list.size(); i++) {
								// Each list item is converted to the array's component type before
								// Array.set stores it, unwrapping into primitive arrays.
								Array.set(arr, i, toPrimitiveValue(list.get(i), type));
							}
							f.set(null, arr);
						} else {
							ParameterizedType stringListType = (ParameterizedType) f.getGenericType();
							Type listItemClass = stringListType.getActualTypeArguments()[0];
							// A List value makes a round trip through JSONArray so the element
							// type from the field's generic argument is applied.
							f.set(null, fromJSONArray(toJSONArray((List) obj), listItemClass));
						}
					} else if (f.getType().isAssignableFrom(obj.getClass())) {
						f.set(null, obj);
					}
				}
			} catch (Throwable e) {
				Log.w(TAG, "failed to set " + entry.getKey() + " to " + entry.getValue(), e);
			}
		}
	}

	/**
	 * Converts a JSON leaf to the requested wrapper or primitive type; other types, including
	 * Double and String, return the value unchanged. Integers go through double, so "3.9" gives 3.
	 */
	public static Object toPrimitiveValue(Object object, Type typeOfT) {
		Object val = object;
		if (typeOfT == Integer.class || typeOfT == Integer.TYPE) {
			val = Double.valueOf(val.toString()).intValue();
		} else if (typeOfT == Long.class || typeOfT == Long.TYPE) {
			// Long and Integer values skip the double step, since values above 2^53 would lose
			// digits; for example 9007199254740993 would come back as 9007199254740992.
			val = val instanceof Long || val instanceof Integer ? ((Number) val).longValue()
					: Double.valueOf(val.toString()).longValue();
		} else if (typeOfT == Float.class || typeOfT == Float.TYPE) {
			val = Double.valueOf(val.toString()).floatValue();
		} else if (typeOfT == Boolean.class || typeOfT == Boolean.TYPE) {
			val = Boolean.valueOf(val.toString());
		}
		return val;
	}

	/**
	 * Writes obj into field f of item, or into a static field when item is null, converting by the
	 * field's declared type; unlisted types receive obj as it is.
	 */
	public static <T> void setPrimitiveValue(T item, Field f, Object obj) throws IllegalAccessException {
		Class<?> c = f.getType();
		if (c == Integer.TYPE || c == Integer.class) {// or it will throw exception here.
			f.set(item, Double.valueOf(String.valueOf(obj)).intValue());
		} else if (c == Long.TYPE || c == Long.class) {
			f.set(item, obj instanceof Long || obj instanceof Integer ? ((Number) obj).longValue()
					: Double.valueOf(String.valueOf(obj)).longValue());
		} else if (c == Float.TYPE || c == Float.class) {
			f.set(item, Double.valueOf(String.valueOf(obj)).floatValue());
		} else if (c == Double.TYPE || c == Double.class) {
			f.set(item, Double.parseDouble(String.valueOf(obj)));
		} else if (c == Boolean.TYPE || c == Boolean.class) {
			// parseBoolean yields true only for the text "true" in any case, so any other value
			// stores false.
			f.set(item, Boolean.parseBoolean(String.valueOf(obj)));
		} else if (c == String.class) {
			f.set(item, String.valueOf(obj));
		} else {
			f.set(item, obj);
		}
	}

	/**
	 * convert object to JSONObject
	 * 
	 * @param obj
	 * @return
	 */
	public static JSONObject toJSON(Object obj) {
		// Maps become JSONObjects keyed by their entries rather than by the Map object's own
		// fields.
		if (obj instanceof Map) {
			return mapToJSON((Map) obj);
		}
		JSONObject object = new JSONObject();
		// Only public, non-static, non-transient, non-null fields are written. Nested objects are expanded
		// recursively, so the object graph must not contain cycles.
		Field[] fds = obj.getClass().getFields();
		for (Field f : fds) {
			try {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Object val = f.get(obj);
				if (val == null)
					continue;
				if (Modifier.isTransient(f.getModifiers()))
					continue;
				if (isPrimitive(val.getClass())) {
					object.put(f.getName(), val);
				} else if (val instanceof List) {
					object.put(f.getName(), toJSONArray((List) val));
				} else if (val instanceof Map) {
					object.put(f.getName(), mapToJSON((Map) val));
				} else {
					object.put(f.getName(), toJSON(val));
				}
			} catch (IllegalArgumentException e) {
				Log.w(TAG, e);
			} catch (JSONException e) {
				Log.w(TAG, e);
			} catch (IllegalAccessException e) {
				Log.w(TAG, e);
			}
		}
		return object;
	}

	/**
	 * True for Java primitives, their wrappers except Void, and String, the leaf types JSON can
	 * hold directly.
	 */
	public static boolean isPrimitive(Class<?> c) {
		if (c.isPrimitive())
			return true;
		return c == Byte.class || c == Short.class || c == Integer.class || c == Long.class || c == Float.class
				|| c == Double.class || c == Boolean.class || c == Character.class || c == String.class;
	}

	/**
	 * Returns value with JSON string escapes applied, without surrounding quotes; null gives null.
	 */
	public static String escapeString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		int l = value.length();
		char c;
		for (int i = 0; i < l; i++) {
			c = value.charAt(i);
			switch (c) {
			case '\f':
				builder.append("\\f");
				break;
			case '\r':
				builder.append("\\r");
				break;
			case '\n':
				builder.append("\\n");
				break;
			case '"':
			case '\\':
			// The forward slash is escaped as well, so "a/b" becomes "a\/b".
			case '/':
				builder.append('\\').append(c);
				break;
			case '\t':
				builder.append("\\t");
				break;
			case '\b':
				builder.append("\\b");
				break;
			default:
				if (c <= '\u001f') {
					builder.append(String.format("\\u%04x", (int) c));
				} else {
					builder.append(c);
				}
			}
		}
		return builder.toString();
	}
}
