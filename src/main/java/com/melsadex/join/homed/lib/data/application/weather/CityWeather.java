package com.melsadex.join.homed.lib.data.application.weather;

public class CityWeather {
}
