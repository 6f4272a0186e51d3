package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors for cn.ixrerix.Play. pt and vt are required int32 fields with no declared default.
 * If either is missing, the message is not initialized, and an unset getter returns 0, not -99. An
 * unset getA() returns 1705. The int32 fields and the int64 fields pl, bm and realtime default to
 * -99, while tl defaults to 0. trit is the one string with no declared default, so when unset it
 * reads as the string type's own default instead of "_". base, sihorizontal and videostream are
 * optional, but once set, their own required fields must be present for Play to be initialized.
 * Fields are numbered 1 to 25 with no gaps, and those numbers, not the names, identify fields on
 * the wire. Use the has methods whenever presence matters, since every getter returns a value even
 * for unset fields.
 */
public interface PlayOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.ixrerix.Play)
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
     * <code>optional int32 A = 3 [default = 1705];</code>
     */
    boolean hasA();

    /**
     * <code>optional int32 A = 3 [default = 1705];</code>
     */
    int getA();

    /**
     * <code>optional int32 con = 4 [default = -99];</code>
     */
    boolean hasCon();

    /**
     * <code>optional int32 con = 4 [default = -99];</code>
     */
    int getCon();

    /**
     * <code>optional int32 pst = 5 [default = -99];</code>
     */
    boolean hasPst();

    /**
     * <code>optional int32 pst = 5 [default = -99];</code>
     */
    int getPst();

    /**
     * <code>optional int32 sty = 6 [default = -99];</code>
     */
    boolean hasSty();

    /**
     * <code>optional int32 sty = 6 [default = -99];</code>
     */
    int getSty();

    /**
     * <code>required int32 pt = 7;</code>
     */
    boolean hasPt();

    /**
     * <code>required int32 pt = 7;</code>
     */
    int getPt();

    /**
     * <code>required int32 vt = 8;</code>
     */
    boolean hasVt();

    /**
     * <code>required int32 vt = 8;</code>
     */
    int getVt();

    /**
     * <code>optional int64 pl = 9 [default = -99];</code>
     */
    boolean hasPl();

    /**
     * <code>optional int64 pl = 9 [default = -99];</code>
     */
    long getPl();

    /**
     * <code>optional int32 bt = 10 [default = -99];</code>
     */
    boolean hasBt();

    /**
     * <code>optional int32 bt = 10 [default = -99];</code>
     */
    int getBt();

    /**
     * <code>optional int64 bm = 11 [default = -99];</code>
     */
    boolean hasBm();

    /**
     * <code>optional int64 bm = 11 [default = -99];</code>
     */
    long getBm();

    /**
     * <code>optional .cn.ixrerix.VideoStream videostream = 12;</code>
     */
    boolean hasVideostream();

    /**
     * <code>optional .cn.ixrerix.VideoStream videostream = 12;</code>
     */
    VideoStream getVideostream();

    /**
     * <code>optional .cn.ixrerix.VideoStream videostream = 12;</code>
     */
    VideoStreamOrBuilder getVideostreamOrBuilder();

    /**
     * <code>optional int64 tl = 13 [default = 0];</code>
     */
    boolean hasTl();

    /**
     * <code>optional int64 tl = 13 [default = 0];</code>
     */
    long getTl();

    /**
     * <code>optional int32 po = 14 [default = -99];</code>
     */
    boolean hasPo();

    /**
     * <code>optional int32 po = 14 [default = -99];</code>
     */
    int getPo();

    /**
     * <code>optional string cra = 15 [default = "_"];</code>
     */
    boolean hasCra();

    /**
     * <code>optional string cra = 15 [default = "_"];</code>
     */
    java.lang.String getCra();

    /**
     * <code>optional string cra = 15 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCraBytes();

    /**
     * <code>optional string trit = 16;</code>
     */
    boolean hasTrit();

    /**
     * <code>optional string trit = 16;</code>
     */
    java.lang.String getTrit();

    /**
     * <code>optional string trit = 16;</code>
     */
    com.google.protobuf.ByteString
    getTritBytes();

    /**
     * <code>optional int64 realtime = 17 [default = -99];</code>
     */
    boolean hasRealtime();

    /**
     * <code>optional int64 realtime = 17 [default = -99];</code>
     */
    long getRealtime();

    /**
     * <code>optional int32 pchange = 18 [default = -99];</code>
     */
    boolean hasPchange();

    /**
     * <code>optional int32 pchange = 18 [default = -99];</code>
     */
    int getPchange();

    /**
     * <code>optional string mediainfo = 19 [default = "_"];</code>
     */
    boolean hasMediainfo();

    /**
     * <code>optional string mediainfo = 19 [default = "_"];</code>
     */
    java.lang.String getMediainfo();

    /**
     * <code>optional string mediainfo = 19 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getMediainfoBytes();

    /**
     * <code>optional string extinfo = 20 [default = "_"];</code>
     */
    boolean hasExtinfo();

    /**
     * <code>optional string extinfo = 20 [default = "_"];</code>
     */
    java.lang.String getExtinfo();

    /**
     * <code>optional string extinfo = 20 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getExtinfoBytes();

    /**
     * <code>optional string accesstoken = 21 [default = "_"];</code>
     */
    boolean hasAccesstoken();

    /**
     * <code>optional string accesstoken = 21 [default = "_"];</code>
     */
    java.lang.String getAccesstoken();

    /**
     * <code>optional string accesstoken = 21 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getAccesstokenBytes();

    /**
     * <code>optional string contentid = 22 [default = "_"];</code>
     */
    boolean hasContentid();

    /**
     * <code>optional string contentid = 22 [default = "_"];</code>
     */
    java.lang.String getContentid();

    /**
     * <code>optional string contentid = 22 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getContentidBytes();

    /**
     * <code>optional int32 streamtype = 23 [default = -99];</code>
     */
    boolean hasStreamtype();

    /**
     * <code>optional int32 streamtype = 23 [default = -99];</code>
     */
    int getStreamtype();

    /**
     * <code>optional int32 isexperi = 24 [default = -99];</code>
     */
    boolean hasIsexperi();

    /**
     * <code>optional int32 isexperi = 24 [default = -99];</code>
     */
    int getIsexperi();

    /**
     * <code>optional int32 ish265 = 25 [default = -99];</code>
     */
    boolean hasIsh265();

    /**
     * <code>optional int32 ish265 = 25 [default = -99];</code>
     */
    int getIsh265();
}
