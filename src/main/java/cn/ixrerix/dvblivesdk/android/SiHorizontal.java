/*
 * Holds one protocol buffer message of eleven fields, seven text and four int32, and converts it
 * to and from the wire format. Parsing goes through PARSER into the private stream constructor,
 * which fills fields and sets presence bits in bitField0_. writeTo, getSerializedSize, equals and
 * hashCode then look only at fields whose bit is set. Each text field holds either a String or a
 * ByteString, and the getters switch between the two lazily. Instances come from the nested
 * Builder, which keeps its own values and bits and hands them over in buildPartial; build also
 * demands that hmci, hmcn and region are present.
 */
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
 * Callers cannot change an instance, but it still mutates internally: getters swap String and
 * ByteString forms, and isInitialized, getSerializedSize and hashCode memoize their results on
 * first use.
 */
public final class SiHorizontal extends GeneratedMessageV3 implements SiHorizontalOrBuilder {

    private static final long serialVersionUID = 0;
    /**
     * Each FIELD_NUMBER constant equals the number used for that field in writeTo, in
     * getSerializedSize and in the tag cases of the parsing constructor; hashCode also mixes it
     * in.
     */
    public static final int HMCI_FIELD_NUMBER = 1;
    /**
     * Holds either a String (after setHmci or a decoding getter) or a ByteString (after parsing or
     * getHmciBytes). It is volatile so that a representation swapped by one thread's getter is
     * seen whole by other threads.
     */
    private volatile Object hmci_;
    public static final int HMCN_FIELD_NUMBER = 2;
    private volatile Object hmcn_;
    public static final int REGION_FIELD_NUMBER = 3;
    private volatile Object region_;
    public static final int UT_FIELD_NUMBER = 4;
    /**
     * Stays -99 when absent, so getUt alone cannot tell an unset value from an explicit -99; hasUt
     * is needed for that.
     */
    private int ut_;
    public static final int NEWUSER_FIELD_NUMBER = 5;
    private int newuser_;
    public static final int CACHEM_FIELD_NUMBER = 6;
    private int cachem_;
    public static final int CITYCODE_FIELD_NUMBER = 7;
    private volatile Object citycode_;
    public static final int PTYPE_FIELD_NUMBER = 8;
    private int ptype_;
    /**
     * No field number 9 is declared, so a tag carrying field 9 falls into the default branch of
     * the parser and is kept among the unknown fields.
     */
    public static final int DISTRICT_FIELD_NUMBER = 10;
    private volatile Object district_;
    public static final int USERID_FIELD_NUMBER = 11;
    private volatile Object userid_;
    public static final int GITVDC_FIELD_NUMBER = 12;
    private volatile Object gitvdc_;
    /**
     * Tri-state cache for isInitialized: -1 means not yet computed, 0 means false and 1 means
     * true.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Presence bits in declaration order, from 1 for hmci to 1024 for gitvdc. For example, 5
     * (binary 101) means hmci and region are present and everything else is absent.
     */
    private int bitField0_;
    /**
     * Has every presence bit clear and every field at its default. toBuilder and Builder.mergeFrom
     * compare against it by identity to skip work.
     */
    private static final SiHorizontal DEFAULT_INSTANCE;
    /**
     * parser() and getParserForType return this same object.
     */
    @Deprecated
    public static final Parser<SiHorizontal> PARSER;

    /**
     * Runs no field initialisation, so fields start as null or 0 until buildPartial assigns them
     * right after this call. It is therefore only meaningful inside buildPartial.
     */
    private SiHorizontal(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }
    /**
     * These defaults are what getters return for absent fields. Text fields differ: hmci, hmcn and
     * region default to an empty string, the other four to "_", and every int field defaults to
     * -99.
     */
    private SiHorizontal() {
        hmci_ = "";
        hmcn_ = "";
        region_ = "";
        ut_ = -99;
        newuser_ = -99;
        cachem_ = -99;
        citycode_ = "_";
        ptype_ = -99;
        district_ = "_";
        userid_ = "_";
        gitvdc_ = "_";
    }

