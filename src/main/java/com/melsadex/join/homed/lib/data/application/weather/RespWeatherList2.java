/*
 * Reply listing the weather of cities, one CityWeather per city.
 */
package com.melsadex.join.homed.lib.data.application.weather;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespWeatherList2 extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<CityWeather> info_list;
}
