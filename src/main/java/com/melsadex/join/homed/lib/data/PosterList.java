package com.melsadex.join.homed.lib.data;

import android.text.TextUtils;

import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Posters of an item: list maps a size such as "246x346" to a file name under dir; live_list and
 * live_dir hold the live (current programme) posters.
 */
public class PosterList implements Serializable {
	private static final long serialVersionUID = 1L;

	/** File name postfix of a poster not named in the list. */
	public static String NAME_END = ".jpg";
	public static String LIVE_NAME_END = ".jpg";
	/** When set, the ".jpg" of the listed names is replaced by NAME_END (or LIVE_NAME_END). */
	public static boolean CONVERT_LIST = false;

	public static final ObjectSerializer<PosterList> SERIALIZER = new ObjectSerializer<PosterList>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, PosterList object)
				throws IOException {
			output.writeString(object.dir);
			output.writeString(object.live_dir);
			output.writeObject(context, object.list, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			output.writeObject(context, object.live_list, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			output.writeString(object.icon_font);
		}

		@Override
		protected PosterList deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			PosterList result = new PosterList();
			result.dir = input.readString();
			result.live_dir = input.readString();
			result.list = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			result.live_list = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			result.icon_font = input.readString();
			return result;
		}
	};

	public String dir;
	public String live_dir;
	public Map<String, String> list;
	public Map<String, String> live_list;
	public String icon_font;

	/**
	 * The url of the first size the list names, or null.
	 */
	public String getUrl(String... sizes) {
		return getUrl(false, sizes);
	}

	/**
	 * As getUrl(sizes); with orGuess, a size the list lacks is guessed as dir + size + NAME_END.
	 */
	public String getUrl(boolean orGuess, String... sizes) {
		return find(dir, list, NAME_END, orGuess, sizes);
	}

	public String getLiveUrl(String... sizes) {
		return getLiveUrl(false, sizes);
	}

	/**
	 * The live poster of the first size listed, or (orGuess) dir + size + LIVE_NAME_END.
	 */
	public String getLiveUrl(boolean orGuess, String... sizes) {
		return find(live_dir, live_list, LIVE_NAME_END, orGuess, sizes);
	}

	/**
	 * The poster of the first size listed in its variant named with postfix (a view state such as
	 * "_1"), the postfix going before the name's extension: "180x66.png" gives "180x66_1.png". With
	 * orGuess, a size the list lacks is guessed as dir + size + postfix + NAME_END.
	 */
	public String getUrlFull(boolean orGuess, String postfix, String... sizes) {
		String url = find(dir, list, NAME_END, false, sizes);
		if (url != null) {
			int dot = url.lastIndexOf('.');
			return dot > url.lastIndexOf('/') ? url.substring(0, dot) + postfix + url.substring(dot) : url + postfix;
		}
		if (orGuess && dir != null && sizes != null && sizes.length > 0 && !TextUtils.isEmpty(sizes[0])) {
			return dir + sizes[0] + postfix + NAME_END;
		}
		return null;
	}

	private static String find(String dir, Map<String, String> list, String nameEnd, boolean orGuess, String... sizes) {
		if (dir == null || sizes == null) {
			return null;
		}
		if (list != null) {
			for (String size : sizes) {
				String name = size != null ? list.get(size) : null;
				if (!TextUtils.isEmpty(name)) {
					if (CONVERT_LIST && name.endsWith(".jpg")) {
						name = name.substring(0, name.length() - 4) + nameEnd;
					}
					return dir + name;
				}
			}
		}
		if (orGuess && sizes.length > 0 && !TextUtils.isEmpty(sizes[0])) {
			return dir + sizes[0] + nameEnd;
		}
		return null;
	}

	@Override
	public String toString() {
		return "PosterList{dir=" + dir + ", list=" + list + ", live_dir=" + live_dir + ", live_list=" + live_list + "}";
	}
}
