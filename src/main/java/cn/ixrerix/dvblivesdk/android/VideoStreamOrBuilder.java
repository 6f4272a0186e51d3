package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read accessors for cn.ixrerix.VideoStream. All seven fields are optional strings with default "_",
 * so even an empty VideoStream is initialized and never blocks a Play or Order that holds it. An
 * unset getter returns "_", which looks the same as an explicit "_"; only the has methods tell
 * them apart.
 */
public interface VideoStreamOrBuilder extends
        // @@protoc_insertion_point(interface_extends:cn.ixrerix.VideoStream)
        MessageOrBuilder {

    /**
     * <code>optional string an = 1 [default = "_"];</code>
     */
    boolean hasAn();

    /**
     * <code>optional string an = 1 [default = "_"];</code>
     */
    java.lang.String getAn();

    /**
     * <code>optional string an = 1 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getAnBytes();

    /**
     * <code>optional string cci = 2 [default = "_"];</code>
     */
    boolean hasCci();

    /**
     * <code>optional string cci = 2 [default = "_"];</code>
     */
    java.lang.String getCci();

    /**
     * <code>optional string cci = 2 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCciBytes();

    /**
     * <code>optional string ccn = 3 [default = "_"];</code>
     */
    boolean hasCcn();

    /**
     * <code>optional string ccn = 3 [default = "_"];</code>
     */
    java.lang.String getCcn();

    /**
     * <code>optional string ccn = 3 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCcnBytes();

    /**
     * <code>optional string ci = 4 [default = "_"];</code>
     */
    boolean hasCi();

    /**
     * <code>optional string ci = 4 [default = "_"];</code>
     */
    java.lang.String getCi();

    /**
     * <code>optional string ci = 4 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCiBytes();

    /**
     * <code>optional string cc = 5 [default = "_"];</code>
     */
    boolean hasCc();

    /**
     * <code>optional string cc = 5 [default = "_"];</code>
     */
    java.lang.String getCc();

    /**
     * <code>optional string cc = 5 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCcBytes();

    /**
     * <code>optional string cn = 6 [default = "_"];</code>
     */
    boolean hasCn();

    /**
     * <code>optional string cn = 6 [default = "_"];</code>
     */
    java.lang.String getCn();

    /**
     * <code>optional string cn = 6 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getCnBytes();

    /**
     * <code>optional string tg = 7 [default = "_"];</code>
     */
    boolean hasTg();

    /**
     * <code>optional string tg = 7 [default = "_"];</code>
     */
    java.lang.String getTg();

    /**
     * <code>optional string tg = 7 [default = "_"];</code>
     */
    com.google.protobuf.ByteString
    getTgBytes();
}
