package ipanel.join.ad.widget;

import android.text.TextUtils;

import java.util.List;

/**
 * Represents image ad data
 */
public class ImageAd {
	public String id;
	public String x;
	public String y;
	public String width;
	public String height;
	public ImageAds imgAds;

	public static class ImageAds {
		public List<ImageEntry> imgEntrys;
	}

	public static class ImageEntry {
		/**
		 * Seconds the image stays, also the part's pause in a boot animation.
		 */
		public int pauseTime;
		public String src;
		public String imageUrl;
		public String extendsUrl;
		/**
		 * Prefers imageUrl and falls back to src when imageUrl is null or empty.
		 */
		public String getFileName() {
			if (!TextUtils.isEmpty(imageUrl)) {
				return imageUrl;
			}
			return src;
		}
	}
}
