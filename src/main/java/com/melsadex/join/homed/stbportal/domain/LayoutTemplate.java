/*
 * Holds the layout settings of one portal panel, read from JSON through Gson and persisted as a
 * binary stream by a versioned ObjectSerializer. getAdid splits the delimited adid string on first
 * use and caches the parts in _ids, while toString caches its Gson JSON in _str_. The serializer
 * also writes _str_, so a restored template returns the stored JSON without encoding again.
 * Per-cell overrides live in the nested ItemConfig map, and getCellConfig looks them up by a key
 * built from a cell id.
 */
package com.melsadex.join.homed.stbportal.domain;

import android.text.TextUtils;

import com.melsadex.google.gson.annotations.Expose;
import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.Map;

public class LayoutTemplate {
	private String adid;
	public String layoutid;
	/**
	 * Boxed Integers can be null to mean "not set"; showName, for example, uses its default value
	 * when medianame is null.
	 */
	public Integer more, play, title, history, medianame, play_cycle;
	public String play_content;
	/**
	 * app, epg and processbar start at -1, which showName treats as unset for app.
	 */
	public int postertype, app=-1, epg=-1, processbar=-1, slideshow, slideshowtime, titlelist, play_content_type, full_screen, full_screen_time,cycle,bg,link;
	public int data_source;
	public Integer more_count;
	public int panelYOffset;
	
	/**
	 * The JSON key is a Java keyword, so the field takes a trailing underscore and the annotation
	 * maps it back to the key.
	 */
	@SerializedName("abstract")
	public int abstract_ = -1;
	public int fullposter = 1, moreposition = 0, posterfocus = 0;
	public int playIconShow = 1;
	public Map<String, ItemConfig> config;
	public int img_cycle_show_time;
	
	/**
	 * Being transient, Gson skips this field by default, and SERIALIZER never writes it, so it is
	 * rebuilt from adid on the first getAdid call after a restore.
	 */
	@Expose(serialize = false, deserialize = false)
	private transient String[] _ids;

    // cached JSON form returned by toString()
    @Expose(serialize = false, deserialize = false)
    private String _str_;

	/**
	 * Splits adid once and caches the parts, then indexes them; a whole adid of "0" or empty, an
	 * index out of range, or a part that is "0" or empty all give null. Example: "12|0|34" gives
	 * pos 0 -> "12", pos 1 -> null, pos 2 -> "34", pos 3 -> null.
	 */
	public String getAdid(int pos) {
		if ("0".equals(adid) || TextUtils.isEmpty(adid)) {
			return null;
		}
		if (_ids == null) {
			if (adid.contains("|")) {
				// String.split takes a regex, so the pipe must be escaped; '&' is literal and is
				// used only when no pipe is present.
				_ids = adid.split("\\|");
			} else {
				_ids = adid.split("&");
			}
		}
		if (pos < 0 || pos >= _ids.length) {
			return null;
		}
		if ("0".equals(_ids[pos]) || TextUtils.isEmpty(_ids[pos])) {
			return null;
		}
		return _ids[pos];
	}
	
