package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors for cn.ixrerix.Order. ot is the only required field; when unset, getOt() returns 0,
 * a value that could also be sent, so only hasOt() shows presence. base, sihorizontal and
 * videostream are optional. Once set, their own required fields must be present for the Order to
 * be initialized; Base and SiHorizontal have some, VideoStream has none. An unset getA() returns
 * 1706, most other ints return -99, and strings return "_". fee and ofee are int64 fields
 * defaulting to 0 rather than -99, so an unset fee reads the same as an explicit zero fee. Only
 * hasFee() and hasOfee() can tell the two apart. Numbers skip 16: videostream is 17 and isfeechan
 * is 18, and these tags must stay fixed for readers on the wire.
 */
public interface OrderOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.ixrerix.Order)
        MessageOrBuilder {

    /**
     * <code>optional .cn.ixrerix.Base base = 1;</code>
     */
    boolean hasBase();

    /**
     * <code>optional .cn.ixrerix.Base base = 1;</code>
     */
    Base getBase();

    /**
     * <code>optional .cn.ixrerix.Base base = 1;</code>
     */
    BaseOrBuilder getBaseOrBuilder();

    /**
     * <code>optional .cn.ixrerix.SiHorizontal sihorizontal = 2;</code>
     */
    boolean hasSihorizontal();

    /**
     * <code>optional .cn.ixrerix.SiHorizontal sihorizontal = 2;</code>
     */
    SiHorizontal getSihorizontal();

    /**
     * <code>optional .cn.ixrerix.SiHorizontal sihorizontal = 2;</code>
     */
    SiHorizontalOrBuilder getSihorizontalOrBuilder();

    /**
     * <code>optional int32 A = 3 [default = 1706];</code>
     */
    boolean hasA();

    /**
     * <code>optional int32 A = 3 [default = 1706];</code>
     */
    int getA();

    /**
     * <code>required int32 ot = 4;</code>
     */
    boolean hasOt();

    /**
     * <code>required int32 ot = 4;</code>
     */
    int getOt();

    /**
     * <code>optional int32 ps = 5 [default = -99];</code>
     */
    boolean hasPs();

    /**
     * <code>optional int32 ps = 5 [default = -99];</code>
     */
    int getPs();

    /**
     * <code>optional int32 prot = 6 [default = -99];</code>
     */
    boolean hasProt();

    /**
     * <code>optional int32 prot = 6 [default = -99];</code>
     */
    int getProt();

    /**
     * <code>optional int32 r = 7 [default = -99];</code>
     */
    boolean hasR();

    /**
     * <code>optional int32 r = 7 [default = -99];</code>
     */
    int getR();

    /**
     * <code>optional int32 pyt = 8 [default = -99];</code>
     */
    boolean hasPyt();

    /**
     * <code>optional int32 pyt = 8 [default = -99];</code>
     */
    int getPyt();

    /**
     * <code>optional string pa = 9 [default = "_"];</code>
     */
    boolean hasPa();

    /**
     * <code>optional string pa = 9 [default = "_"];</code>
     */
    java.lang.String getPa();

    /**
     * <code>optional string pa = 9 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getPaBytes();

    /**
     * <code>optional int64 fee = 10 [default = 0];</code>
     */
    boolean hasFee();

    /**
     * <code>optional int64 fee = 10 [default = 0];</code>
     */
    long getFee();

    /**
     * <code>optional string pid = 11 [default = "_"];</code>
     */
    boolean hasPid();

    /**
     * <code>optional string pid = 11 [default = "_"];</code>
     */
    java.lang.String getPid();

    /**
     * <code>optional string pid = 11 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getPidBytes();

    /**
     * <code>optional string pname = 12 [default = "_"];</code>
     */
    boolean hasPname();

    /**
     * <code>optional string pname = 12 [default = "_"];</code>
     */
    java.lang.String getPname();

    /**
     * <code>optional string pname = 12 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getPnameBytes();

    /**
     * <code>optional int64 ofee = 13 [default = 0];</code>
     */
    boolean hasOfee();

    /**
     * <code>optional int64 ofee = 13 [default = 0];</code>
     */
    long getOfee();

    /**
     * <code>optional string orderid = 14 [default = "_"];</code>
     */
    boolean hasOrderid();

    /**
     * <code>optional string orderid = 14 [default = "_"];</code>
     */
    java.lang.String getOrderid();

    /**
     * <code>optional string orderid = 14 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getOrderidBytes();

    /**
     * <code>optional string transid = 15 [default = "_"];</code>
     */
    boolean hasTransid();

    /**
     * <code>optional string transid = 15 [default = "_"];</code>
     */
    java.lang.String getTransid();

    /**
     * <code>optional string transid = 15 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getTransidBytes();

    /**
     * <code>optional .cn.ixrerix.VideoStream videostream = 17;</code>
     */
    boolean hasVideostream();

    /**
     * <code>optional .cn.ixrerix.VideoStream videostream = 17;</code>
     */
    VideoStream getVideostream();

    /**
     * <code>optional .cn.ixrerix.VideoStream videostream = 17;</code>
     */
    VideoStreamOrBuilder getVideostreamOrBuilder();

    /**
     * <code>optional int32 isfeechan = 18 [default = -99];</code>
     */
    boolean hasIsfeechan();

    /**
     * <code>optional int32 isfeechan = 18 [default = -99];</code>
     */
    int getIsfeechan();
}
