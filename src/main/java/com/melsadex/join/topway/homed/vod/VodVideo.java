/*
 * Plain data holder for one on-demand item: its index, channel and series ids, item ids, name,
 * description, type and Video.
 */
package com.melsadex.join.topway.homed.vod;

import com.melsadex.join.homed.lib.data.media.Video;

public class VodVideo {
	public String idx;
	public String chnlid;	
	public String series_id; // 连续剧的ID
	public String id; // 节目或剧集的ID
	public String original_id; // 录播是原始节目id
	public String absDesc; // 描述
	public String name; // 节目名称
	public String type; // 媒资类型
	public Video video;
}