    /**
     * Returns the unknown tags kept while parsing or taken over from a builder, which writeTo
     * emits again after the known fields.
     */
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    /**
     * Reads tag and value pairs until end of input and fills fields one at a time. Every field
     * starts from the no-arg defaults, so a field absent from the input keeps its default and its
     * presence bit stays clear.
     */
    private SiHorizontal(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {

        // Must run first: it installs the defaults that fields absent from the input keep.
        this();
        // A null registry is rejected before any byte is read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Unrecognised tags are gathered here and attached in the finally block, on success and on
        // failure alike.
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A protobuf tag is (fieldNumber << 3) | wireType, and readTag returns 0 at the
                // end of input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // 10 = (1 << 3) | 2 means field 1 (hmci) with a length-delimited value. If the
                    // field occurs twice, the later value overwrites the earlier one.
                    case 10: {
                        // Bytes are stored without a UTF-8 check; decoding is put off until
                        // getHmci is called.
                        ByteString bs = input.readBytes();
                        bitField0_ |= 1;
                        hmci_ = bs;
                        break;
                    }
                    // 18 = (2 << 3) | 2 means field 2 (hmcn), length-delimited.
                    case 18: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 2;
                        hmcn_ = bs;
                        break;
                    }
                    // 26 = (3 << 3) | 2 means field 3 (region), length-delimited.
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 4;
                        region_ = bs;
                        break;
                    }
                    // 32 = (4 << 3) | 0 means field 4 (ut) as a varint. 40 and 48 below decode the
                    // same way for fields 5 and 6.
                    case 32: {
                        bitField0_ |= 8;
                        ut_ = input.readInt32();
                        break;
                    }
                    case 40: {
                        bitField0_ |= 16;
                        newuser_ = input.readInt32();
                        break;
                    }
                    case 48: {
                        bitField0_ |= 32;
                        cachem_ = input.readInt32();
                        break;
                    }
                    // 58 = (7 << 3) | 2 means field 7 (citycode), length-delimited.
                    case 58: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 64;
                        citycode_ = bs;
                        break;
                    }
                    // 64 = (8 << 3) | 0 means field 8 (ptype) as a varint.
                    case 64: {
                        bitField0_ |= 128;
                        ptype_ = input.readInt32();
                        break;
                    }
                    // 82 = (10 << 3) | 2 means field 10 (district), length-delimited. 90 and 98
                    // below are fields 11 and 12 in the same way.
                    case 82: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 256;
                        district_ = bs;
                        break;
                    }
                    case 90: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 512;
                        userid_ = bs;
                        break;
                    }
                    case 98: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 1024;
                        gitvdc_ = bs;
                        break;
                    }
                    // Any other tag lands here, including a known field number sent with an
                    // unexpected wire type, such as tag 8 for field 1 as a varint. When
                    // parseUnknownField returns false, an end-group tag was read and parsing
                    // stops.
                    default: {
                        if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this half-filled object, so a caller such as Builder.mergeFrom can still
            // recover the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped, so callers only have to handle
            // InvalidProtocolBufferException, which still carries the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs even after an exception, so a partial message also carries the unknown fields
            // collected so far.
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
        }
    }
    /**
     * The message descriptor, held statically in Dvblivesdkpb; reflection and hashCode use it.
     */
    public static final Descriptors.Descriptor getDescriptor() {
        return Dvblivesdkpb.internal_static_cn_ixrerix_SiHorizontal_descriptor;
    }
    /**
     * Binds the reflective accessor table to this class and its Builder on first use; later calls
     * reuse the binding.
     */
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return Dvblivesdkpb.internal_static_cn_ixrerix_SiHorizontal_fieldAccessorTable
                .ensureFieldAccessorsInitialized(SiHorizontal.class, Builder.class);
    }

    /**
     * Presence follows only bit 1, not the value: a parsed empty string still counts as present.
     */
    public boolean hasHmci() {
        return (bitField0_ & 1) == 1;
    }

    /**
     * Hands back a cached String directly. Otherwise it decodes the stored bytes as UTF-8, which
     * is the form left by parsing or by getHmciBytes.
     */
    public String getHmci() {
        Object ref = hmci_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            // The String is cached only for valid UTF-8. Invalid bytes stay stored as a
            // ByteString, so writeTo emits the original bytes, and each later call decodes them
            // again.
            if (bs.isValidUtf8()) {
                hmci_ = s;
            }
            return s;
        }
    }

    /**
     * The reverse conversion: a String is encoded once and the ByteString replaces it, so a later
     * getHmci has to decode again.
     */
    public ByteString getHmciBytes() {
        Object ref = hmci_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            hmci_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasHmcn() {
        // Bit 2 marks hmcn as present.
        return (bitField0_ & 2) == 2;
    }

    /**
     * Same lazy String and ByteString swap as getHmci, applied to hmcn_.
     */
    public String getHmcn() {
        Object ref = hmcn_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                hmcn_ = s;
            }
            return s;
        }
    }

    /**
     * Encodes and caches hmcn_ as bytes, replacing any cached String.
     */
    public ByteString getHmcnBytes() {
        Object ref = hmcn_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            hmcn_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasRegion() {
        // Bit 4 marks region as present; isInitialized also requires it.
        return (bitField0_ & 4) == 4;
    }

    /**
     * Decodes region_ lazily and caches the String only for valid UTF-8.
     */
    public String getRegion() {
        Object ref = region_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                region_ = s;
            }
            return s;
        }
    }

    /**
     * Converts region_ to bytes and keeps the bytes form.
     */
    public ByteString getRegionBytes() {
        Object ref = region_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            region_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasUt() {
        // Bit 8 marks ut as present.
        return (bitField0_ & 8) == 8;
    }

    /**
     * Returns -99 when ut is absent.
     */
    public int getUt() {
        return ut_;
    }

    public boolean hasNewuser() {
        return (bitField0_ & 16) == 16;
    }

    /**
     * Returns -99 when newuser (bit 16) is absent.
     */
    public int getNewuser() {
        return newuser_;
    }

    public boolean hasCachem() {
        return (bitField0_ & 32) == 32;
    }

    /**
     * Returns -99 when cachem (bit 32) is absent.
     */
    public int getCachem() {
        return cachem_;
    }

    public boolean hasCitycode() {
        // Bit 64 marks citycode as present.
        return (bitField0_ & 64) == 64;
    }

    /**
     * Returns "_" when citycode was never set, because the no-arg constructor stores that default.
     */
    public String getCitycode() {
        Object ref = citycode_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                citycode_ = s;
            }
            return s;
        }
    }

    /**
     * Turns citycode_ into cached bytes on first call, which is also the form writeTo encodes
     * cheapest.
     */
    public ByteString getCitycodeBytes() {
        Object ref = citycode_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            citycode_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasPtype() {
        // Bit 128 marks ptype as present.
        return (bitField0_ & 128) == 128;
    }

    /**
     * Returns -99 when ptype is absent.
     */
    public int getPtype() {
        return ptype_;
    }

    public boolean hasDistrict() {
        return (bitField0_ & 256) == 256;
    }

    /**
     * Decodes district_ (bit 256) lazily and returns "_" when it is absent.
     */
    public String getDistrict() {
        Object ref = district_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                district_ = s;
            }
            return s;
        }
    }

    /**
     * Caches district_ as bytes after the first call.
     */
    public ByteString getDistrictBytes() {
        Object ref = district_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            district_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasUserid() {
        return (bitField0_ & 512) == 512;
    }

    /**
     * Decodes userid_ (bit 512) lazily and returns "_" when it is absent.
     */
    public String getUserid() {
        Object ref = userid_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                userid_ = s;
            }
            return s;
        }
    }

    /**
     * Caches userid_ as bytes after the first call.
     */
    public ByteString getUseridBytes() {
        Object ref = userid_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            userid_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public boolean hasGitvdc() {
        // Bit 1024 is the highest presence bit in use.
        return (bitField0_ & 1024) == 1024;
    }

    /**
     * Decodes gitvdc_ lazily and returns "_" when it is absent.
     */
    public String getGitvdc() {
        Object ref = gitvdc_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                gitvdc_ = s;
            }
            return s;
        }
    }

    /**
     * Caches gitvdc_ as bytes after the first call.
     */
    public ByteString getGitvdcBytes() {
        Object ref = gitvdc_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8((String) ref);
            gitvdc_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * True only when hmci, hmcn and region are all present. The first answer is stored in
     * memoizedIsInitialized and returned on every later call.
     */
    public final boolean isInitialized() {
        // Safe to memoize because the message cannot change after construction.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // Checks run in field order and stop at the first missing field. With bitField0_ = 5, hmci
        // passes and hmcn fails, so 0 is cached and false returned.
        if (!hasHmci()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasHmcn()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasRegion()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes present fields in ascending field number, then the unknown fields. An absent field
     * writes nothing, even when it holds its default value.
     */
    public void writeTo(CodedOutputStream output) throws IOException {

        if (((bitField0_ & 1) == 1)) {
            // writeString accepts either form held in the field, so no conversion is forced here.
            GeneratedMessageV3.writeString(output, 1, hmci_);
        }
        if (((bitField0_ & 2) == 2)) {
            GeneratedMessageV3.writeString(output, 2, hmcn_);
        }
        if (((bitField0_ & 4) == 4)) {
            GeneratedMessageV3.writeString(output, 3, region_);
        }
        if (((bitField0_ & 8) == 8)) {
            // int32 values go out as varints, so a negative value such as -99 takes ten bytes
            // after its tag.
            output.writeInt32(4, ut_);
        }
        if (((bitField0_ & 16) == 16)) {
            output.writeInt32(5, newuser_);
        }
        if (((bitField0_ & 32) == 32)) {
            output.writeInt32(6, cachem_);
        }
        if (((bitField0_ & 64) == 64)) {
            GeneratedMessageV3.writeString(output, 7, citycode_);
        }
        if (((bitField0_ & 128) == 128)) {
            output.writeInt32(8, ptype_);
        }
        if (((bitField0_ & 256) == 256)) {
            GeneratedMessageV3.writeString(output, 10, district_);
        }
        if (((bitField0_ & 512) == 512)) {
            GeneratedMessageV3.writeString(output, 11, userid_);
        }
        if (((bitField0_ & 1024) == 1024)) {
            GeneratedMessageV3.writeString(output, 12, gitvdc_);
        }
        // Unknown fields always follow the known ones, so their order can differ from the parsed
        // input.
        unknownFields.writeTo(output);
    }

    /**
     * Size is computed once and cached in memoizedSize, where -1 means not yet computed. It has to
     * match exactly what writeTo produces.
     */
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField0_ & 1) == 1)) {
            // Tag, length prefix and bytes: a present hmci of "_" costs 1 + 1 + 1 = 3 bytes.
            size += GeneratedMessageV3.computeStringSize(1, hmci_);
        }
        if (((bitField0_ & 2) == 2)) {
            size += GeneratedMessageV3.computeStringSize(2, hmcn_);
        }
        if (((bitField0_ & 4) == 4)) {
            size += GeneratedMessageV3.computeStringSize(3, region_);
        }
        // Field 4 costs a one-byte tag plus the varint: 1 + 1 = 2 bytes for ut = 5, but 1 + 10 =
        // 11 bytes for ut = -99.
        if (((bitField0_ & 8) == 8)) {
            size += CodedOutputStream
                    .computeInt32Size(4, ut_);
        }
        if (((bitField0_ & 16) == 16)) {
            size += CodedOutputStream
                    .computeInt32Size(5, newuser_);
        }
        if (((bitField0_ & 32) == 32)) {
            size += CodedOutputStream
                    .computeInt32Size(6, cachem_);
        }
        if (((bitField0_ & 64) == 64)) {
            size += GeneratedMessageV3.computeStringSize(7, citycode_);
        }
        if (((bitField0_ & 128) == 128)) {
            size += CodedOutputStream
                    .computeInt32Size(8, ptype_);
        }
        if (((bitField0_ & 256) == 256)) {
            size += GeneratedMessageV3.computeStringSize(10, district_);
        }
        if (((bitField0_ & 512) == 512)) {
            size += GeneratedMessageV3.computeStringSize(11, userid_);
        }
        if (((bitField0_ & 1024) == 1024)) {
            size += GeneratedMessageV3.computeStringSize(12, gitvdc_);
        }
        // Unknown fields are included so the cached size covers everything writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    /**
     * Messages are equal when every field has the same presence and each present field has the
     * same value, with the unknown fields equal too. Absent fields are compared by presence only,
     * never by value.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SiHorizontal)) {
            // For objects of any other type the result comes from the superclass.
            return super.equals(obj);
        }
        SiHorizontal other = (SiHorizontal) obj;

        boolean result = true;
        result = result && (hasHmci() == other.hasHmci());
        if (hasHmci()) {
            // Text is compared in decoded form; as a side effect the getters may cache Strings in
            // both objects.
            result = result && getHmci()
                    .equals(other.getHmci());
        }
        result = result && (hasHmcn() == other.hasHmcn());
        if (hasHmcn()) {
            result = result && getHmcn()
                    .equals(other.getHmcn());
        }
        result = result && (hasRegion() == other.hasRegion());
        if (hasRegion()) {
            result = result && getRegion()
                    .equals(other.getRegion());
        }
        result = result && (hasUt() == other.hasUt());
        if (hasUt()) {
            result = result && (getUt()
                    == other.getUt());
        }
        result = result && (hasNewuser() == other.hasNewuser());
        if (hasNewuser()) {
            result = result && (getNewuser()
                    == other.getNewuser());
        }
        result = result && (hasCachem() == other.hasCachem());
        if (hasCachem()) {
            result = result && (getCachem()
                    == other.getCachem());
        }
        result = result && (hasCitycode() == other.hasCitycode());
        if (hasCitycode()) {
            result = result && getCitycode()
                    .equals(other.getCitycode());
        }
        result = result && (hasPtype() == other.hasPtype());
        if (hasPtype()) {
            result = result && (getPtype()
                    == other.getPtype());
        }
        result = result && (hasDistrict() == other.hasDistrict());
        if (hasDistrict()) {
            result = result && getDistrict()
                    .equals(other.getDistrict());
        }
        result = result && (hasUserid() == other.hasUserid());
        if (hasUserid()) {
            result = result && getUserid()
                    .equals(other.getUserid());
        }
        result = result && (hasGitvdc() == other.hasGitvdc());
        if (hasGitvdc()) {
            result = result && getGitvdc()
                    .equals(other.getGitvdc());
        }
        // Two messages whose known fields match still differ if they carry different unknown
        // fields.
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    /**
     * The hash is cached in memoizedHashCode, where 0 means not yet computed, so a hash that
     * happens to come out as 0 is recomputed on every call.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // The descriptor is mixed in first, so messages of other types with the same field values
        // tend to hash differently.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasHmci()) {
            // Mixing in the field number keeps equal values in different fields from contributing
            // the same amount.
            hash = (37 * hash) + HMCI_FIELD_NUMBER;
            hash = (53 * hash) + getHmci().hashCode();
        }
        if (hasHmcn()) {
            hash = (37 * hash) + HMCN_FIELD_NUMBER;
            hash = (53 * hash) + getHmcn().hashCode();
        }
        if (hasRegion()) {
            hash = (37 * hash) + REGION_FIELD_NUMBER;
            hash = (53 * hash) + getRegion().hashCode();
        }
        if (hasUt()) {
            hash = (37 * hash) + UT_FIELD_NUMBER;
            // An int field adds its value directly, so ut = 3 adds 53 * hash + 3 after the
            // field-number step.
            hash = (53 * hash) + getUt();
        }
        if (hasNewuser()) {
            hash = (37 * hash) + NEWUSER_FIELD_NUMBER;
            hash = (53 * hash) + getNewuser();
        }
        if (hasCachem()) {
            hash = (37 * hash) + CACHEM_FIELD_NUMBER;
            hash = (53 * hash) + getCachem();
        }
        if (hasCitycode()) {
            hash = (37 * hash) + CITYCODE_FIELD_NUMBER;
            hash = (53 * hash) + getCitycode().hashCode();
        }
        if (hasPtype()) {
            hash = (37 * hash) + PTYPE_FIELD_NUMBER;
            hash = (53 * hash) + getPtype();
        }
        if (hasDistrict()) {
            hash = (37 * hash) + DISTRICT_FIELD_NUMBER;
            hash = (53 * hash) + getDistrict().hashCode();
        }
        if (hasUserid()) {
            hash = (37 * hash) + USERID_FIELD_NUMBER;
            hash = (53 * hash) + getUserid().hashCode();
        }
        if (hasGitvdc()) {
            hash = (37 * hash) + GITVDC_FIELD_NUMBER;
            hash = (53 * hash) + getGitvdc().hashCode();
        }
        // Unknown fields count, which keeps the hash consistent with equals.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Unlike parsePartialFrom, PARSER.parseFrom rejects a message that lacks hmci, hmcn or region
     * with InvalidProtocolBufferException.
     */
    public static SiHorizontal parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SiHorizontal parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // The registry overloads pass it down to the parsing constructor, which throws on null.
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SiHorizontal parseFrom(ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SiHorizontal parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static SiHorizontal parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static SiHorizontal parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Stream overloads report underlying read failures as IOException rather than wrapping them.
     */
    public static SiHorizontal parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static SiHorizontal parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then exactly that many bytes, so several messages can
     * follow each other on one stream.
     */
    public static SiHorizontal parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static SiHorizontal parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The CodedInputStream overloads read from the stream's current position.
     */
    public static SiHorizontal parseFrom(CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }
    public static SiHorizontal parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public Builder newBuilderForType() {
        return newBuilder();
    }
    /**
     * Starts from the default instance, which makes a Builder holding only default values and no
     * presence bits.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }
    /**
     * Copies only the prototype's present fields and its unknown fields into a fresh builder.
     */
    public static Builder newBuilder(SiHorizontal prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    /**
     * The default instance has nothing to copy, so merging is skipped for it.
     */
    public Builder toBuilder() {
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    /**
     * A builder with a parent reports its changes through onChanged to that parent builder.
     */
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    public static SiHorizontal getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<SiHorizontal> parser() {
        return PARSER;
    }

    public Parser<SiHorizontal> getParserForType() {
        return PARSER;
    }

    public SiHorizontal getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

    static {
        DEFAULT_INSTANCE = new SiHorizontal();
        // parsePartialFrom does not check initialization, so messages missing hmci, hmcn or region
        // can still be parsed partially.
        PARSER = new AbstractParser<SiHorizontal>() {
            @Override
            public SiHorizontal parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SiHorizontal(input, extensionRegistry);
            }
        };
    }

    /**
     * A mutable counterpart of the message, with its own presence bits and values. Fields stay in
     * it until buildPartial copies them into a new message.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements SiHorizontalOrBuilder {
        private int bitField0_;
        /**
         * These initial values mirror the message's no-arg constructor, so a fresh builder and the
         * default instance report the same values.
         */
        private Object hmci_ = "";
        private Object hmcn_ = "";
        private Object region_ = "";
        private int ut_ = -99;
        private int newuser_ = -99;
        private int cachem_ = -99;
        private Object citycode_ = "_";
        private int ptype_ = -99;
        private Object district_ = "_";
        private Object userid_ = "_";
        private Object gitvdc_ = "_";

        public static final Descriptors.Descriptor getDescriptor() {
            return Dvblivesdkpb.internal_static_cn_ixrerix_SiHorizontal_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return Dvblivesdkpb.internal_static_cn_ixrerix_SiHorizontal_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(SiHorizontal.class, Builder.class);
        }
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }
        /**
         * Its body is empty, so both constructors do nothing beyond what the superclass does.
         */
        private void maybeForceBuilderInitialization() {
            if (SiHorizontal.alwaysUseFieldBuilders) {
            }
        }
        /**
         * Sets every value back to its default and clears every presence bit; super.clear also
         * drops the unknown fields.
         */
        public Builder clear() {
            super.clear();
            hmci_ = "";
            bitField0_ = (bitField0_ & ~1);
            hmcn_ = "";
            bitField0_ = (bitField0_ & ~2);
            region_ = "";
            bitField0_ = (bitField0_ & ~4);
            ut_ = -99;
            bitField0_ = (bitField0_ & ~8);
            newuser_ = -99;
            bitField0_ = (bitField0_ & ~16);
            cachem_ = -99;
            bitField0_ = (bitField0_ & ~32);
            citycode_ = "_";
            bitField0_ = (bitField0_ & ~64);
            ptype_ = -99;
            bitField0_ = (bitField0_ & ~128);
            district_ = "_";
            bitField0_ = (bitField0_ & ~256);
            userid_ = "_";
            bitField0_ = (bitField0_ & ~512);
            gitvdc_ = "_";
            bitField0_ = (bitField0_ & ~1024);
            return this;
        }

        public Descriptors.Descriptor
        getDescriptorForType() {
            return Dvblivesdkpb.internal_static_cn_ixrerix_SiHorizontal_descriptor;
        }

        public SiHorizontal getDefaultInstanceForType() {
            return SiHorizontal.getDefaultInstance();
        }

        /**
         * Throws when hmci, hmcn or region is missing; buildPartial does not check.
         */
        public SiHorizontal build() {
            SiHorizontal result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies all eleven values whatever their bits say, but carries over only the bits that
         * are set. An unset field therefore arrives with its current builder value, which is the
         * default unless a clear or set touched it.
         */
        public SiHorizontal buildPartial() {
            SiHorizontal result = new SiHorizontal(this);
            // The copying works on a snapshot of the bits: with bits 1 and 8 set, to_bitField0_
            // ends at 9, and only hmci and ut count as present in the result.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 1) == 1)) {
                to_bitField0_ |= 1;
            }
            // The String or ByteString object is shared with the result, not converted.
            result.hmci_ = hmci_;
            if (((from_bitField0_ & 2) == 2)) {
                to_bitField0_ |= 2;
            }
            result.hmcn_ = hmcn_;
            if (((from_bitField0_ & 4) == 4)) {
                to_bitField0_ |= 4;
            }
            result.region_ = region_;
            if (((from_bitField0_ & 8) == 8)) {
                to_bitField0_ |= 8;
            }
            result.ut_ = ut_;
            if (((from_bitField0_ & 16) == 16)) {
                to_bitField0_ |= 16;
            }
            result.newuser_ = newuser_;
            if (((from_bitField0_ & 32) == 32)) {
                to_bitField0_ |= 32;
            }
            result.cachem_ = cachem_;
            if (((from_bitField0_ & 64) == 64)) {
                to_bitField0_ |= 64;
            }
            result.citycode_ = citycode_;
            if (((from_bitField0_ & 128) == 128)) {
                to_bitField0_ |= 128;
            }
            result.ptype_ = ptype_;
            if (((from_bitField0_ & 256) == 256)) {
                to_bitField0_ |= 256;
            }
            result.district_ = district_;
            if (((from_bitField0_ & 512) == 512)) {
                to_bitField0_ |= 512;
            }
            result.userid_ = userid_;
            if (((from_bitField0_ & 1024) == 1024)) {
                to_bitField0_ |= 1024;
            }
            result.gitvdc_ = gitvdc_;
            result.bitField0_ = to_bitField0_;
            // Notifies the superclass that a message was built from this builder.
            onBuilt();
            return result;
        }

        /**
         * These overrides only narrow the return type to Builder and pass the call to the
         * superclass.
         */
        public Builder clone() {
            return super.clone();
        }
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
         * A SiHorizontal uses the typed merge below; any other Message goes through the
         * superclass's reflective merge.
         */
        public Builder mergeFrom(Message other) {
            if (other instanceof SiHorizontal) {
                return mergeFrom((SiHorizontal)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Present fields in other overwrite this builder's values and set the matching bits;
         * absent fields leave this builder as it was. Merging the default instance returns at
         * once, since it has nothing present.
         */
        public Builder mergeFrom(SiHorizontal other) {
            if (other == SiHorizontal.getDefaultInstance()) {
                return this;
            }
            if (other.hasHmci()) {
                bitField0_ |= 1;
                // The raw stored object is copied, so no UTF-8 decoding or encoding happens during
                // a merge.
                hmci_ = other.hmci_;
                onChanged();
            }
            if (other.hasHmcn()) {
                bitField0_ |= 2;
                hmcn_ = other.hmcn_;
                onChanged();
            }
            if (other.hasRegion()) {
                bitField0_ |= 4;
                region_ = other.region_;
                onChanged();
            }
            if (other.hasUt()) {
                // Int fields go through their setters, which set the bit and call onChanged
                // themselves.
                setUt(other.getUt());
            }
            if (other.hasNewuser()) {
                setNewuser(other.getNewuser());
            }
            if (other.hasCachem()) {
                setCachem(other.getCachem());
            }
            if (other.hasCitycode()) {
                bitField0_ |= 64;
                citycode_ = other.citycode_;
                onChanged();
            }
            if (other.hasPtype()) {
                setPtype(other.getPtype());
            }
            if (other.hasDistrict()) {
                bitField0_ |= 256;
                district_ = other.district_;
                onChanged();
            }
            if (other.hasUserid()) {
                bitField0_ |= 512;
                userid_ = other.userid_;
                onChanged();
            }
            if (other.hasGitvdc()) {
                bitField0_ |= 1024;
                gitvdc_ = other.gitvdc_;
                onChanged();
            }
            // Unknown fields are combined with the builder's own rather than replacing them.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        /**
         * Not memoized, because the builder can still change; the same three fields are checked on
         * every call.
         */
        public final boolean isInitialized() {
            if (!hasHmci()) {
                return false;
            }
            if (!hasHmcn()) {
                return false;
            }
            if (!hasRegion()) {
                return false;
            }
            return true;
        }

        /**
         * Parses the input into a temporary message and merges it into this builder.
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            SiHorizontal parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error the fields read before the failure are still picked up from the
                // unfinished message.
                parsedMessage = (SiHorizontal) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when the parse error wrapped one, and
                // otherwise the parse error itself.
                throw e.unwrapIOException();
            } finally {
                // Runs on both paths, so partial data is merged even when an exception follows.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        public boolean hasHmci() {
            return (bitField0_ & 1) == 1;
        }

        /**
         * Performs the same lazy decoding as the message getter, but on a plain field, because a
         * builder is used by one thread at a time.
         */
        public String getHmci() {
            Object ref = hmci_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    hmci_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getHmciBytes() {
            Object ref = hmci_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                hmci_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * null is rejected; an empty string is accepted and marks hmci as present.
         */
        public Builder setHmci(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 1;
            hmci_ = value;
            onChanged();
            return this;
        }
        /**
         * Clears the bit and restores the default instance's value, which is an empty string here.
         */
        public Builder clearHmci() {
            bitField0_ = (bitField0_ & ~1);
            hmci_ = getDefaultInstance().getHmci();
            onChanged();
            return this;
        }
        /**
         * Stores the bytes without checking that they are valid UTF-8; getHmci decodes them later.
         */
        public Builder setHmciBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 1;
            hmci_ = value;
            onChanged();
            return this;
        }
        public boolean hasHmcn() {
            return (bitField0_ & 2) == 2;
        }

        public String getHmcn() {
            Object ref = hmcn_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    hmcn_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getHmcnBytes() {
            Object ref = hmcn_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                hmcn_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * Sets hmcn and its bit 2, rejecting null.
         */
        public Builder setHmcn(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 2;
            hmcn_ = value;
            onChanged();
            return this;
        }
        /**
         * Restores hmcn to the default instance's value and clears bit 2.
         */
        public Builder clearHmcn() {
            bitField0_ = (bitField0_ & ~2);
            hmcn_ = getDefaultInstance().getHmcn();
            onChanged();
            return this;
        }
        /**
         * Stores hmcn as raw bytes, unchecked.
         */
        public Builder setHmcnBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 2;
            hmcn_ = value;
            onChanged();
            return this;
        }
        public boolean hasRegion() {
            return (bitField0_ & 4) == 4;
        }

        public String getRegion() {
            Object ref = region_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    region_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getRegionBytes() {
            Object ref = region_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                region_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * Sets region, one of the three fields build requires.
         */
        public Builder setRegion(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 4;
            region_ = value;
            onChanged();
            return this;
        }
        /**
         * After this call build throws until region is set again.
         */
        public Builder clearRegion() {
            bitField0_ = (bitField0_ & ~4);
            region_ = getDefaultInstance().getRegion();
            onChanged();
            return this;
        }
        public Builder setRegionBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 4;
            region_ = value;
            onChanged();
            return this;
        }
        public boolean hasUt() {
            return (bitField0_ & 8) == 8;
        }

        public int getUt() {
            return ut_;
        }
        /**
         * Any int marks ut as present, -99 included, so hasUt becomes true even though the value
         * equals the default.
         */
        public Builder setUt(int value) {
            bitField0_ |= 8;
            ut_ = value;
            onChanged();
            return this;
        }
        /**
         * Resets ut to -99 and clears bit 8.
         */
        public Builder clearUt() {
            bitField0_ = (bitField0_ & ~8);
            ut_ = -99;
            onChanged();
            return this;
        }
        public boolean hasNewuser() {
            return (bitField0_ & 16) == 16;
        }

        public int getNewuser() {
            return newuser_;
        }
        /**
         * Sets newuser and bit 16; mergeFrom also calls this.
         */
        public Builder setNewuser(int value) {
            bitField0_ |= 16;
            newuser_ = value;
            onChanged();
            return this;
        }
        public Builder clearNewuser() {
            bitField0_ = (bitField0_ & ~16);
            newuser_ = -99;
            onChanged();
            return this;
        }
        public boolean hasCachem() {
            return (bitField0_ & 32) == 32;
        }

        public int getCachem() {
            return cachem_;
        }
        /**
         * Sets cachem and bit 32; mergeFrom also calls this.
         */
        public Builder setCachem(int value) {
            bitField0_ |= 32;
            cachem_ = value;
            onChanged();
            return this;
        }
        public Builder clearCachem() {
            bitField0_ = (bitField0_ & ~32);
            cachem_ = -99;
            onChanged();
            return this;
        }
        public boolean hasCitycode() {
            return (bitField0_ & 64) == 64;
        }

        public String getCitycode() {
            Object ref = citycode_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    citycode_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getCitycodeBytes() {
            Object ref = citycode_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                citycode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * Sets citycode and bit 64, rejecting null.
         */
        public Builder setCitycode(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 64;
            citycode_ = value;
            onChanged();
            return this;
        }
        /**
         * Restores "_", the default instance's value, and clears bit 64.
         */
        public Builder clearCitycode() {
            bitField0_ = (bitField0_ & ~64);
            citycode_ = getDefaultInstance().getCitycode();
            onChanged();
            return this;
        }
        public Builder setCitycodeBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 64;
            citycode_ = value;
            onChanged();
            return this;
        }
        public boolean hasPtype() {
            return (bitField0_ & 128) == 128;
        }

        public int getPtype() {
            return ptype_;
        }
        /**
         * Sets ptype and bit 128; mergeFrom also calls this.
         */
        public Builder setPtype(int value) {
            bitField0_ |= 128;
            ptype_ = value;
            onChanged();
            return this;
        }
        /**
         * Resets ptype to -99 and clears bit 128.
         */
        public Builder clearPtype() {
            bitField0_ = (bitField0_ & ~128);
            ptype_ = -99;
            onChanged();
            return this;
        }
        public boolean hasDistrict() {
            return (bitField0_ & 256) == 256;
        }

        public String getDistrict() {
            Object ref = district_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    district_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getDistrictBytes() {
            Object ref = district_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                district_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * Sets district and bit 256, rejecting null.
         */
        public Builder setDistrict(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 256;
            district_ = value;
            onChanged();
            return this;
        }
        /**
         * Restores district to "_" and clears bit 256.
         */
        public Builder clearDistrict() {
            bitField0_ = (bitField0_ & ~256);
            district_ = getDefaultInstance().getDistrict();
            onChanged();
            return this;
        }
        public Builder setDistrictBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 256;
            district_ = value;
            onChanged();
            return this;
        }
        public boolean hasUserid() {
            return (bitField0_ & 512) == 512;
        }

        public String getUserid() {
            Object ref = userid_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    userid_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getUseridBytes() {
            Object ref = userid_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                userid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * Sets userid and bit 512, rejecting null.
         */
        public Builder setUserid(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 512;
            userid_ = value;
            onChanged();
            return this;
        }
        /**
         * Restores userid to "_" and clears bit 512.
         */
        public Builder clearUserid() {
            bitField0_ = (bitField0_ & ~512);
            userid_ = getDefaultInstance().getUserid();
            onChanged();
            return this;
        }
        public Builder setUseridBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 512;
            userid_ = value;
            onChanged();
            return this;
        }
        public boolean hasGitvdc() {
            return (bitField0_ & 1024) == 1024;
        }

        public String getGitvdc() {
            Object ref = gitvdc_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {  
                    gitvdc_ = s;
                }
                return s;
            } else {
                return (String) ref;
            }
        }
        public ByteString getGitvdcBytes() {
            Object ref = gitvdc_;
            if (ref instanceof String) {
                ByteString b = 
                        ByteString.copyFromUtf8((String) ref);
                gitvdc_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * Sets gitvdc and bit 1024, rejecting null.
         */
        public Builder setGitvdc(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 1024;
            gitvdc_ = value;
            onChanged();
            return this;
        }
        /**
         * Restores gitvdc to "_" and clears bit 1024.
         */
        public Builder clearGitvdc() {
            bitField0_ = (bitField0_ & ~1024);
            gitvdc_ = getDefaultInstance().getGitvdc();
            onChanged();
            return this;
        }
        /**
         * Stores gitvdc as raw bytes without a UTF-8 check.
         */
        public Builder setGitvdcBytes(
               ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 1024;
            gitvdc_ = value;
            onChanged();
            return this;
        }
        /**
         * Replaces all unknown fields at once, whereas the next method merges them.
         */
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.setUnknownFields(unknownFields);
        }

        /**
         * Combines the given unknown fields with those already held; typed mergeFrom uses this.
         */
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            return super.mergeUnknownFields(unknownFields);
        }

    }

}
