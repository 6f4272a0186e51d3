/*
 * Pairs a group id with a group name and flattens it through the static SERIALIZER at version 0.
 * Both strings are written and read in the same order. The deserializer ignores the version it
 * receives, because only one layout exists.
 */
package com.melsadex.join.homed.lib.data.media;

import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;

public class Group implements Serializable{
    public static final ObjectSerializer<Group> SERIALIZER;
    public static final int SERIALIZER_VER = 0;
    public String group_id;
    public String group_name;

    static {
        // RespChannelList writes group_list through a list serializer built from this serializer,
        // so a change to the layout here changes the stored channel-list data too.
        SERIALIZER = new ObjectSerializer<Group>(0) {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output, Group object)
                    throws IOException {
                output.writeString(object.group_id);
                output.writeString(object.group_name);
            }

            @Override
            protected Group deserializeObject(SerializationContext context, SerializerInput input, int version)
                    throws IOException, ClassNotFoundException {
                // Reads group_id before group_name, matching the write order above; swapping
                // either side would put each value into the other field.
                Group group = new Group();
                group.group_id = input.readString();
                group.group_name = input.readString();
                return group;
            }
        };

    }
}
