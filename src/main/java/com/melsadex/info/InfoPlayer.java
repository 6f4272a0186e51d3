/*
 * Builds one player-statistics string from 24 local values joined by "#&#". Every value is a
 * string literal declared inside getPlayerInfo, so each call returns the same text. Nothing here
 * reads player or shared state.
 */
package com.melsadex.info;

public class InfoPlayer {

	public static final String TAG = "InfoPlayer"; 
	/**
	 * Placed between adjacent values and not after the last one, so 24 values yield 23 delimiters;
	 * InfoSTB passes the same literal to its builder.
	 */
	public static final String SEPARATORS = "#&#";

	/**
	 * 获取播放器信息 拼接参数
	 */
	public String getPlayerInfo() {

		// 播放器起播时长
		String Play_Start_Time="1";
		// 播放时长
		String Play_Duration="1";
		// 当前码流视频宽
		String Width="1";
		// 当前码流视频高
		String High="1";
		// 当前码流视频编解码格式
		String Codec="1";
		// 当前码流帧率
		String Frame_Rate="1";
		// 当前码流码率
		String Video_Bitrate="1";
		// 当前码流协议
		String Protocol_Type="1";
		// 首次缓冲时长
		String First_Buffer_Time="1";
		// 当前码流卡顿次数
		String Stalling_Count="11";
		// 当前码流卡顿时长
		String Stalling_Times="1";
		// 当前码流卡顿发生时间
		String Stalling_Happend_Time="1";
		// 当前码流卡顿恢复时间
		String Stalling_Restore_Time="1";
		// 当前码流花屏次数
		String Blurring_Count="1";
		// 当前码流花屏时长
		String Blurring_Times="1";
		// 当前码流花屏率
		String Blurring_Ratio="1";
		// 平均下载速度（kbps）
		String Avg_DownLoad_Speed="1";
		// 平均上传速度（kbps）
		String Avg_UpLoad_Speed="1";
		//  缓冲平均速度（kbps）
		String Buffering_Avg_Speed="1";
		// 缓冲最大速度（kbps）
		String Buffering_Max_Speed="1";
		// 播放平均速度（kbps）
		String Playing_Avg_Speed="1";
		// 播放最大速度（kbps）
		String Playing_Max_Speed="1";
		// media资源来源  //视频播放的来源（IPTV...）
		String Media_Type="1";
		// 视频总长度（s）
		String Media_Duration="1";

		// The join order differs from the declaration order: the two Playing speeds come before
		// the two Buffering speeds. With the current literals the text begins "1#&#1#&#", and its
		// tenth field, Stalling_Count, is "11".
		String info = Play_Start_Time + SEPARATORS +
				Play_Duration + SEPARATORS +
				Width + SEPARATORS +
				High + SEPARATORS +
				Codec + SEPARATORS +
				Frame_Rate + SEPARATORS +
				Video_Bitrate + SEPARATORS +
				Protocol_Type + SEPARATORS +
				First_Buffer_Time + SEPARATORS +
				Stalling_Count + SEPARATORS +
				Stalling_Times + SEPARATORS +
				Stalling_Happend_Time + SEPARATORS +
				Stalling_Restore_Time + SEPARATORS +
				Blurring_Count + SEPARATORS +
				Blurring_Times + SEPARATORS +
				Blurring_Ratio + SEPARATORS +
				Avg_DownLoad_Speed + SEPARATORS +
				Avg_UpLoad_Speed + SEPARATORS +
				Playing_Avg_Speed + SEPARATORS +
				Playing_Max_Speed + SEPARATORS +
				Buffering_Avg_Speed + SEPARATORS +
				Buffering_Max_Speed + SEPARATORS +
				Media_Type + SEPARATORS +
				Media_Duration;

		return info;
	}

}
