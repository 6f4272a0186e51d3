/*
 * Builds the protobuf file descriptor at class load from a serialized descriptor held in string
 * literals, then takes the six message descriptors out of it by position and pairs each with a
 * field accessor table. The static block runs in a fixed order: the data is parsed, the assigner
 * callback stores the built root in descriptor, and only then can getDescriptor() feed the
 * per-message lookups. Java finishes static initialization before any static member is used from
 * outside, so all descriptors and tables are set before callers can read them.
 */
package cn.ixrerix.dvblivesdk.android;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;

/**
 * Holds the file descriptor for the cn.ixrerix messages, plus one descriptor and one accessor table
 * per message. All of them are filled once, in the static block below.
 */
public final class Dvblivesdkpb {
    /**
     * Private and empty, so the class cannot be instantiated; everything it holds is static.
     */
    private Dvblivesdkpb() {
    }

    /**
     * Widens the registry to its lite supertype and forwards the call. The lite overload has an
     * empty body, so calling either overload leaves the registry unchanged.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
        registerAllExtensions(
                (ExtensionRegistryLite) registry);
    }

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }


    /**
     * Protobuf type {@code cn.ixrerix.Base}
     */

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_ixrerix_Base_descriptor;
    /**
     * Maps the Base descriptor to Java accessor names so reflective access on a Base can find each
     * field's has and get methods. Like the other static finals here, it is assigned exactly once
     * in the static block.
     */
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_ixrerix_Base_fieldAccessorTable;

    /**
     * Protobuf type {@code cn.ixrerix.SiHorizontal}
     */

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_ixrerix_SiHorizontal_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_ixrerix_SiHorizontal_fieldAccessorTable;

    /**
     * Protobuf type {@code cn.ixrerix.VideoStream}
     */

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_ixrerix_VideoStream_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_ixrerix_VideoStream_fieldAccessorTable;

    /**
     * Protobuf type {@code cn.ixrerix.Play}
     */

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_ixrerix_Play_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_ixrerix_Play_fieldAccessorTable;

    /**
     * Protobuf type {@code cn.ixrerix.Login}
     */

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_ixrerix_Login_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_ixrerix_Login_fieldAccessorTable;

    /**
     * Protobuf type {@code cn.ixrerix.Order}
     */

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_cn_ixrerix_Order_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_cn_ixrerix_Order_fieldAccessorTable;

