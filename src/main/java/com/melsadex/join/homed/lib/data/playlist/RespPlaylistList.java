/*
 * Lists the account's playlists, each with its id, name, number of programs and a style url.
 */
package com.melsadex.join.homed.lib.data.playlist;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The playlists of the account.
 */
public class RespPlaylistList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<PlaylistItem> list;

	public static class PlaylistItem {
		public String id;
		public String name;
		public int program_num;
		public String style_url;
	}
}
