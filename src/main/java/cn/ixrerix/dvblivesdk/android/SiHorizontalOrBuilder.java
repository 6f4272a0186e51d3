package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors for cn.ixrerix.SiHorizontal. hmci, hmcn and region are required strings. Without
 * them, SiHorizontal is not initialized, and neither is any Login, Play or Order that holds it.
 * Unset int fields read -99 and unset optional strings read "_". Only the has methods separate
 * those from values explicitly sent. Number 9 is not declared, between ptype = 8 and district =
 * 10.
 */
public interface SiHorizontalOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.ixrerix.SiHorizontal)
        MessageOrBuilder {

    /**
     * <code>required string hmci = 1;</code>
     */
    boolean hasHmci();

    /**
     * <code>required string hmci = 1;</code>
     */
    java.lang.String getHmci();

    /**
     * <code>required string hmci = 1;</code>
     */
    com.google.protobuf.ByteString
    getHmciBytes();

    /**
     * <code>required string hmcn = 2;</code>
     */
    boolean hasHmcn();

    /**
     * <code>required string hmcn = 2;</code>
     */
    java.lang.String getHmcn();

    /**
     * <code>required string hmcn = 2;</code>
     */
    com.google.protobuf.ByteString
    getHmcnBytes();

    /**
     * <code>required string region = 3;</code>
     */
    boolean hasRegion();

    /**
     * <code>required string region = 3;</code>
     */
    java.lang.String getRegion();

    /**
     * <code>required string region = 3;</code>
     */
    com.google.protobuf.ByteString
    getRegionBytes();

    /**
     * <code>optional int32 ut = 4 [default = -99];</code>
     */
    boolean hasUt();

    /**
     * <code>optional int32 ut = 4 [default = -99];</code>
     */
    int getUt();

    /**
     * <code>optional int32 newuser = 5 [default = -99];</code>
     */
    boolean hasNewuser();

    /**
     * <code>optional int32 newuser = 5 [default = -99];</code>
     */
    int getNewuser();

    /**
     * <code>optional int32 cachem = 6 [default = -99];</code>
     */
    boolean hasCachem();

    /**
     * <code>optional int32 cachem = 6 [default = -99];</code>
     */
    int getCachem();

    /**
     * <code>optional string citycode = 7 [default = "_"];</code>
     */
    boolean hasCitycode();

    /**
     * <code>optional string citycode = 7 [default = "_"];</code>
     */
    java.lang.String getCitycode();

    /**
     * <code>optional string citycode = 7 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCitycodeBytes();

    /**
     * <code>optional int32 ptype = 8 [default = -99];</code>
     */
    boolean hasPtype();

    /**
     * <code>optional int32 ptype = 8 [default = -99];</code>
     */
    int getPtype();

    /**
     * <code>optional string district = 10 [default = "_"];</code>
     */
    boolean hasDistrict();

    /**
     * <code>optional string district = 10 [default = "_"];</code>
     */
    java.lang.String getDistrict();

    /**
     * <code>optional string district = 10 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getDistrictBytes();

    /**
     * <code>optional string userid = 11 [default = "_"];</code>
     */
    boolean hasUserid();

    /**
     * <code>optional string userid = 11 [default = "_"];</code>
     */
    java.lang.String getUserid();

    /**
     * <code>optional string userid = 11 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getUseridBytes();

    /**
     * <code>optional string gitvdc = 12 [default = "_"];</code>
     */
    boolean hasGitvdc();

    /**
     * <code>optional string gitvdc = 12 [default = "_"];</code>
     */
    java.lang.String getGitvdc();

    /**
     * <code>optional string gitvdc = 12 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getGitvdcBytes();
}
