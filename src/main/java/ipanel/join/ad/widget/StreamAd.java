/*
 * Data holder for a stream ad: position and size as strings, plus a list of image entries with
 * timing and link fields.
 */
package ipanel.join.ad.widget;

import android.text.TextUtils;

import java.util.List;

public class StreamAd {
	public String id;
	public String groupId;
	public String x;
	public String y;
	public String width;
	public String height;
	public StreamAds streamAds;
	
	public static class StreamAds {
		public String content;
		public List<ImageEntry> imgEntrys;
	}
	
	public static class ImageEntry {
		public int pauseTime;
		public String src;
		public int intervalTime;
		public String imageUrl;
		public String extendsUrl;
		/**
		 * Returns imageUrl, or src when imageUrl is null or empty.
		 */
		public String getFileName() {
			if (!TextUtils.isEmpty(imageUrl)) {
				return imageUrl;
			}
			return src;
		}
	}
}
