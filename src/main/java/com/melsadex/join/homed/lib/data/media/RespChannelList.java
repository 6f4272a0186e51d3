/*
 * Holds a channel list response with channels, groups, a total, a modify time, fcc_switch and
 * three loosely typed objects. The static SERIALIZER writes all of these in one fixed order. The
 * reader adds fields step by step as the stored version rises: version 0 reads up to chnl_list,
 * version 1 adds group_list and transport_info, version 2 adds spec_info, and version 3 adds
 * config. Fields missing from older data stay null.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.List;

public class RespChannelList extends BaseResponse {
    private static final long serialVersionUID = -432242861466855705L;
    public static final int SERIALIZER_VER = 3;
    public List<Channel> chnl_list;
    public long chnl_modify_time;
    /**
     * Defaults to -1, so a value never set by the server or by older data can be told apart from 0
     * or 1.
     */
    public int fcc_switch = -1;
    public List<Group> group_list;
    public int total;
    public Object config;
    public Object spec_info;
    public Object transport_info;

    /**
     * SERIALIZER_VER is declared above this initializer and is a compile-time constant, so new
     * data is always stamped with version 3.
     */
    public static final ObjectSerializer<RespChannelList> SERIALIZER = new ObjectSerializer<RespChannelList>(SERIALIZER_VER) {
        @Override
        protected void serializeObject(SerializationContext context, SerializerOutput output, RespChannelList object)
                throws IOException {
            output.writeInt(object.total);
            output.writeLong(object.chnl_modify_time);
            output.writeInt(object.fcc_switch);
            // Channels are written with Channel's own serializer, so the layout of each element
            // depends on that class.
            output.writeObject(context, object.chnl_list, CollectionSerializers.getListSerializer(Channel.SERIALIZER));
            output.writeObject(context, object.group_list, CollectionSerializers.getListSerializer(Group.SERIALIZER));
            // transport_info is written before spec_info and config even though it is declared
            // after them, because the reader expects the fields in the order their versions were
            // added.
            output.writeObject(context, object.transport_info, ArraySerializer.OBJECT);
            output.writeObject(context, object.spec_info, ArraySerializer.OBJECT);
            output.writeObject(context, object.config, ArraySerializer.OBJECT);
        }

        @Override
        protected RespChannelList deserializeObject(SerializationContext context, SerializerInput input, int version) throws IOException, ClassNotFoundException {
            RespChannelList r = new RespChannelList();
            r.total = input.readInt();
            r.chnl_modify_time = input.readLong();
            r.fcc_switch = input.readInt();
            r.chnl_list = input.readObject(context, CollectionSerializers.getListSerializer(Channel.SERIALIZER));
            // Each early return stops reading at the point where data of that version ends. For
            // example, data stored at version 2 reads chnl_list, group_list, transport_info and
            // spec_info, then returns with config still null.
            if (version <= 0) return r;
            r.group_list = input.readObject(context, CollectionSerializers.getListSerializer(Group.SERIALIZER));
            r.transport_info = input.readObject(context, ArraySerializer.OBJECT);
            if (version <= 1) return r;
            r.spec_info = input.readObject(context, ArraySerializer.OBJECT);
            if (version <= 2) return r;
            r.config = input.readObject(context, ArraySerializer.OBJECT);
            return r;
        }
    };

}
