/*
 * Holds three serializers for the serial library: a string array written as its length and then
 * each string, a Rect written as four ints, and OBJECT, which puts a one-byte type tag before each
 * value's data. OBJECT walks maps and collections recursively, writing a size and then each
 * element through writeItem, so null elements become a bare null tag. Reading mirrors writing,
 * rebuilding maps as LinkedHashMap with String keys and lists as ArrayList, so elements come back
 * in the order they were written.
 */
package com.twitter.serial.serializer;

import android.graphics.Rect;

import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializers that serial 0.1.6 lacks: string arrays, rects, and OBJECT for the free-form values
 * Gson leaves in Object fields (strings, numbers, booleans, and maps and lists of them).
 */
public class ArraySerializer {

    public static final Serializer<String[]> STRING_ARRAY = new ValueSerializer<String[]>() {
        @Override
        protected void serializeValue(SerializationContext context, SerializerOutput output, String[] object)
                throws IOException {
            // The length comes first so deserializeValue can size the array before reading the
            // strings.
            output.writeInt(object.length);
            for (String s : object) {
                output.writeString(s);
            }
        }

        @Override
        protected String[] deserializeValue(SerializationContext context, SerializerInput input) throws IOException {
            // An empty array is written as length 0 and read back as an empty array with no
            // strings read.
            String[] result = new String[input.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = input.readString();
            }
            return result;
        }
    };

    public static final Serializer<Rect> RECT = new ValueSerializer<Rect>() {
        @Override
        protected void serializeValue(SerializationContext context, SerializerOutput output, Rect object)
                throws IOException {
            // Order is left, top, right, bottom, the same as the Rect constructor arguments used
            // when reading.
            output.writeInt(object.left).writeInt(object.top).writeInt(object.right).writeInt(object.bottom);
        }

        @Override
        protected Rect deserializeValue(SerializationContext context, SerializerInput input) throws IOException {
            // Java evaluates arguments left to right, so the four reads land in left, top, right,
            // bottom.
            return new Rect(input.readInt(), input.readInt(), input.readInt(), input.readInt());
        }
    };

    /**
     * Tag bytes written before each OBJECT value; writer and reader share them, so changing a
     * value makes data written earlier unreadable.
     */
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_BOOLEAN = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_LONG = 4;
    private static final byte TYPE_DOUBLE = 5;
    private static final byte TYPE_MAP = 6;
    private static final byte TYPE_LIST = 7;
    private static final byte TYPE_NULL = 8;

    /** A value of another type is written as its toString(). */
    public static final Serializer<Object> OBJECT = new ValueSerializer<Object>() {
        @Override
        protected void serializeValue(SerializationContext context, SerializerOutput output, Object object)
                throws IOException {
            if (object instanceof Boolean) {
                output.writeByte(TYPE_BOOLEAN).writeBoolean((Boolean) object);
            } else if (object instanceof Integer || object instanceof Short || object instanceof Byte) {
                output.writeByte(TYPE_INT).writeInt(((Number) object).intValue());
            } else if (object instanceof Long) {
                output.writeByte(TYPE_LONG).writeLong((Long) object);
            } else if (object instanceof Number) {
                output.writeByte(TYPE_DOUBLE).writeDouble(((Number) object).doubleValue());
            } else if (object instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) object;
                output.writeByte(TYPE_MAP).writeInt(map.size());
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    // Keys are stored as their string form, so Integer key 1 comes back as String
                    // key "1", and keys sharing a string form collapse into one entry on read.
                    output.writeString(String.valueOf(e.getKey()));
                    writeItem(context, output, e.getValue());
                }
            } else if (object instanceof Collection) {
                Collection<?> list = (Collection<?>) object;
                output.writeByte(TYPE_LIST).writeInt(list.size());
                for (Object item : list) {
                    writeItem(context, output, item);
                }
            } else {
                output.writeByte(TYPE_STRING).writeString(object.toString());
            }
        }

        // Nulls inside maps and lists get their own tag because serializeValue has no null branch.
        private void writeItem(SerializationContext context, SerializerOutput output, Object item) throws IOException {
            if (item == null) {
                output.writeByte(TYPE_NULL);
            } else {
                serializeValue(context, output, item);
            }
        }

        @Override
        protected Object deserializeValue(SerializationContext context, SerializerInput input) throws IOException {
            // The tag decides what data follows; the null tag carries none.
            byte type = input.readByte();
            switch (type) {
                case TYPE_NULL:
                    return null;
                case TYPE_STRING:
                    return input.readString();
                case TYPE_BOOLEAN:
                    return input.readBoolean();
                case TYPE_INT:
                    return input.readInt();
                case TYPE_LONG:
                    return input.readLong();
                case TYPE_DOUBLE:
                    return input.readDouble();
                case TYPE_MAP: {
                    int n = input.readInt();
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < n; i++) {
                        String key = input.readString();
                        // Recursion reads nested maps and lists to whatever depth they were
                        // written.
                        map.put(key, deserializeValue(context, input));
                    }
                    return map;
                }
                case TYPE_LIST: {
                    int n = input.readInt();
                    // Presized to the written element count.
                    List<Object> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        list.add(deserializeValue(context, input));
                    }
                    return list;
                }
                default:
                    // A tag outside 1 to 8 means the stream is not in this format, so reading
                    // stops with an error instead of misreading the bytes after it.
                    throw new IOException("unknown value type " + type);
            }
        }
    };
}