	/**
	 * Both an empty and a non-numeric layoutid map to -1; for example "12a" gives -1.
	 */
	public int getLayoutId() {
		if (!TextUtils.isEmpty(layoutid)) {
			try {
				return Integer.parseInt(layoutid);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
	
	public boolean showName(Program program, boolean defaultVal) {
		// A null program becomes type -1, so it skips the app branch and is decided by medianame
		// or the default.
		return showName(program==null ? -1 : program.type, defaultVal);
	}
	
	/**
	 * The checks run in order: type 3 with app set, then medianame, then the default. Example:
	 * type 3, app 0, medianame 1 gives false, because the app check returns first.
	 */
	public boolean showName(int programType, boolean defaultVal) {
		if (programType == 3 && app != -1) {
			return app == 1;
		}
		if (medianame != null) {
			return medianame.intValue() > 0;
		}
		return defaultVal;
	}
	
	public ItemConfig getCellConfig(ThemeManager.AbsPosition pos) {
		// pos itself must not be null, since only pos.cell is checked. Keys take the form "id_"
		// plus the cell id, so cell id 5 looks up "id_5".
		if (config != null && pos.cell != null) {
			return config.get("id_" + pos.cell.id);
		}
		return null;
	}

	@Override
	public String toString() {
	    // The first JSON produced is kept, so any field change made after the first call is not
	    // seen in later results.
	    if (_str_ != null) {
            return _str_;
        }
        _str_ = HomedDataManager.gson.toJson(this);
        return _str_;
	}
	
	public static class ItemConfig {
		public int medianame = -1;
		public int epg = -1;
		public int processbar = -1;
		public int slideshow = -1;
		public int slideshowtime = -1;
		public int postertype = -1;
		public int focus = 1;
		public String redirect_url;
		
		/**
		 * Version 1 added redirect_url; streams written at version 0 stop after focus.
		 */
		public static final int SERIALIZER_VER = 1;
		
		public static final ObjectSerializer<ItemConfig> SERIALIZER = new ObjectSerializer<ItemConfig>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, ItemConfig object) throws IOException {
				output.writeInt(object.medianame);
				output.writeInt(object.epg);
				output.writeInt(object.processbar);
				output.writeInt(object.slideshow);
				output.writeInt(object.slideshowtime);
				output.writeInt(object.postertype);
				
				output.writeInt(object.focus);
				output.writeString(object.redirect_url);
			}
			
			@Override
			protected ItemConfig deserializeObject(SerializationContext context, SerializerInput input, int version) throws IOException, ClassNotFoundException {
				ItemConfig object = new ItemConfig();
				object.medianame = input.readInt();
				object.epg = input.readInt();
				object.processbar = input.readInt();
				object.slideshow = input.readInt();
				object.slideshowtime = input.readInt();
				object.postertype = input.readInt();
				
				object.focus = input.readInt();
				// Version 0 data has no redirect_url, so the field stays null.
				if (version <= 0) return object;
				object.redirect_url = input.readString();
				
				return object;
			}
		};
	}
	
	/**
	 * Each version bump appends fields at the end of the stream, and the reader stops early for
	 * older versions; a new field needs a higher version and a matching check.
	 */
	public static final int SERIALIZER_VER = 8;
	public static final ObjectSerializer<LayoutTemplate> SERIALIZER = new ObjectSerializer<LayoutTemplate>(SERIALIZER_VER) {
		@Override
		protected void serializeObject(SerializationContext context,
				SerializerOutput output, LayoutTemplate object)
				throws IOException {
			// This sequence defines the binary layout. Inserting or reordering a write breaks the
			// reading of every stored stream unless deserializeObject changes to match.
			output.writeString(object.adid);
			output.writeString(object.layoutid);
			output.writeObject(context, object.more, CoreSerializers.INTEGER);
			output.writeObject(context, object.play, CoreSerializers.INTEGER);
			output.writeObject(context, object.title, CoreSerializers.INTEGER);
			output.writeObject(context, object.history, CoreSerializers.INTEGER);
			output.writeInt(object.postertype);
			output.writeObject(context, object.medianame, CoreSerializers.INTEGER);
			output.writeString(object.play_content);
			
			output.writeInt(object.app);
			output.writeInt(object.epg);
			output.writeInt(object.processbar);
			output.writeInt(object.slideshow);
			output.writeInt(object.slideshowtime);
			output.writeInt(object.titlelist);
			
			output.writeObject(context, object.play_cycle, CoreSerializers.INTEGER);
			output.writeInt(object.full_screen);
			output.writeInt(object.full_screen_time);
			
			output.writeInt(object.cycle);
			
			output.writeInt(object.bg);
			output.writeInt(object.link);
			
			output.writeInt(object.abstract_);
			output.writeInt(object.fullposter);
			output.writeInt(object.play_content_type);

			// The map is written with String keys and ItemConfig values; each ItemConfig carries
			// its own serializer version.
			output.writeObject(context, object.config, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ItemConfig.SERIALIZER));
			output.writeInt(object.moreposition);
			output.writeInt(object.posterfocus);
			
			output.writeInt(object.playIconShow);
			output.writeInt(object.img_cycle_show_time);
			output.writeInt(object.data_source);
			output.writeObject(context, object.more_count, CoreSerializers.INTEGER);
            // The cached JSON is persisted, so after a restore toString returns the string as it
            // was at write time, or encodes afresh if none had been cached.
            output.writeString(object._str_);

            output.writeInt(object.panelYOffset);
		}
		
		@Override
		protected LayoutTemplate deserializeObject(SerializationContext context,
				SerializerInput input, int version) throws IOException, ClassNotFoundException {
			// Starting from a new instance keeps the field initializers, so fields missing from
			// older streams keep defaults such as abstract_ -1 and fullposter 1.
			LayoutTemplate object = new LayoutTemplate();
			object.adid = input.readString();
			object.layoutid = input.readString();
			object.more = input.readObject(context, CoreSerializers.INTEGER);
			object.play = input.readObject(context, CoreSerializers.INTEGER);
			object.title = input.readObject(context, CoreSerializers.INTEGER);
			object.history = input.readObject(context, CoreSerializers.INTEGER);
			object.postertype = input.readInt();
			object.medianame = input.readObject(context, CoreSerializers.INTEGER);
			object.play_content = input.readString();
			
			object.app = input.readInt();
			object.epg = input.readInt();
			object.processbar = input.readInt();
			object.slideshow = input.readInt();
			object.slideshowtime = input.readInt();
			object.titlelist = input.readInt();
			
			// Each version check ends the read exactly where that version's data ended. Example: a
			// version 3 stream reads through play_content_type and returns with config still null.
			if (version <= 0) return object;
			object.play_cycle = input.readObject(context, CoreSerializers.INTEGER);
			object.full_screen = input.readInt();
			object.full_screen_time = input.readInt();
			
			object.cycle = input.readInt();
			
			if (version <= 1) return object;
			object.bg = input.readInt();
			object.link = input.readInt();
			
			if (version <= 2) return object;
			object.abstract_ = input.readInt();
			object.fullposter = input.readInt();
			object.play_content_type = input.readInt();
			if (version <= 3) return object;
			object.config = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ItemConfig.SERIALIZER));
			if (version <= 4) return object;
			object.moreposition = input.readInt();
			object.posterfocus = input.readInt();
			if (version <= 5) return object;
			object.playIconShow = input.readInt();
			if (version <= 6) return object;
			object.img_cycle_show_time = input.readInt();
			object.data_source = input.readInt();
			object.more_count = input.readObject(context, CoreSerializers.INTEGER);
            // Version 7 added the cached JSON after more_count, and it is read back into _str_ so
            // that toString can return it.
            object._str_ = input.readString();
            if (version <= 7) return object;
            // panelYOffset exists only in version 8 streams; older ones leave it at 0.
            object.panelYOffset = input.readInt();
			return object;
		}
	};
}
