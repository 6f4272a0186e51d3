/*
 * Holds a user's room application record: its review status, a rejection reason, a nickname, the
 * requested room name and id, a content type and subtype, a count limit and a photo reference. It
 * converts that record to and from a binary stream with one Twitter Serial serializer.
 */
package com.melsadex.join.homed.lib.data.account;

import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;

public class RoomInfo implements Serializable {
    public static final int SERIALIZER_VER = 0;

    /**
     * At version 0 there are no ver checks, so the stream is exactly these nine fields in the
     * sequence written here. A new field must go after id_photo in both methods, with
     * SERIALIZER_VER raised and the read guarded by ver, or streams saved earlier will run short.
     */
    public static final ObjectSerializer<RoomInfo> SERIALIZER = new ObjectSerializer<RoomInfo>(SERIALIZER_VER) {
        @Override
        protected void serializeObject(SerializationContext ctx, SerializerOutput dest, RoomInfo obj) throws IOException {
            dest.writeInt(obj.apply_status);
            dest.writeString(obj.rejection);
            dest.writeString(obj.name);
            dest.writeString(obj.room_name);
            dest.writeInt(obj.limit_num);
            dest.writeLong(obj.content_type);
            dest.writeLong(obj.sub_type);
            dest.writeLong(obj.room_id);
            dest.writeString(obj.id_photo);
        }

        @Override
        protected RoomInfo deserializeObject(SerializationContext ctx, SerializerInput source, int ver) throws IOException, ClassNotFoundException {
            // The read sequence matches serializeObject field for field. The int, long and String
            // reads consume different widths, so a single mismatch shifts every later field.
            RoomInfo val = new RoomInfo();
            val.apply_status = source.readInt();
            val.rejection = source.readString();
            val.name = source.readString();
            val.room_name= source.readString();
            val.limit_num = source.readInt();
            val.content_type= source.readLong();
            val.sub_type= source.readLong();
            val.room_id= source.readLong();
            val.id_photo = source.readString();
            return val;
        }
    };

    /**
     * 审核状态
     *  0:待审批
     *  1:审批通过
     *  2:审批拒绝
     *  3:审批冻结（超过限制次数，需管理员激活）
     */

    public int apply_status;    // "apply_status": "2",
    public String rejection;    // "rejection": "拒绝原因"
    public String name;     // "name": "用户昵称"
    public String room_name;     // "room_name": "用户申请的房间号码"
    public int limit_num;   // "limit_num": "2"
    public long content_type;   // "content_type": "用户申请的内容类型"
    public long sub_type;   // "sub_type": "用户申请的内容子类型"
    public long room_id;    // "room_id": "用户申请的直播房间 ID"
    public String id_photo;              // "id_photo": "用户身份证图片"
                              // room_info不需要user_id

    private static final long serialVersionUID = 48200626409162244L;
}
