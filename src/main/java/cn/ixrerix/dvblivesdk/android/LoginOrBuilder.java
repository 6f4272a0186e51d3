package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors for cn.ixrerix.Login. ot is the only required field; when unset, getOt() returns 0,
 * so only hasOt() shows presence. base and sihorizontal are optional, but once set, their own
 * required fields must be present for Login to be initialized. An unset getA() returns 1702, other
 * unset ints return -99, and ph returns "_".
 */
public interface LoginOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.ixrerix.Login)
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
     * <code>optional int32 A = 3 [default = 1702];</code>
     */
    boolean hasA();

    /**
     * <code>optional int32 A = 3 [default = 1702];</code>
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
     * <code>optional int32 type = 5 [default = -99];</code>
     */
    boolean hasType();

    /**
     * <code>optional int32 type = 5 [default = -99];</code>
     */
    int getType();

    /**
     * <code>optional int32 r = 6 [default = -99];</code>
     */
    boolean hasR();

    /**
     * <code>optional int32 r = 6 [default = -99];</code>
     */
    int getR();

    /**
     * <code>optional string ph = 7 [default = "_"];</code>
     */
    boolean hasPh();

    /**
     * <code>optional string ph = 7 [default = "_"];</code>
     */
    java.lang.String getPh();

    /**
     * <code>optional string ph = 7 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getPhBytes();

    /**
     * <code>optional int32 mode = 8 [default = -99];</code>
     */
    boolean hasMode();

    /**
     * <code>optional int32 mode = 8 [default = -99];</code>
     */
    int getMode();
}
