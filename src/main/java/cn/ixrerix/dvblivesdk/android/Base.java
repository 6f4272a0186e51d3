package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Immutable message with twelve string fields, numbered 1 to 5 and 7 to 13. Has-bits in bitField0_
 * record which fields were set. Getters return the declared default for an unset field, so use the
 * has-methods, not the values, to tell presence. Instances come from Builder or the parse methods.
 */
public final class Base
        extends GeneratedMessageV3
        implements BaseOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * parser() returns this same object and is the accessor to prefer.
     */
    @Deprecated
    public static final Parser<Base> PARSER = new AbstractParser<Base>() {
        @Override
        public Base parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Partial parse: required fields are not checked here. The public parseFrom methods
            // check them afterwards.
            return new Base(input, extensionRegistry);
        }
    };

    /**
     * Takes state from Builder.buildPartial, which assigns every field and bitField0_ right after
     * this call.
     */
    private Base(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Sets the declared defaults. Only the default instance and the parsing constructor start
     * here, so both begin with every has-bit clear.
     */
    private Base() {
        pV_ = "8.1.7.01";
        mC_ = "";
        v_ = "";
        tS_ = "";
        ls_ = "";
        sTBID_ = "_";
        os_ = "_";
        hM_ = "_";
        re_ = "_";
        province_ = "";
        hardware_ = "_";
        p_ = "";
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Parses one message from the stream. Fields that never appear keep the defaults set by
     * this(), and their has-bits stay clear. A null registry is rejected before any input is read.
     */
    private Base(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input or at a limit set by the caller. Every
                // other tag packs the field number and wire type as (number << 3) | type.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Any tag not matched below goes to unknownFields so it survives
                        // re-serialization. That includes a known field number sent with a wire
                        // type other than 2. A false return means an end-group tag was read, which
                        // ends this message.
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10). The raw bytes are
                    // stored without a UTF-8 check; decoding waits until getPV is called.
                    case 10: {
                        pV_ = input.readBytes();
                        bitField0_ |= 0x00000001;
                        break;
                    }
                    case 18: {
                        mC_ = input.readBytes();
                        bitField0_ |= 0x00000002;
                        break;
                    }
                    case 26: {
                        v_ = input.readBytes();
                        bitField0_ |= 0x00000004;
                        break;
                    }
                    case 34: {
                        tS_ = input.readBytes();
                        bitField0_ |= 0x00000008;
                        break;
                    }
                    case 42: {
                        ls_ = input.readBytes();
                        bitField0_ |= 0x00000010;
                        break;
                    }
                    // Tag 58 is field 7 (7 << 3 | 2 = 58). Has-bits follow declaration order, not
                    // field number, so field 7 owns bit 0x20 and field 13 owns 0x800.
                    case 58: {
                        sTBID_ = input.readBytes();
                        bitField0_ |= 0x00000020;
                        break;
                    }
                    case 66: {
                        os_ = input.readBytes();
                        bitField0_ |= 0x00000040;
                        break;
                    }
                    case 74: {
                        hM_ = input.readBytes();
                        bitField0_ |= 0x00000080;
                        break;
                    }
                    case 82: {
                        re_ = input.readBytes();
                        bitField0_ |= 0x00000100;
                        break;
                    }
                    case 90: {
                        province_ = input.readBytes();
                        bitField0_ |= 0x00000200;
                        break;
                    }
                    case 98: {
                        hardware_ = input.readBytes();
                        bitField0_ |= 0x00000400;
                        break;
                    }
                    case 106: {
                        p_ = input.readBytes();
                        bitField0_ |= 0x00000800;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches what was read so far, so a caller can recover a partial message from the
            // exception.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O failures are wrapped, so this constructor only throws
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike. The partial message handed to the exception
            // therefore already has its unknown fields built.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    /**
     * Descriptor from Dvblivesdkpb, used for reflection, by hashCode and by the field accessor
     * table.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return Dvblivesdkpb.internal_static_cn_ixrerix_Base_descriptor;
    }

    /**
     * The accessor table is bound to this class and Builder on first use.
     */
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return Dvblivesdkpb.internal_static_cn_ixrerix_Base_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Base.class, Builder.class);
    }

    /**
     * One has-bit per field in declaration order, from 0x001 for pV through 0x800 for p.
     */
    private int bitField0_;
    public static final int PV_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString, and the getters swap one for the other in place. It
     * is volatile so that a swapped value written by one thread is seen whole by another thread
     * reading the same message.
     */
    private volatile Object pV_;

    public boolean hasPV() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /**
     * Decodes lazily. The decoded String replaces the stored bytes only when they are valid UTF-8.
     * Otherwise the bytes are kept, so getPVBytes and writeTo still return the exact input, and
     * every call decodes again.
     */
    public String getPV() {
        Object ref = pV_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                pV_ = s;
            }
            return s;
        }
    }

    /**
     * Encodes the String once and keeps the ByteString, so later calls and serialization reuse it.
     */
    public ByteString
    getPVBytes() {
        Object ref = pV_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            pV_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int MC_FIELD_NUMBER = 2;
    private volatile Object mC_;

    public boolean hasMC() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    public String getMC() {
        Object ref = mC_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                mC_ = s;
            }
            return s;
        }
    }

    public ByteString
    getMCBytes() {
        Object ref = mC_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            mC_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int V_FIELD_NUMBER = 3;
    private volatile Object v_;

    public boolean hasV() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    public String getV() {
        Object ref = v_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                v_ = s;
            }
            return s;
        }
    }

    public ByteString
    getVBytes() {
        Object ref = v_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            v_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int TS_FIELD_NUMBER = 4;
    private volatile Object tS_;

    public boolean hasTS() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    public String getTS() {
        Object ref = tS_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                tS_ = s;
            }
            return s;
        }
    }

    public ByteString
    getTSBytes() {
        Object ref = tS_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            tS_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int LS_FIELD_NUMBER = 5;
    private volatile Object ls_;

    public boolean hasLs() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }

    public String getLs() {
        Object ref = ls_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                ls_ = s;
            }
            return s;
        }
    }

    public ByteString
    getLsBytes() {
        Object ref = ls_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            ls_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int STBID_FIELD_NUMBER = 7;
    private volatile Object sTBID_;

    public boolean hasSTBID() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }

    public String getSTBID() {
        Object ref = sTBID_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                sTBID_ = s;
            }
            return s;
        }
    }

    public ByteString
    getSTBIDBytes() {
        Object ref = sTBID_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            sTBID_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int OS_FIELD_NUMBER = 8;
    private volatile Object os_;

    public boolean hasOs() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
    }

    public String getOs() {
        Object ref = os_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                os_ = s;
            }
            return s;
        }
    }

    public ByteString
    getOsBytes() {
        Object ref = os_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            os_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int HM_FIELD_NUMBER = 9;
    private volatile Object hM_;

    public boolean hasHM() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
    }

    public String getHM() {
        Object ref = hM_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                hM_ = s;
            }
            return s;
        }
    }

    public ByteString
    getHMBytes() {
        Object ref = hM_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            hM_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int RE_FIELD_NUMBER = 10;
    private volatile Object re_;

    public boolean hasRe() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
    }

    public String getRe() {
        Object ref = re_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                re_ = s;
            }
            return s;
        }
    }

    public ByteString
    getReBytes() {
        Object ref = re_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            re_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int PROVINCE_FIELD_NUMBER = 11;
    private volatile Object province_;

    public boolean hasProvince() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
    }

    public String getProvince() {
        Object ref = province_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                province_ = s;
            }
            return s;
        }
    }

    public ByteString
    getProvinceBytes() {
        Object ref = province_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            province_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int HARDWARE_FIELD_NUMBER = 12;
    private volatile Object hardware_;

    public boolean hasHardware() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
    }

    public String getHardware() {
        Object ref = hardware_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                hardware_ = s;
            }
            return s;
        }
    }

    public ByteString
    getHardwareBytes() {
        Object ref = hardware_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            hardware_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int P_FIELD_NUMBER = 13;
    private volatile Object p_;

    public boolean hasP() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
    }

    public String getP() {
        Object ref = p_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                p_ = s;
            }
            return s;
        }
    }

    public ByteString
    getPBytes() {
        Object ref = p_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            p_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * -1 means not yet checked, 0 means a required field is missing, and 1 means all are present.
     * Caching is sound because the message does not change after construction.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        // Only pV, mC, v, tS, ls, province and p are required. sTBID, os, hM, re and hardware may
        // be absent.
        if (!hasPV()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasMC()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasV()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasTS()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasLs()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasProvince()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasP()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            GeneratedMessageV3.writeString(output, 1, pV_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            GeneratedMessageV3.writeString(output, 2, mC_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            GeneratedMessageV3.writeString(output, 3, v_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            GeneratedMessageV3.writeString(output, 4, tS_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            GeneratedMessageV3.writeString(output, 5, ls_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            GeneratedMessageV3.writeString(output, 7, sTBID_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            GeneratedMessageV3.writeString(output, 8, os_);
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
            GeneratedMessageV3.writeString(output, 9, hM_);
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
            GeneratedMessageV3.writeString(output, 10, re_);
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
            GeneratedMessageV3.writeString(output, 11, province_);
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
            GeneratedMessageV3.writeString(output, 12, hardware_);
        }
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
            GeneratedMessageV3.writeString(output, 13, p_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += GeneratedMessageV3.computeStringSize(1, pV_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += GeneratedMessageV3.computeStringSize(2, mC_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += GeneratedMessageV3.computeStringSize(3, v_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += GeneratedMessageV3.computeStringSize(4, tS_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            size += GeneratedMessageV3.computeStringSize(5, ls_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += GeneratedMessageV3.computeStringSize(7, sTBID_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            size += GeneratedMessageV3.computeStringSize(8, os_);
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
            size += GeneratedMessageV3.computeStringSize(9, hM_);
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
            size += GeneratedMessageV3.computeStringSize(10, re_);
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
            size += GeneratedMessageV3.computeStringSize(11, province_);
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
            size += GeneratedMessageV3.computeStringSize(12, hardware_);
        }
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
            size += GeneratedMessageV3.computeStringSize(13, p_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of another type fall back to the superclass comparison.
        if (!(obj instanceof Base)) {
            return super.equals(obj);
        }
        Base other = (Base) obj;

        boolean result = true;
        result = result && (hasPV() == other.hasPV());
        if (hasPV()) {
            result = result && getPV()
                    .equals(other.getPV());
        }
        result = result && (hasMC() == other.hasMC());
        if (hasMC()) {
            result = result && getMC()
                    .equals(other.getMC());
        }
        result = result && (hasV() == other.hasV());
        if (hasV()) {
            result = result && getV()
                    .equals(other.getV());
        }
        result = result && (hasTS() == other.hasTS());
        if (hasTS()) {
            result = result && getTS()
                    .equals(other.getTS());
        }
        result = result && (hasLs() == other.hasLs());
        if (hasLs()) {
            result = result && getLs()
                    .equals(other.getLs());
        }
        result = result && (hasSTBID() == other.hasSTBID());
        if (hasSTBID()) {
            result = result && getSTBID()
                    .equals(other.getSTBID());
        }
        result = result && (hasOs() == other.hasOs());
        if (hasOs()) {
            result = result && getOs()
                    .equals(other.getOs());
        }
        result = result && (hasHM() == other.hasHM());
        if (hasHM()) {
            result = result && getHM()
                    .equals(other.getHM());
        }
        result = result && (hasRe() == other.hasRe());
        if (hasRe()) {
            result = result && getRe()
                    .equals(other.getRe());
        }
        result = result && (hasProvince() == other.hasProvince());
        if (hasProvince()) {
            result = result && getProvince()
                    .equals(other.getProvince());
        }
        result = result && (hasHardware() == other.hasHardware());
        if (hasHardware()) {
            result = result && getHardware()
                    .equals(other.getHardware());
        }
        result = result && (hasP() == other.hasP());
        if (hasP()) {
            result = result && getP()
                    .equals(other.getP());
        }
        // Unknown fields count, so two messages with the same known fields but different
        // unrecognised data are unequal.
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    @Override
    public int hashCode() {
        // 0 doubles as "not computed", so a message whose hash really comes out as 0 recomputes it
        // on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Each set field mixes in its field number before its value, so the same text in two
        // different fields gives different hashes. Unset fields add nothing, which keeps hashCode
        // consistent with equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasPV()) {
            hash = (37 * hash) + 1;
            hash = (53 * hash) + getPV().hashCode();
        }
        if (hasMC()) {
            hash = (37 * hash) + 2;
            hash = (53 * hash) + getMC().hashCode();
        }
        if (hasV()) {
            hash = (37 * hash) + 3;
            hash = (53 * hash) + getV().hashCode();
        }
        if (hasTS()) {
            hash = (37 * hash) + 4;
            hash = (53 * hash) + getTS().hashCode();
        }
        if (hasLs()) {
            hash = (37 * hash) + 5;
            hash = (53 * hash) + getLs().hashCode();
        }
        if (hasSTBID()) {
            hash = (37 * hash) + 7;
            hash = (53 * hash) + getSTBID().hashCode();
        }
        if (hasOs()) {
            hash = (37 * hash) + 8;
            hash = (53 * hash) + getOs().hashCode();
        }
        if (hasHM()) {
            hash = (37 * hash) + 9;
            hash = (53 * hash) + getHM().hashCode();
        }
        if (hasRe()) {
            hash = (37 * hash) + 10;
            hash = (53 * hash) + getRe().hashCode();
        }
        if (hasProvince()) {
            hash = (37 * hash) + 11;
            hash = (53 * hash) + getProvince().hashCode();
        }
        if (hasHardware()) {
            hash = (37 * hash) + 12;
            hash = (53 * hash) + getHardware().hashCode();
        }
        if (hasP()) {
            hash = (37 * hash) + 13;
            hash = (53 * hash) + getP().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * These parse a complete message and throw InvalidProtocolBufferException if any of the seven
     * required fields is left unset.
     */
    public static Base parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Base parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Base parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Base parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static Base parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static Base parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Unlike the byte-array overloads, the stream overloads let an underlying IOException through
     * instead of wrapping it.
     */
    public static Base parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static Base parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can share
     * one stream. Returns null if the stream is already at its end.
     */
    public static Base parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static Base parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static Base parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static Base parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Always starts from a fresh builder holding the defaults with no has-bits set.
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Starts from the defaults and overlays only the fields set in prototype.
     */
    public static Builder newBuilder(Base prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * The default instance has nothing to copy, so a fresh builder is returned directly instead of
     * merging.
     */
    public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder>
            implements BaseOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return Dvblivesdkpb.internal_static_cn_ixrerix_Base_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Dvblivesdkpb.internal_static_cn_ixrerix_Base_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Base.class, Base.Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (com.google.protobuf.GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
            }
        }

        /**
         * Resets every field to its declared default and clears all has-bits. A cleared builder
         * fails build() until the seven required fields are set again.
         */
        public Builder clear() {
            super.clear();
            pV_ = "8.1.7.01";
            bitField0_ = (bitField0_ & ~0x00000001);
            mC_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            v_ = "";
            bitField0_ = (bitField0_ & ~0x00000004);
            tS_ = "";
            bitField0_ = (bitField0_ & ~0x00000008);
            ls_ = "";
            bitField0_ = (bitField0_ & ~0x00000010);
            sTBID_ = "_";
            bitField0_ = (bitField0_ & ~0x00000020);
            os_ = "_";
            bitField0_ = (bitField0_ & ~0x00000040);
            hM_ = "_";
            bitField0_ = (bitField0_ & ~0x00000080);
            re_ = "_";
            bitField0_ = (bitField0_ & ~0x00000100);
            province_ = "";
            bitField0_ = (bitField0_ & ~0x00000200);
            hardware_ = "_";
            bitField0_ = (bitField0_ & ~0x00000400);
            p_ = "";
            bitField0_ = (bitField0_ & ~0x00000800);
            return this;
        }

        public Descriptors.Descriptor
        getDescriptorForType() {
            return Dvblivesdkpb.internal_static_cn_ixrerix_Base_descriptor;
        }

        public Base getDefaultInstanceForType() {
            return Base.getDefaultInstance();
        }

        /**
         * Throws if any required field is missing. Use buildPartial to get the message regardless.
         */
        public Base build() {
            Base result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Values are copied whether or not the field is set, so unset fields in the result still
         * carry their defaults; only the has-bits decide what is present. Strings and ByteStrings
         * are shared, not copied, which is sound because both are immutable.
         */
        public Base buildPartial() {
            Base result = new Base(this);
            // Builder and message use the same bit for each field, so the bits carry over one for
            // one.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                to_bitField0_ |= 0x00000001;
            }
            result.pV_ = pV_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                to_bitField0_ |= 0x00000002;
            }
            result.mC_ = mC_;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                to_bitField0_ |= 0x00000004;
            }
            result.v_ = v_;
            if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                to_bitField0_ |= 0x00000008;
            }
            result.tS_ = tS_;
            if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                to_bitField0_ |= 0x00000010;
            }
            result.ls_ = ls_;
            if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                to_bitField0_ |= 0x00000020;
            }
            result.sTBID_ = sTBID_;
            if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                to_bitField0_ |= 0x00000040;
            }
            result.os_ = os_;
            if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                to_bitField0_ |= 0x00000080;
            }
            result.hM_ = hM_;
            if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                to_bitField0_ |= 0x00000100;
            }
            result.re_ = re_;
            if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                to_bitField0_ |= 0x00000200;
            }
            result.province_ = province_;
            if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                to_bitField0_ |= 0x00000400;
            }
            result.hardware_ = hardware_;
            if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
                to_bitField0_ |= 0x00000800;
            }
            result.p_ = p_;
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
        }

        public Builder clone() {
            return super.clone();
        }

        /**
         * Reflective setters. They override only to return Builder for chaining.
         */
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.setField(field, value);
        }

        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return super.clearField(field);
        }

        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return super.clearOneof(oneof);
        }

        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return super.setRepeatedField(field, index, value);
        }

        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return super.addRepeatedField(field, value);
        }

        /**
         * Another Base takes the typed path below; any other message is merged reflectively by
         * descriptor.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof Base) {
                return mergeFrom((Base) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(Base other) {
            // Merging the default instance would change nothing, so it is skipped by identity.
            if (other == Base.getDefaultInstance()) return this;
            // Only fields set in other overwrite this builder. Fields unset there leave the
            // existing values and has-bits alone.
            if (other.hasPV()) {
                bitField0_ |= 0x00000001;
                pV_ = other.pV_;
                onChanged();
            }
            if (other.hasMC()) {
                bitField0_ |= 0x00000002;
                mC_ = other.mC_;
                onChanged();
            }
            if (other.hasV()) {
                bitField0_ |= 0x00000004;
                v_ = other.v_;
                onChanged();
            }
            if (other.hasTS()) {
                bitField0_ |= 0x00000008;
                tS_ = other.tS_;
                onChanged();
            }
            if (other.hasLs()) {
                bitField0_ |= 0x00000010;
                ls_ = other.ls_;
                onChanged();
            }
            if (other.hasSTBID()) {
                bitField0_ |= 0x00000020;
                sTBID_ = other.sTBID_;
                onChanged();
            }
            if (other.hasOs()) {
                bitField0_ |= 0x00000040;
                os_ = other.os_;
                onChanged();
            }
            if (other.hasHM()) {
                bitField0_ |= 0x00000080;
                hM_ = other.hM_;
                onChanged();
            }
            if (other.hasRe()) {
                bitField0_ |= 0x00000100;
                re_ = other.re_;
                onChanged();
            }
            if (other.hasProvince()) {
                bitField0_ |= 0x00000200;
                province_ = other.province_;
                onChanged();
            }
            if (other.hasHardware()) {
                bitField0_ |= 0x00000400;
                hardware_ = other.hardware_;
                onChanged();
            }
            if (other.hasP()) {
                bitField0_ |= 0x00000800;
                p_ = other.p_;
                onChanged();
            }
            // Unknown fields are merged into the existing set, not replaced.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        /**
         * Same required set as the message, but not cached, since the builder can still change.
         */
        public final boolean isInitialized() {
            if (!hasPV()) {
                return false;
            }
            if (!hasMC()) {
                return false;
            }
            if (!hasV()) {
                return false;
            }
            if (!hasTS()) {
                return false;
            }
            if (!hasLs()) {
                return false;
            }
            if (!hasProvince()) {
                return false;
            }
            if (!hasP()) {
                return false;
            }
            return true;
        }

        /**
         * On a parse failure, the fields read before the error are still merged into this builder.
         * The original IOException is then rethrown when one caused the failure.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            Base parsedMessage = null;
            try {
                // A partial parse lets a stream that lacks required fields still merge. build()
                // enforces them later.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // The exception may carry no partial message, in which case the null check in
                // finally skips the merge.
                parsedMessage = (Base) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Builder fields are plain, not volatile, and carry no cross-thread visibility guarantee.
         */
        private int bitField0_;

        /**
         * Same default as the message class. clear and clearPV restore this value.
         */
        private Object pV_ = "8.1.7.01";

        public boolean hasPV() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Same lazy decoding as the message getter. Valid UTF-8 is swapped in place; invalid bytes
         * are kept as they are.
         */
        public String getPV() {
            Object ref = pV_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    pV_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getPVBytes() {
            Object ref = pV_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                pV_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Null is rejected. The has-bit is set even when the value equals the default, so the
         * field will be written on serialization.
         */
        public Builder setPV(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            pV_ = value;
            onChanged();
            return this;
        }

        public Builder clearPV() {
            bitField0_ = (bitField0_ & ~0x00000001);
            pV_ = getDefaultInstance().getPV();
            onChanged();
            return this;
        }

        /**
         * Stores the bytes as given, without a UTF-8 check. getPV decodes them later, and writeTo
         * emits them unchanged.
         */
        public Builder setPVBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            pV_ = value;
            onChanged();
            return this;
        }

        private Object mC_ = "";

        public boolean hasMC() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public String getMC() {
            Object ref = mC_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    mC_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getMCBytes() {
            Object ref = mC_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                mC_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setMC(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            mC_ = value;
            onChanged();
            return this;
        }

        public Builder clearMC() {
            bitField0_ = (bitField0_ & ~0x00000002);
            mC_ = getDefaultInstance().getMC();
            onChanged();
            return this;
        }

        public Builder setMCBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            mC_ = value;
            onChanged();
            return this;
        }

        private Object v_ = "";

        public boolean hasV() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public String getV() {
            Object ref = v_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    v_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getVBytes() {
            Object ref = v_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                v_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setV(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            v_ = value;
            onChanged();
            return this;
        }

        public Builder clearV() {
            bitField0_ = (bitField0_ & ~0x00000004);
            v_ = getDefaultInstance().getV();
            onChanged();
            return this;
        }

        public Builder setVBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            v_ = value;
            onChanged();
            return this;
        }

        private Object tS_ = "";

        public boolean hasTS() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public String getTS() {
            Object ref = tS_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    tS_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getTSBytes() {
            Object ref = tS_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                tS_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setTS(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            tS_ = value;
            onChanged();
            return this;
        }

        public Builder clearTS() {
            bitField0_ = (bitField0_ & ~0x00000008);
            tS_ = getDefaultInstance().getTS();
            onChanged();
            return this;
        }

        public Builder setTSBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            tS_ = value;
            onChanged();
            return this;
        }

        private Object ls_ = "";

        public boolean hasLs() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        public String getLs() {
            Object ref = ls_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    ls_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getLsBytes() {
            Object ref = ls_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ls_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setLs(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            ls_ = value;
            onChanged();
            return this;
        }

        public Builder clearLs() {
            bitField0_ = (bitField0_ & ~0x00000010);
            ls_ = getDefaultInstance().getLs();
            onChanged();
            return this;
        }

        public Builder setLsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            ls_ = value;
            onChanged();
            return this;
        }

        /**
         * Fields 7, 8, 9, 10 and 12 default to "_" rather than the empty string, and their clear
         * methods restore "_".
         */
        private Object sTBID_ = "_";

        public boolean hasSTBID() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        public String getSTBID() {
            Object ref = sTBID_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sTBID_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getSTBIDBytes() {
            Object ref = sTBID_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                sTBID_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setSTBID(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000020;
            sTBID_ = value;
            onChanged();
            return this;
        }

        public Builder clearSTBID() {
            bitField0_ = (bitField0_ & ~0x00000020);
            sTBID_ = getDefaultInstance().getSTBID();
            onChanged();
            return this;
        }

        public Builder setSTBIDBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000020;
            sTBID_ = value;
            onChanged();
            return this;
        }

        private Object os_ = "_";

        public boolean hasOs() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        public String getOs() {
            Object ref = os_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    os_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getOsBytes() {
            Object ref = os_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                os_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setOs(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000040;
            os_ = value;
            onChanged();
            return this;
        }

        public Builder clearOs() {
            bitField0_ = (bitField0_ & ~0x00000040);
            os_ = getDefaultInstance().getOs();
            onChanged();
            return this;
        }

        public Builder setOsBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000040;
            os_ = value;
            onChanged();
            return this;
        }

        private Object hM_ = "_";

        public boolean hasHM() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        public String getHM() {
            Object ref = hM_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    hM_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getHMBytes() {
            Object ref = hM_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                hM_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setHM(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000080;
            hM_ = value;
            onChanged();
            return this;
        }

        public Builder clearHM() {
            bitField0_ = (bitField0_ & ~0x00000080);
            hM_ = getDefaultInstance().getHM();
            onChanged();
            return this;
        }

        public Builder setHMBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000080;
            hM_ = value;
            onChanged();
            return this;
        }

        private Object re_ = "_";

        public boolean hasRe() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        public String getRe() {
            Object ref = re_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    re_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getReBytes() {
            Object ref = re_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                re_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setRe(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000100;
            re_ = value;
            onChanged();
            return this;
        }

        public Builder clearRe() {
            bitField0_ = (bitField0_ & ~0x00000100);
            re_ = getDefaultInstance().getRe();
            onChanged();
            return this;
        }

        public Builder setReBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000100;
            re_ = value;
            onChanged();
            return this;
        }

        private Object province_ = "";

        public boolean hasProvince() {
            return ((bitField0_ & 0x00000200) == 0x00000200);
        }

        public String getProvince() {
            Object ref = province_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    province_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getProvinceBytes() {
            Object ref = province_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                province_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setProvince(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000200;
            province_ = value;
            onChanged();
            return this;
        }

        public Builder clearProvince() {
            bitField0_ = (bitField0_ & ~0x00000200);
            province_ = getDefaultInstance().getProvince();
            onChanged();
            return this;
        }

        public Builder setProvinceBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000200;
            province_ = value;
            onChanged();
            return this;
        }

        private Object hardware_ = "_";

        public boolean hasHardware() {
            return ((bitField0_ & 0x00000400) == 0x00000400);
        }

        public String getHardware() {
            Object ref = hardware_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    hardware_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getHardwareBytes() {
            Object ref = hardware_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                hardware_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setHardware(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000400;
            hardware_ = value;
            onChanged();
            return this;
        }

        public Builder clearHardware() {
            bitField0_ = (bitField0_ & ~0x00000400);
            hardware_ = getDefaultInstance().getHardware();
            onChanged();
            return this;
        }

        public Builder setHardwareBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000400;
            hardware_ = value;
            onChanged();
            return this;
        }

        private Object p_ = "";

        public boolean hasP() {
            return ((bitField0_ & 0x00000800) == 0x00000800);
        }

        public String getP() {
            Object ref = p_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    p_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }

        public ByteString
        getPBytes() {
            Object ref = p_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                p_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public Builder setP(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000800;
            p_ = value;
            onChanged();
            return this;
        }

        public Builder clearP() {
            bitField0_ = (bitField0_ & ~0x00000800);
            p_ = getDefaultInstance().getP();
            onChanged();
            return this;
        }

        public Builder setPBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000800;
            p_ = value;
            onChanged();
            return this;
        }

        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }


    }

    /**
     * Returned by getDefaultInstance. The clear methods read their defaults from it, and mergeFrom
     * and toBuilder test for it by identity.
     */
    private static final Base DEFAULT_INSTANCE;

    static {
        // Built once at class load with every has-bit clear. It is not initialized in the
        // required-field sense, since none of its required fields are set.
        DEFAULT_INSTANCE = new Base();
    }

    public static Base getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<Base> parser() {
        return PARSER;
    }

    @Override
    public Parser<Base> getParserForType() {
        return PARSER;
    }

    public Base getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
