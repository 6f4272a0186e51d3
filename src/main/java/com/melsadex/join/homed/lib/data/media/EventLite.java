/*
 * Holds a compact event record with its id, name, times, description, rate list and origin ids. An
 * instance can be built empty, from a PFInfo or from an Event, and the static SERIALIZER turns it
 * into a byte stream and back. The write and read methods handle the same fields in the same
 * order, so a field added to one must be added to the other at the same position. Data is written
 * as version 1. Data read with version 0 or below stops after rate_list, which leaves original_id
 * and org_chnl_id null.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.List;

public class EventLite extends BaseResponse {
    private static final long serialVersionUID = -3155472687164890642L;
    public static final ObjectSerializer<EventLite> SERIALIZER;
    public static final int SERIALIZER_VER = 1;
    /**
     * Gson reads and writes this field under the JSON key "abstract", because abstract is a Java
     * keyword and cannot be a field name.
     */
    @SerializedName("abstract")
    public String Abstract;
    public String event_desc;
    public long event_id;
    public String event_idx;
    public String event_name;
    public long end_time;
    public List<String> rate_list;
    public long start_time;
    public long update_time;
    public String original_id;
    public String org_chnl_id;

    public EventLite() {
    }

    /**
     * Copies only the id, name, start time and end time; every other field keeps its default of
     * null or zero.
     */
    public EventLite(PFInfo pf) {
        this.event_id = pf.id;
        this.event_name = pf.name;
        this.start_time = pf.start_time;
        this.end_time = pf.end_time;
    }

    /**
     * Copies the same four fields as the PFInfo constructor, so an EventLite built either way
     * fills the same subset.
     */
    public EventLite(Event event) {
        this.event_id = event.event_id;
        this.event_name = event.event_name;
        this.start_time = event.start_time;
        this.end_time = event.end_time;
    }

    static {
        // The number passed here is the version stamped on written data; deserializeObject
        // receives the version that was stored with the data being read.
        SERIALIZER = new ObjectSerializer<EventLite>(1) {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output, EventLite object)
                    throws IOException {
                output.writeLong(object.event_id);
                output.writeString(object.event_idx);
                output.writeString(object.Abstract);
                output.writeString(object.event_name);
                output.writeLong(object.start_time);
                output.writeLong(object.end_time);
                output.writeLong(object.update_time);
                output.writeString(object.event_desc);
                // The list is written through a list serializer of strings, and the reader uses
                // the identical serializer to get it back.
                output.writeObject(context, object.rate_list, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
                output.writeString(object.original_id);
                output.writeString(object.org_chnl_id);
            }

            @Override
            protected EventLite deserializeObject(SerializationContext context, SerializerInput input, int version) throws IOException, ClassNotFoundException {
                EventLite e = new EventLite();
                e.event_id = input.readLong();
                e.event_idx = input.readString();
                e.Abstract = input.readString();
                e.event_name = input.readString();
                e.start_time = input.readLong();
                e.end_time = input.readLong();
                e.update_time = input.readLong();
                e.event_desc = input.readString();
                e.rate_list = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
                // Data written before original_id and org_chnl_id existed ends here, so reading
                // further would run past the object's data.
                if (version <= 0) {
                    return e;
                }
                e.original_id = input.readString();
                e.org_chnl_id = input.readString();
                return e;
            }
        };
    }
}
