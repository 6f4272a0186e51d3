/*
 * Holds one remapping rule: the source key, optional modifiers, a state and dispatch value, and
 * either a target key name or an intent URI. KeyConfigManager groups these rules by source and
 * picks one per key event. SERIALIZER writes the fields in a fixed order and, for older versions,
 * stops reading early, leaving the later fields at their defaults.
 */
package com.melsadex.join.homed.stb.keys;

import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.List;

public class VKeyAction {
    public static final int SERIALIZER_VER = 3;

    public static final ObjectSerializer<VKeyAction> SERIALIZER = new ObjectSerializer<VKeyAction>(SERIALIZER_VER) {
        @Override
        protected void serializeObject(SerializationContext context, SerializerOutput output, VKeyAction object) throws IOException {
            output.writeInt(object.type);
            output.writeInt(object.dispatch);
            output.writeInt(object.state);
            output.writeString(object.keyNameFrom);
            output.writeString(object.keyName);
            output.writeString(object.intent);
            output.writeString(object.modifier);
            output.writeInt(object.modifier_match);
            output.writeObject(context, object.excludeKeys, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
        }

        @Override
        protected VKeyAction deserializeObject(SerializationContext context, SerializerInput input, int version) throws IOException, ClassNotFoundException {
            VKeyAction object = new VKeyAction();
            object.type = input.readInt();
            object.dispatch = input.readInt();
            object.state = input.readInt();
            object.keyNameFrom = input.readString();
            object.keyName = input.readString();
            object.intent = input.readString();

            // A version-0 stream holds only the first six fields; version 1 adds modifier, version
            // 2 adds modifier_match and version 3 adds excludeKeys, so any new field must go last
            // behind a new check.
            if (version <= 0)
                return object;

            object.modifier = input.readString();

            if (version <= 1)
                return object;

            object.modifier_match = input.readInt();

            if (version <= 2)
                return object;

            object.excludeKeys = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));

            return object;
        }
    };


    /**
     * 0 and 3 remap to keyName, with 3 queued on the background thread; 1 opens intent; any other
     * value consumes the key with no effect.
     */
    public int type;
    public String modifier; // use multi value based on KeyEvent SHIFT_LEFT_ON etc.

    /**
     * how to match the modifier
     * 0: and 1: equal
     */
    public int modifier_match = 0;

    /**
     * Zero or negative means the rule applies in any scene state; 3 also rewrites the intent label
     * from scene data.
     */
    public int state;

    public int dispatch;

    /**
     * combinated without modifier
     */
    public String keyNameFrom;
    public String keyName; // to keyName
    public String intent;

    public transient int _modifier;

    /**
     * When non-null, even empty, the rule becomes a catch-all under "*" that skips the keys listed
     * here.
     */
    public List<String> excludeKeys;

    /**
     * In mode 0, the required bits must all be present, so _modifier 0 matches any modifiers. E.g.
     * META_SHIFT_ON against META_SHIFT_ON|META_CTRL_ON matches in mode 0 but not in mode 1.
     */
    public boolean match(int code) {
        if (modifier_match == 1)
            return (_modifier == code);

        return ((_modifier & code) == _modifier);
    }

    /**
     * Accepts either the key name or the decimal code, the same two forms getHitList uses.
     */
    public boolean matchExcludeKeys(int keyCode, String keyName) {
        if (excludeKeys == null)
            return false;

        return (excludeKeys.contains(keyName) || excludeKeys.contains("" + keyCode));
    }

    @Override
    public String toString() {
        return "VKeyAction{" +
                "type=" + type +
                ", modifier='" + modifier + '\'' +
                ", modifer_match=" + modifier_match +
                ", dispatch=" + dispatch +
                ", state=" + state +
                ", keyNameFrom='" + keyNameFrom + '\'' +
                ", keyName='" + keyName + '\'' +
                ", intent='" + intent + '\'' +
                '}';
    }
}
