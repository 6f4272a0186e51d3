package com.melsadex.join.homed.lib.data.application.weather;

import java.util.List;

/**
 * The weather now: condition, temperature and the JSON of its images (resource_condition).
 */
public class Weather2 {
	public String condition;
	public String temp;
	public String resource_condition;

	public static class WeatherImgInfo {
		public List<ImgInfo> logolist;
	}

	public static class ImgInfo {
		public String path;
		public String size;
	}
}
