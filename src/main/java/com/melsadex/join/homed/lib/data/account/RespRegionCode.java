/*
 * Holds a region lookup result made of a numeric region code, two string identifiers and a nested
 * address, and converts it to and from a binary stream with Twitter Serial. The outer SERIALIZER
 * writes the scalar fields first and then hands the address to Address.SERIALIZER, so both
 * serializers must keep their read and write sequences in step. Each class keeps its own version
 * constant, so either layout can be changed and versioned separately.
 */
package com.melsadex.join.homed.lib.data.account;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;

public class RespRegionCode extends BaseResponse {
	public Address address;// {"city_name":"吉安市","district_num":"5","district_name":"青原区","city_code":"360800","district_code":"360802"}
	public String community_group_id;
	public long regioncode;
	public String customer_area_code;
	/**
	 * Every Address field is a String. The serializer below writes them in a fixed sequence that
	 * differs from the declaration order here, since district_name comes before district_code, so
	 * the stream layout is set by that sequence and not by the field layout.
	 */
	public static class Address implements Serializable {
		private static final long serialVersionUID = -1019317585714081623L;
		public static final int SERIALIZER_VER = 0;
		public static final ObjectSerializer<Address> SERIALIZER = new ObjectSerializer<Address>(
				SERIALIZER_VER) {
			@Override
			protected Address deserializeObject(SerializationContext ctx,
					SerializerInput source, int ver) throws IOException,
					ClassNotFoundException {
				// Reads must mirror serializeObject exactly: swapping two readString calls would
				// silently put the district name into district_code, because both are strings and
				// nothing checks them.
				Address val = new Address();
				val.city_code= source.readString();
				val.city_name= source.readString();
				val.district_name= source.readString();
				val.district_code= source.readString();
				val.town_name= source.readString();
				val.town_code= source.readString();
				val.village_name= source.readString();
				val.village_code= source.readString();
				return val;
			}

			@Override
			protected void serializeObject(SerializationContext ctx,
					SerializerOutput dest, Address obj) throws IOException {
				dest.writeString(obj.city_code);
				dest.writeString(obj.city_name);
				dest.writeString(obj.district_name);
				dest.writeString(obj.district_code);
				dest.writeString(obj.town_name);
				dest.writeString(obj.town_code);
				dest.writeString(obj.village_name);
				dest.writeString(obj.village_code);
			}
		};
		public String city_code;
		public String city_name;
		public String district_code;
		public String district_name;
		public String town_name;  //和上面地区代码一样由客户自己定协定
		public String town_code;
		public String village_name;  //和上面地区代码一样由客户自己定协定
		public String village_code;

	}

    public static final int SERIALIZER_VER = 0;

    /**
     * The stream layout is the long regioncode, then customer_area_code, then community_group_id,
     * then the nested address. Changing it without raising SERIALIZER_VER and checking ver in the
     * reader makes older streams misread.
     */
    public static final ObjectSerializer<RespRegionCode> SERIALIZER = new ObjectSerializer<RespRegionCode>(SERIALIZER_VER) {
        @Override
        protected RespRegionCode deserializeObject(SerializationContext ctx, SerializerInput source, int ver) throws IOException, ClassNotFoundException {
            RespRegionCode val = new RespRegionCode();
            val.regioncode = source.readLong();
            val.customer_area_code = source.readString();
            val.community_group_id = source.readString();
            val.address = source.readObject(ctx,Address. SERIALIZER);
            return val;
        }

        @Override
        protected void serializeObject(SerializationContext ctx, SerializerOutput dest, RespRegionCode obj) throws IOException {
            dest.writeLong(obj.regioncode);
            dest.writeString(obj.customer_area_code);
            dest.writeString(obj.community_group_id);
            dest.writeObject(ctx,obj.address,Address.SERIALIZER);
        }
    };

    private static final long serialVersionUID = -7007447525328625389L;
}