    /**
     * Returns the root stored by the assigner callback. The per-message lookups in the static
     * block call this too, so it must be set before they run.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Not final because it is assigned inside the anonymous assigner rather than directly in the
     * static block; Java does not allow a static final field to be assigned from an inner class.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // The pieces are joined and parsed as one serialized descriptor, so they only have meaning
        // together. Changing any escape sequence changes the schema that every message built from
        // this descriptor sees.
        java.lang.String[] descriptorData = {
                "\n+src/main/resources/proto/dvblivesdkpb" +
                        ".proto\022\007cn.gitv\"\274\001\n\004Base\022\024\n\002PV\030\001 \002(\t:\0108" +
                        ".1.7.01\022\n\n\002MC\030\002 \002(\t\022\t\n\001V\030\003 \002(\t\022\n\n\002TS\030\004 " +
                        "\002(\t\022\n\n\002ls\030\005 \002(\t\022\020\n\005STBID\030\007 \001(\t:\001_\022\r\n\002os" +
                        "\030\010 \001(\t:\001_\022\r\n\002HM\030\t \001(\t:\001_\022\r\n\002re\030\n \001(\t:\001_\022" +
                        "\020\n\010province\030\013 \002(\t\022\023\n\010hardware\030\014 \001(\t:\001_\022\t" +
                        "\n\001P\030\r \002(\t\"\332\001\n\014SiHorizontal\022\f\n\004hmci\030\001 \002(\t\022" +
                        "\f\n\004hmcn\030\002 \002(\t\022\016\n\006region\030\003 \002(\t\022\017\n\002ut\030\004 \001(\005" +
                        ":\003-99\022\024\n\007newuser\030\005 \001(\005:\003-99\022\023\n\006cachem\030\006 \001(" +
                        "\005:\003-99\022\023\n\010citycode\030\007 \001(\t:\001_\022\022\n\005ptype\030\010 \001(" +
                        "\005:\003-99\022\023\n\010district\030\n \001(\t:\001_\022\021\n\006userid\030\013 " +
                        "\001(\t:\001_\022\021\n\006gitvdc\030\014 \001(\t:\001_\"x\n\013VideoStream\022" +
                        "\r\n\002an\030\001 \001(\t:\001_\022\016\n\003cci\030\002 \001(\t:\001_\022\016\n\003ccn\030\003 \001(" +
                        "\t:\001_\022\r\n\002ci\030\004 \001(\t:\001_\022\r\n\002cc\030\005 \001(\t:\001_\022\r\n\002c" +
                        "n\030\006 \001(\t:\001_\022\r\n\002tg\030\007 \001(\t:\001_\"\225\004\n\004Play\022\033\n\004ba" +
                        "se\030\001 \001(\0132\r.cn.gitv.Base\022+\n\014sihorizontal\030" +
                        "\002 \001(\0132\025.cn.gitv.SiHorizontal\022\017\n\001A\030\003 \001(\005:" +
                        "\0041705\022\020\n\003con\030\004 \001(\005:\003-99\022\020\n\003pst\030\005 \001(\005:\003-99" +
                        "\022\020\n\003sty\030\006 \001(\005:\003-99\022\n\n\002pt\030\007 \002(\005\022\n\n\002vt\030\010 \002(" +
                        "\005\022\017\n\002pl\030\t \001(\003:\003-99\022\017\n\002bt\030\n \001(\005:\003-99\022\017\n\002b" +
                        "m\030\013 \001(\003:\003-99\022)\n\013videostream\030\014 \001(\0132\024.cn.gi" +
                        "tv.VideoStream\022\r\n\002tl\030\r \001(\003:\0010\022\017\n\002po\030\016 \001(" +
                        "\005:\003-99\022\016\n\003cra\030\017 \001(\t:\001_\022\f\n\004trit\030\020 \001(\t\022\025\n\010r" +
                        "ealtime\030\021 \001(\003:\003-99\022\024\n\007pchange\030\022 \001(\005:\003-99\022\024" +
                        "\n\tmediainfo\030\023 \001(\t:\001_\022\022\n\007extinfo\030\024 \001(\t:\001_\022" +
                        "\026\n\013accesstoken\030\025 \001(\t:\001_\022\024\n\tcontentid\030\026 \001(" +
                        "\t:\001_\022\027\n\nstreamtype\030\027 \001(\005:\003-99\022\025\n\010isexperi\030" +
                        "\030 \001(\005:\003-99\022\023\n\006ish265\030\031 \001(\005:\003-99\"\263\001\n\005Login" +
                        "\022\033\n\004base\030\001 \001(\0132\r.cn.gitv.Base\022+\n\014sihorizo" +
                        "ntal\030\002 \001(\0132\025.cn.gitv.SiHorizontal\022\017\n\001A\030\003" +
                        " \001(\005:\0041702\022\n\n\002ot\030\004 \002(\005\022\021\n\004type\030\005 \001(\005:\003-9" +
                        "9\022\016\n\001r\030\006 \001(\005:\003-99\022\r\n\002ph\030\007 \001(\t:\001_\022\021\n\004mode" +
                        "\030\010 \001(\005:\003-99\"\361\002\n\005Order\022\033\n\004base\030\001 \001(\0132\r.cn." +
                        "gitv.Base\022+\n\014sihorizontal\030\002 \001(\0132\025.cn.git" +
                        "v.SiHorizontal\022\017\n\001A\030\003 \001(\005:\0041706\022\n\n\002ot\030\004 \002" +
                        "(\005\022\017\n\002ps\030\005 \001(\005:\003-99\022\021\n\004prot\030\006 \001(\005:\003-99\022\016\n\001" +
                        "r\030\007 \001(\005:\003-99\022\020\n\003pyt\030\010 \001(\005:\003-99\022\r\n\002pa\030\t \001(\t" +
                        ":\001_\022\016\n\003fee\030\n \001(\003:\0010\022\016\n\003pid\030\013 \001(\t:\001_\022\020\n\005pn" +
                        "ame\030\014 \001(\t:\001_\022\017\n\004ofee\030\r \001(\003:\0010\022\022\n\007orderid\030" +
                        "\016 \001(\t:\001_\022\022\n\007transid\030\017 \001(\t:\001_\022)\n\013videostr" +
                        "eam\030\021 \001(\0132\024.cn.gitv.VideoStream\022\026\n\tisfeec" +
                        "han\030\022 \001(\005:\003-99B\036\n\032cn.gitv.dvblivesdk.andr" +
                        "oidP\001"
        };
        // The builder calls this back with the finished root. Storing the root here is what lets
        // getDescriptor() serve the lookups that follow.
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public com.google.protobuf.ExtensionRegistry assignDescriptors(
                            com.google.protobuf.Descriptors.FileDescriptor root) {
                        descriptor = root;
                        // Returning null tells the builder that no extension registry is needed to
                        // re-parse options.
                        return null;
                    }
                };
        // The dependency array is empty, so the descriptor is built without links to any other
        // proto file. Every message type it references must therefore be one of its own.
        com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                        }, assigner);
        // Indexes follow the order in which messages are declared in the descriptor: Base 0,
        // SiHorizontal 1, VideoStream 2, Play 3, Login 4, Order 5. If the schema order changes and
        // these indexes don't, a table gets paired with the wrong message.
        internal_static_cn_ixrerix_Base_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // One name per field, in field-number order. The library adds prefixes such as get and
        // has, so "Ls" resolves to getLs and hasLs, and "PV" to getPV. The 12 names match Base's
        // 12 fields.
        internal_static_cn_ixrerix_Base_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_ixrerix_Base_descriptor,
                new java.lang.String[]{"PV", "MC", "V", "TS", "Ls", "STBID", "Os", "HM", "Re", "Province", "Hardware", "P",});
        internal_static_cn_ixrerix_SiHorizontal_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // There are 11 names for 11 fields. Number 9 needs no placeholder because the array
        // follows field order, not tag values, so "Ptype" (8) is followed directly by "District"
        // (10).
        internal_static_cn_ixrerix_SiHorizontal_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_ixrerix_SiHorizontal_descriptor,
                new java.lang.String[]{"Hmci", "Hmcn", "Region", "Ut", "Newuser", "Cachem", "Citycode", "Ptype", "District", "Userid", "Gitvdc",});
        internal_static_cn_ixrerix_VideoStream_descriptor =
                getDescriptor().getMessageTypes().get(2);
        // Seven names, "An" through "Tg", for fields numbered 1 to 7 with no gaps.
        internal_static_cn_ixrerix_VideoStream_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_ixrerix_VideoStream_descriptor,
                new java.lang.String[]{"An", "Cci", "Ccn", "Ci", "Cc", "Cn", "Tg",});
        internal_static_cn_ixrerix_Play_descriptor =
                getDescriptor().getMessageTypes().get(3);
        // 25 names for fields 1 to 25. "Base", "Sihorizontal" and "Videostream" name nested
        // message fields, whose own descriptors are those at indexes 0, 1 and 2 above.
        internal_static_cn_ixrerix_Play_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_ixrerix_Play_descriptor,
                new java.lang.String[]{"Base", "Sihorizontal", "A", "Con", "Pst", "Sty", "Pt", "Vt", "Pl", "Bt", "Bm", "Videostream", "Tl", "Po", "Cra", "Trit", "Realtime", "Pchange", "Mediainfo", "Extinfo", "Accesstoken", "Contentid", "Streamtype", "Isexperi", "Ish265",});
        internal_static_cn_ixrerix_Login_descriptor =
                getDescriptor().getMessageTypes().get(4);
        // The first three names match those of Play and Order, but each table resolves them
        // against its own message class, so the shared names do not collide.
        internal_static_cn_ixrerix_Login_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_ixrerix_Login_descriptor,
                new java.lang.String[]{"Base", "Sihorizontal", "A", "Ot", "Type", "R", "Ph", "Mode",});
        internal_static_cn_ixrerix_Order_descriptor =
                getDescriptor().getMessageTypes().get(5);
        // There are 17 names although the last tag is 18, because number 16 is unused. "Transid"
        // (15) is therefore followed directly by "Videostream" (17) and "Isfeechan" (18).
        internal_static_cn_ixrerix_Order_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_cn_ixrerix_Order_descriptor,
                new java.lang.String[]{"Base", "Sihorizontal", "A", "Ot", "Ps", "Prot", "R", "Pyt", "Pa", "Fee", "Pid", "Pname", "Ofee", "Orderid", "Transid", "Videostream", "Isfeechan",});
    }

    // @@protoc_insertion_point(outer_class_scope)
}
