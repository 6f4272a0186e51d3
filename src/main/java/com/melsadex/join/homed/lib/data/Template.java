package com.melsadex.join.homed.lib.data;

import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The detail-page template of a media; extendcontent is the JSON of an ExtendContent.
 */
public class Template implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final ObjectSerializer<Template> SERIALIZER = new ObjectSerializer<Template>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, Template object)
				throws IOException {
			output.writeInt(object.id);
			output.writeString(object.name);
			output.writeString(object.extendcontent);
		}

		@Override
		protected Template deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException {
			Template result = new Template();
			result.id = input.readInt();
			result.name = input.readString();
			result.extendcontent = input.readString();
			return result;
		}
	};

	public int id;
	public String name;
	public String extendcontent;

	/**
	 * What a template sets on the detail page: the elements shown and their captions (showname),
	 * the buttons (functions) and recommend lines (recommends) with their order, the ads and the
	 * language per provider.
	 */
	public static class ExtendContent implements Serializable {
		private static final long serialVersionUID = 1L;
		public Map<String, String> elements;
		public Map<String, String> showname;
		public Map<String, String> functions;
		public Map<String, String> recommends;
		public Map<String, String> lang;
		public String ads;

		/**
		 * The ids of a function or recommend map ordered by their numeric value; an id whose
		 * value is not a positive number is left out.
		 */
		public String[] getOrderedFuncIds(final Map<String, String> funcs) {
			if (funcs == null) {
				return null;
			}
			List<String> ids = new ArrayList<>();
			for (Map.Entry<String, String> e : funcs.entrySet()) {
				if (order(e.getValue()) > 0) {
					ids.add(e.getKey());
				}
			}
			Collections.sort(ids, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return Integer.compare(order(funcs.get(a)), order(funcs.get(b)));
				}
			});
			return ids.toArray(new String[0]);
		}

		public boolean hasRecommend(String id) {
			return recommends != null && order(recommends.get(id)) > 0;
		}

		public String getLang(String providerid) {
			return lang != null ? lang.get(providerid) : null;
		}

		private static int order(String value) {
			try {
				return value == null ? 0 : Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
