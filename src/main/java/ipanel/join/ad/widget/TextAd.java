/*
 * Shape parsed from text ad JSON: geometry as decimal strings, scroll styling, and the ordered
 * entries to scroll.
 */
package ipanel.join.ad.widget;

import java.util.List;

/**
 * Represents text ad data
 */
public class TextAd {
	/**
	 * Values of FlyAds.runType; the view checks only "up", and anything else scrolls right to
	 * left.
	 */
	public static final String TYPE_BOTTOM_TO_TOP = "up";
	public static final String TYPE_RIGHT_TO_LEFT = "left";
	
	public String id;
	public String x;
	public String y;
	public String width;
	public String height;
	public FlyAds flyads;
	
	public static class FlyAds {
		public String backgroundColor;
		public String backgroundImage;
		public String transparency;
		public String fontColor;
		public String fontSize;
		public String runType;
		public int speed;
		public int delay;
		public String extendsUrl;
		public List<FlyEntry> flyEntrys;
	}
	
	public static class FlyEntry {
		/**
		 * Number of scroll passes for this entry's content.
		 */
		public int cycles;
		public String content;
	}
}
