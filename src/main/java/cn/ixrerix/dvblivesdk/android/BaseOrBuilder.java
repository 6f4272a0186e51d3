package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.MessageOrBuilder;

public interface BaseOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.ixrerix.Base)
        MessageOrBuilder {

    /**
     * <code>required string PV = 1 [default = "8.1.7.01"];</code>
     */
    boolean hasPV();

    /**
     * <code>required string PV = 1 [default = "8.1.7.01"];</code>
     */
    java.lang.String getPV();

    /**
     * <code>required string PV = 1 [default = "8.1.7.01"];</code>
     */
    com.google.protobuf.ByteString
    getPVBytes();

    /**
     * <code>required string MC = 2;</code>
     */
    boolean hasMC();

    /**
     * <code>required string MC = 2;</code>
     */
    java.lang.String getMC();

    /**
     * <code>required string MC = 2;</code>
     */
    com.google.protobuf.ByteString
    getMCBytes();

    /**
     * <code>required string V = 3;</code>
     */
    boolean hasV();

    /**
     * <code>required string V = 3;</code>
     */
    java.lang.String getV();

    /**
     * <code>required string V = 3;</code>
     */
    com.google.protobuf.ByteString
    getVBytes();

    /**
     * <code>required string TS = 4;</code>
     */
    boolean hasTS();

    /**
     * <code>required string TS = 4;</code>
     */
    java.lang.String getTS();

    /**
     * <code>required string TS = 4;</code>
     */
    com.google.protobuf.ByteString
    getTSBytes();

    /**
     * <code>required string ls = 5;</code>
     */
    boolean hasLs();

    /**
     * <code>required string ls = 5;</code>
     */
    java.lang.String getLs();

    /**
     * <code>required string ls = 5;</code>
     */
    com.google.protobuf.ByteString
    getLsBytes();

    /**
     * <code>optional string STBID = 7 [default = "_"];</code>
     */
    boolean hasSTBID();

    /**
     * <code>optional string STBID = 7 [default = "_"];</code>
     */
    java.lang.String getSTBID();

    /**
     * <code>optional string STBID = 7 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getSTBIDBytes();

    /**
     * <code>optional string os = 8 [default = "_"];</code>
     */
    boolean hasOs();

    /**
     * <code>optional string os = 8 [default = "_"];</code>
     */
    java.lang.String getOs();

    /**
     * <code>optional string os = 8 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getOsBytes();

    /**
     * <code>optional string HM = 9 [default = "_"];</code>
     */
    boolean hasHM();

    /**
     * <code>optional string HM = 9 [default = "_"];</code>
     */
    java.lang.String getHM();

    /**
     * <code>optional string HM = 9 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getHMBytes();

    /**
     * <code>optional string re = 10 [default = "_"];</code>
     */
    boolean hasRe();

    /**
     * <code>optional string re = 10 [default = "_"];</code>
     */
    java.lang.String getRe();

    /**
     * <code>optional string re = 10 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getReBytes();

    /**
     * <code>required string province = 11;</code>
     */
    boolean hasProvince();

    /**
     * <code>required string province = 11;</code>
     */
    java.lang.String getProvince();

    /**
     * <code>required string province = 11;</code>
     */
    com.google.protobuf.ByteString
    getProvinceBytes();

    /**
     * <code>optional string hardware = 12 [default = "_"];</code>
     */
    boolean hasHardware();

    /**
     * <code>optional string hardware = 12 [default = "_"];</code>
     */
    java.lang.String getHardware();

    /**
     * <code>optional string hardware = 12 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getHardwareBytes();

    /**
     * <code>required string P = 13;</code>
     */
    boolean hasP();

    /**
     * <code>required string P = 13;</code>
     */
    java.lang.String getP();

    /**
     * <code>required string P = 13;</code>
     */
    com.google.protobuf.ByteString
    getPBytes();
}
