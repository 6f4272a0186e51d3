package com.melsadex.join.homed.lib.data.application.weather;

import java.util.List;

/**
 * The weather of a city: now (weather_info) and the coming days (forecast_info).
 */
public class CityWeather {
	public String city_name;
	public List<Weather2> weather_info;
	public List<Forecast> forecast_info;

	public static class Forecast {
		public String temp_day;
		public String temp_night;
	}
}
